import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import vallarex.app.CMidlet;
import vallarex.io.DataStore;
import vallarex.utils.ParamMap;

/**
 * The book's ten bookmark slots, kept as keys "0" to "9" in the store book path plus
 * "/bookmarks". Mode 0 saves the reading position into the chosen slot, mode 1 goes to it.
 */
public final class BookmarkScreen extends List implements CommandListener {
	private int mode;
	private String storeName;
	private ParamMap bookmarks;

	public BookmarkScreen(int mode) {
		super(CMidlet.localize("BOOKMARKS"), Choice.IMPLICIT);
		this.mode = mode;
		storeName = EbookMenu.bookFile.getPath() + "/bookmarks";
		bookmarks = DataStore.loadProperties(storeName);
		if (bookmarks == null) {
			bookmarks = new ParamMap();
		}
		for (int i = 0; i < 10; i++) {
			int pos = bookmarks.getInt(Integer.toString(i), -1);
			// Позиция в процентах от книги, пустая закладка - прочерк
			if (pos < 0) {
				append("-", null);
			} else {
				append(Integer.toString(pos * 100 / EbookMenu.bookDecoder.getLength()) + "%", null);
			}
		}
		addCommand(EbookMenu.cmdBack);
		CMidlet.registerListener(this, this);
	}

	public final void commandAction(Command c, Displayable d) {
		String key = Integer.toString(getSelectedIndex());
		if (c == EbookMenu.cmdBack) {
			CMidlet.popScreen();
		} else if (mode == 0) {
			bookmarks.setInt(key, BookCanvas.instance.getPosition());
			DataStore.saveObject(storeName, bookmarks);
			CMidlet.popScreen();
		} else if (bookmarks.containsKey(key)) {
			BookCanvas.instance.seekTo(bookmarks.getInt(key, 0));
			CMidlet.popScreen();
		}
	}
}
