import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import vallarex.app.Activatable;
import vallarex.app.CMidlet;
import vallarex.app.SplashScreen;
import vallarex.io.DataStore;
import vallarex.seb.decode.ResourceTable;
import vallarex.utils.GridData;
import vallarex.utils.ParamMap;

/**
 * The main screen: the books kept in the stores under /books, listed by the names in their
 * headers. Selecting one opens it in the reader. Holds the open book and the shared commands.
 */
public final class EbookMenu extends List implements CommandListener, Activatable {
	// Открытая книга
	public static DataStore bookFile = null;
	public static ResourceTable bookDecoder = null;
	// Команды
	public static Command cmdBack = new Command(CMidlet.localize("BACK"), Command.BACK, 1);
	public static Command cmdGoto = new Command(CMidlet.localize("GOTO"), Command.OK, 1);
	public static Command cmdViewer = new Command(CMidlet.localize("VIEWER"), Command.SCREEN, 2);
	public static Command cmdSaveBookmark = new Command(CMidlet.localize("SAVEBOOKMARK"), Command.SCREEN, 1);
	public static Command cmdGotoBookmark = new Command(CMidlet.localize("GOTOBOOKMARK"), Command.SCREEN, 2);
	public static Command cmdGotoPercent = new Command(CMidlet.localize("GOTOBOOKPROC"), Command.SCREEN, 3);
	public static Command cmdIndex = new Command(CMidlet.localize("INDEX"), Command.SCREEN, 4);
	public static Command cmdView = new Command(CMidlet.localize("VIEW"), Command.SCREEN, 5);
	public static Command cmdDeleteBook = new Command(CMidlet.localize("DELETEBOOK"), Command.SCREEN, 6);
	public static Command cmdClose = new Command(CMidlet.localize("CLOSE"), Command.BACK, 7);
	public static Command cmdExit = new Command(CMidlet.localize("EXIT"), Command.EXIT, 8);
	public static Command cmdChange = new Command(CMidlet.localize("CHANGE"), Command.OK, 1);
	public static Command cmdDownload = new Command(CMidlet.localize("DOWNLOAD"), Command.SCREEN, 1);
	// Имена хранилищ книг в порядке списка
	private Vector books = new Vector();
	// Каталог сервера и его список
	private GridData catalogue = null;
	private List downloadList = null;

	public EbookMenu() {
		super(CMidlet.localize("BOOKS"), Choice.IMPLICIT);
		addCommand(cmdDownload);
		addCommand(cmdDeleteBook);
		addCommand(cmdExit);
		CMidlet.registerListener(this, this);
	}

	public final void setActive(boolean activate) {
		if (activate) {
			refresh();
		}
	}

	/**
	 * Lists the stores under /books, each by the name in its header.
	 */
	private void refresh() {
		deleteAll();
		books.removeAllElements();
		String[] list = DataStore.listStores("/books");
		for (int i = 0; i < list.length; i++) {
			DataStore store = new DataStore("/books/" + list[i]);
			ResourceTable table = new ResourceTable();
			if (table.open(store, true)) {
				append(table.readName(), null);
				books.addElement(list[i]);
			}
			table.close();
			store.close();
		}
	}

	public final void commandAction(Command c, Displayable d) {
		if (d == downloadList) {
			if (c == List.SELECT_COMMAND && downloadList.getSelectedIndex() >= 0) {
				download(downloadList.getSelectedIndex());
			}
			CMidlet.popScreen();
			downloadList = null;
			return;
		}
		int index = getSelectedIndex();
		if (c == cmdDownload) {
			showCatalogue();
		} else if (c == cmdExit) {
			CMidlet.exitApp();
		} else if (index >= 0 && c == cmdDeleteBook) {
			deleteBook("/books/" + books.elementAt(index));
		} else if (index >= 0 && c == List.SELECT_COMMAND) {
			openBook("/books/" + books.elementAt(index));
		}
	}

	/**
	 * Asks the server for its catalogue and lists the books in it. On failure HttpRequest has
	 * shown its alert.
	 */
	private void showCatalogue() {
		// Ответ прошлого запроса испортил бы параметры нового
		SeBook.request.clear();
		SeBook.request.fillEnvironment();
		if (SeBook.request.load("books")) {
			catalogue = SeBook.request.getGrid("BOOKS");
			downloadList = new List(CMidlet.localize("DOWNLOAD"), Choice.IMPLICIT);
			for (int i = 0; i < catalogue.getRowCount(); i++) {
				downloadList.append(catalogue.cellByName("NAME", i), null);
			}
			downloadList.addCommand(cmdBack);
			CMidlet.registerListener(downloadList, this);
			CMidlet.showScreen(downloadList);
		}
	}

	/**
	 * Downloads a catalogue row into /books. The downloadfilename property marks the download
	 * while it runs, so that the next start deletes what an interrupted one left.
	 */
	private void download(int row) {
		String file = catalogue.cellByName("FILE", row);
		CMidlet.properties.setString("downloadfilename", "/books/" + file);
		DataStore.saveObject("/properties", CMidlet.properties);
		SeBook.request.download(CMidlet.properties.getString("SERVERADDR", "") + file, "/books/" + file, 0,
				catalogue.longCellByName("SIZE", row));
		CMidlet.properties.setString("downloadfilename", null);
		DataStore.saveObject("/properties", CMidlet.properties);
	}

	/**
	 * Opens the book into bookFile and bookDecoder and shows the reader at the saved position.
	 */
	private void openBook(String path) {
		bookFile = new DataStore(path);
		bookDecoder = new ResourceTable();
		if (!bookDecoder.open(bookFile, false)) {
			bookFile.close();
			SplashScreen.showAlert(CMidlet.localize("ERROR"), CMidlet.localize("BADBOOK"), null, AlertType.ERROR);
			return;
		}
		int pos = 0;
		ParamMap bookmark = DataStore.loadProperties(path + "/bookmark");
		if (bookmark != null) {
			pos = bookmark.getInt("CURPOS", 0);
		}
		CMidlet.showScreen(new BookCanvas(pos));
	}

	/**
	 * After a yes, closes the reader if it is open, deletes the book with its bookmarks and lists
	 * the books again.
	 */
	public static void deleteBook(String path) {
		if (SplashScreen.askYesNo(CMidlet.localize("DELETEQUESTION"))) {
			if (BookCanvas.instance != null) {
				CMidlet.popUntil(SeBook.menu);
			}
			DataStore.deleteStore(path);
			SeBook.menu.refresh();
		}
	}
}
