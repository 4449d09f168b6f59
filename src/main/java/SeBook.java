import vallarex.app.CMidlet;
import vallarex.io.DataStore;
import vallarex.io.HttpRequest;

public class SeBook extends CMidlet {
	// Хранилище данных
	public static HttpRequest store = null;
	// Ресурсы
	public static EbookMenu resources = null;
	// Загрузка
	protected final boolean isLoaded() {
		// Установим по умолчанию текущий адрес сервера
		if (!properties.containsKey("SERVERADDR")) {
			properties.setString("SERVERADDR","http://books.example/me/");
		}
		// Хранилище ресурсов
		store = new HttpRequest("Vallarex_eBook");
		store.setRedirectKey("SERVERADDR");
		// A leftover name marks an unfinished download. Its partial store is deleted and the
		// cleared marker saved at once, so cleanup runs only once.
		if(properties.containsKey("downloadfilename")) {
			// Было не закончено скачивание
			DataStore.deleteStore(properties.getString("downloadfilename", ""));
			properties.setString("downloadfilename",null);
			DataStore.saveObject("/properties",properties);
		}
		// Ресурсы
		resources = new EbookMenu();
		showScreen(resources);
		// Продолжим загрузку
		return true;		
	}
	
}
