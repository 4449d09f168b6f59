import vallarex.app.CMidlet;
import vallarex.io.DataStore;
import vallarex.io.HttpRequest;

public class SeBook extends CMidlet {
	// Запросы к серверу книг
	public static HttpRequest request = null;
	// Список книг
	public static EbookMenu menu = null;
	// Загрузка
	protected final boolean load() {
		// Установим по умолчанию текущий адрес сервера
		if (!properties.containsKey("SERVERADDR")) {
			properties.setString("SERVERADDR","http://books.example/me/");
		}
		// Запросы к серверу книг
		request = new HttpRequest("Vallarex_eBook");
		request.setRedirectKey("SERVERADDR");
		// A leftover name marks an unfinished download. Its partial store is deleted and the
		// cleared marker saved at once, so cleanup runs only once.
		if(properties.containsKey("downloadfilename")) {
			// Было не закончено скачивание
			DataStore.deleteStore(properties.getString("downloadfilename", ""));
			properties.setString("downloadfilename",null);
			DataStore.saveObject("/properties",properties);
		}
		// Список книг
		menu = new EbookMenu();
		showScreen(menu);
		// Продолжим загрузку
		return true;		
	}
	
}
