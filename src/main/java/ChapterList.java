/*
 * Lists the book's index entries under one parent id, one row per entry. Open pushes another
 * ChapterList holding the selected entry's children. Goto seeks the shared BookCanvas to the
 * entry's position and pops back to it. Back pops this list. With no entries only Back is offered,
 * so the selection-based commands are not available on an empty list.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import vallarex.app.CMidlet;
import vallarex.app.Disposable;
import vallarex.seb.decode.StringEntry;

public final class ChapterList extends List implements CommandListener, Disposable {
	private StringEntry[] chapters;

	public ChapterList(int parentid, String parentName) {
		super(parentName, Choice.IMPLICIT);
		chapters = EbookMenu.bookDecoder.getEntries(parentid);
		if(chapters.length>0) {
			for(int i = 0; i < chapters.length; i++) {
				append(chapters[i].text, null);
			}
			addCommand(EbookMenu.cmdGoto);
			addCommand(EbookMenu.cmdViewer);
		}
		addCommand(EbookMenu.cmdBack);
		CMidlet.registerListener(this,this);
	}
	
	public final void commandAction(Command c, Displayable d) {
		if (c == EbookMenu.cmdBack) {
			CMidlet.popScreen();
		} else if (c == EbookMenu.cmdViewer) {
			int index = getSelectedIndex();
			ChapterList cl = new ChapterList(chapters[index].id, chapters[index].text);
			CMidlet.showScreen(cl);
		} else if(c == EbookMenu.cmdGoto) {
			// К выбранной главе
			int index = getSelectedIndex();
			// Uses BookCanvas.instance, which is set while the reader exists.
			BookCanvas.instance.seekTo(chapters[index].position);
			// К чтению книги
			CMidlet.popUntil(BookCanvas.instance);
		}
	}

	public final void dispose() {
		chapters = null;
	}	
}
