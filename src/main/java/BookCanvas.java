/*
 * Shows the open book as fixed-height text lines, each rendered once into its own off-screen image
 * held in a ring, so scrolling renders only the new lines. measureLine finds where a line ends,
 * reading forward or backward. fillBuffers renders lines from readPos into the ring, and paint
 * draws the ring from the top slot down. Layout happens only in initBuffers, which is reached
 * through seekTo. The static instance lets other screens seek this canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import vallarex.app.Activatable;
import vallarex.app.CMidlet;
import vallarex.app.Disposable;
import vallarex.io.DataStore;
import vallarex.seb.decode.StringEntry;
import vallarex.utils.ParamMap;

public final class BookCanvas extends TextCanvas implements CommandListener,Activatable,Disposable {
	public static BookCanvas instance = null;
	// Настройки
	public SettingsForm options;
		
	private int screenWidth, screenHeight;
	private TextFont metrics;
	private int lineHeight;
	private int bufferCount;
	private Image[] images;
	private Graphics[] graphics;
	private int[] lineStarts;
	/**
	 * writeIndex is the next slot to render into and readIndex is the top visible slot. They start
	 * at 0 and advance together, so after a fill both name the oldest slot.
	 */
	private int writeIndex;
	/**
	 * Book position just after the last rendered line, where the next fill continues.
	 */
	private int readPos;
	private int readIndex;
	private int currentPos;
	private int indent;
	private Form gotoForm = null;
	private Gauge gotoGauge = null;

	public BookCanvas(int startPos) {
		instance = this;
		options = new SettingsForm(EbookMenu.bookFile.getPath());
		screenWidth = getWidth();
		screenHeight = getHeight();
		metrics = new TextFont();
		readPos = 0;
		writeIndex = 0;
		readIndex = 0;
		currentPos = startPos;
		addCommand(EbookMenu.cmdSaveBookmark);
		addCommand(EbookMenu.cmdGotoBookmark);
		addCommand(EbookMenu.cmdGotoPercent);
		StringEntry[] entries = EbookMenu.bookDecoder.getEntries(0);
		if (entries.length > 0) {
			addCommand(EbookMenu.cmdIndex);
		}
		addCommand(EbookMenu.cmdView);
		addCommand(EbookMenu.cmdDeleteBook);
		addCommand(EbookMenu.cmdClose);
		addCommand(EbookMenu.cmdExit);
		CMidlet.registerListener(this,this);
	}
	public final void initBuffers() {
		metrics.setFontSize(options.getFontName());
		lineHeight = metrics.getFontHeight() + options.getInterval();
		if(lineHeight<=0) {
			lineHeight = 1;
		}
		// As many whole lines as fit; e.g. 300 pixels with 16-pixel lines gives 18 slots, leaving
		// 12 pixels blank.
		bufferCount = screenHeight / lineHeight;
		images = new Image[bufferCount];
		graphics = new Graphics[bufferCount];
		lineStarts = new int[bufferCount];
		for (int i = 0; i < images.length; i++) {
			images[i] = Image.createImage(screenWidth, lineHeight);
			graphics[i] = images[i].getGraphics();
			lineStarts[i] = 0;
		}
		allocateText(screenWidth, screenHeight);
		scroll(bufferCount);
	}
	public final void scroll(int lineCount) {
		if (lineCount < 0) {
			if (lineStarts[readIndex] == 0)
				return;
			// Walks back from the top line's start one measured line per step, then re-renders a
			// full screen from there. When the top line already starts at 0 it does nothing.
			for (readPos = lineStarts[readIndex]; lineCount < 0; ++lineCount) {
				int len = measureLine(readPos, 1);
				readPos -= len;
			}
			lineCount = bufferCount;
		}
		if (lineCount > 0) {
			fillBuffers(lineCount);
			refresh();
		}
	}
	/**
	 * Overwrites the oldest slots with lineCount new lines. Once readPos reaches the book length
	 * it renders nothing, and slots past the end are left blank.
	 */
	protected final void fillBuffers(int lineCount) {
		if (readPos < EbookMenu.bookDecoder.getLength()) {
			for (int i = 0; i < lineCount; ++i) {
				lineStarts[writeIndex] = readPos;
				Graphics g = graphics[writeIndex];
				g.setColor(options.getBackground());
				g.fillRect(0, 0, screenWidth, lineHeight);
				if (readPos < EbookMenu.bookDecoder.getLength()) {
					g.setColor(options.getForeground());
					int len = measureLine(readPos, 0);
					// Relies on measureLine having just set indent; the leading spaces it counted
					// are not drawn.
					if (len > indent) {
						metrics.drawText(g, text, indent, len - indent);
					}
					readPos += len;
					// A line that stopped at a newline also consumes that newline.
					char c = charAt(len, 0);
					if (c == '\n')
						++readPos;
				}
				if (++writeIndex >= bufferCount)
					writeIndex = 0;
				if (++readIndex >= bufferCount)
					readIndex = 0;
			}
		}
	}
	protected final void refresh() {
		serviceRepaints();
		repaint();
	}
	protected final void paint(Graphics g) {
		g.setColor(options.getBackground());
		g.fillRect(0, 0, screenWidth, screenHeight);
		// currentPos follows the painted top line, so bookmarks and percentages match the screen.
		currentPos = lineStarts[readIndex];
		for (int y = 0, i = 0; i < bufferCount; ++i, y += lineHeight) {
			// E.g. with 4 slots and readIndex 1, the slots are drawn in the order 1, 2, 3, 0.
			int index = (readIndex + i) % bufferCount;
			g.drawImage(images[index], 0, y, Graphics.LEFT | Graphics.TOP);
		}
	}
	public final void commandAction(Command c, Displayable d) {
		if (d == this) {
			if (c == EbookMenu.cmdIndex) {
				CMidlet.showScreen(new ChapterList(0,CMidlet.localize("INDEX")));
			} else if (c == EbookMenu.cmdGotoBookmark) {
				CMidlet.showScreen(new BookmarkScreen(1));
			} else if (c == EbookMenu.cmdSaveBookmark) {
				CMidlet.showScreen(new BookmarkScreen(0));
			} else if (c == EbookMenu.cmdView) {
				CMidlet.showScreen(options);
			} else if(c==EbookMenu.cmdDeleteBook) {
				EbookMenu.deleteBook(EbookMenu.bookFile.getPath());
			} else if (c == EbookMenu.cmdClose) {
				CMidlet.popScreen();
			} else if (c == EbookMenu.cmdExit) {
				CMidlet.exitApp();
			} else if(c == EbookMenu.cmdGotoPercent) {
				// К процентам
				gotoForm = new Form(CMidlet.localize("GOTOBOOKPROC"));
				int p = getPosition() * 100 / EbookMenu.bookDecoder.getLength();
				gotoGauge = new Gauge("", true, 100, p);
				gotoForm.append(gotoGauge);
				gotoForm.addCommand(EbookMenu.cmdBack);
				gotoForm.addCommand(EbookMenu.cmdGoto);
				CMidlet.registerListener(gotoForm,this);
				CMidlet.showScreen(gotoForm);
			}
		} else {
			// Events from gotoForm. Goto multiplies the percent by length/100 using integer
			// division, e.g. length 12345 at 50% seeks to 6150. Both choices pop the form.
			if (c == EbookMenu.cmdGoto) {
				// К выбранной проценту позиции
				this.seekTo(gotoGauge.getValue()*(EbookMenu.bookDecoder.getLength() / 100));
			}
			CMidlet.popScreen();
			gotoForm = null;
			gotoGauge = null;
		}
	}
	protected final void keyPressed(int keyCode) {
		switch (getGameAction(keyCode)) {
		case UP:
			scroll(-1);
			break;
		case DOWN:
			scroll(1);
			break;
		case LEFT:
			scroll(-bufferCount);
			break;
		case RIGHT:
			scroll(+bufferCount);
			break;
		case FIRE:
			saveBookmark();
			break;
		}
	}
	/**
	 * Returns how many buffer chars, leading spaces included, form the line starting at start
	 * (direction 0) or ending just before it (direction 1, where charAt reads from the buffer
	 * end). Chars are taken while their summed width stays under screenWidth.
	 */
	protected final int measureLine(int start, int direction) {
		int end = 0;
		int len = loadText(start, direction);
		if (len > 0) {
			// Пропустим начальные пробелы
			for (end = 0; end < textLength && charAt(end, direction) == ' '; ++end) {
			}
			indent = end;
			int width = 0;
			// Backward, the first newline met ends the line above, so it may be crossed once.
			boolean newlineAllowed = true;
			switch (options.getWordWrap()) {
			case 0: // Break at word boundaries
				{
					int wrapIndex = -1;
					char c = '\000';
					while (end < textLength && ((c = charAt(end, direction)) != '\n' || direction == 1 && newlineAllowed)
							&& (width += metrics.charWidth(c)) < screenWidth) {
						if (c == '\n') {
							newlineAllowed = false;
						}
						if (c == ' ')
							wrapIndex = end;
						++end;
					}
					// Forward only: a line cut inside a word ends at its last space. E.g. 'ab cd'
					// cut after 'c' ends at 2, and 'cd' starts the next line.
					if (direction == 0 && end < textLength && c != ' ' && c != '\n' && wrapIndex >= 0) {
						end = wrapIndex;
					}
				}
				break;
			case 1: // Break at any character
				{
					char c;
					while (end < textLength && ((c = charAt(end, direction)) != '\n' || direction == 1 && newlineAllowed)
							&& (width += metrics.charWidth(c)) < screenWidth) {
						if (c == '\n') {
							newlineAllowed = false;
						}
						++end;
					}
				}
				break;
			default:
				break;
			}
		}
		return end;
	}
	/**
	 * SettingsForm starts dirty, so the first activation lays out from startPos. Later settings
	 * changes re-lay out from the current top line.
	 */
	public final void setActive(boolean activate) {
		if (activate) {
			if (options.dirty) {
				seekTo(currentPos);
				options.dirty = false;
			}
		}
	}	
	public final int getPosition() { return currentPos; }
	public final void seekTo(int newPos) {
		readPos = newPos;
		initBuffers();
	}
	public final void dispose() {
		saveBookmark();
		EbookMenu.bookDecoder.close();
		EbookMenu.bookFile.close();
		images  = null;
		graphics  = null;
		lineStarts  = null;
		instance = null;
	}
	private void saveBookmark() {
		ParamMap settings = new ParamMap();
		settings.setInt("CURPOS", getPosition());
		DataStore.saveString(EbookMenu.bookFile.getPath()+"/bookmark", settings.toString());		
	}
	
}
