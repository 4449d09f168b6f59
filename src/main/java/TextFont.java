/*
 * Wraps a plain system font chosen by the names SMALL, MEDIUM or LARGE, and gives BookCanvas line
 * height, char widths and drawing. font stays null until setFontSize succeeds. An unknown name
 * returns false and keeps the previous font.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextFont {
	// Шрифт
	public Font font = null;
	public final int getFontHeight() { return font.getHeight();	}
	public final int charWidth(char c) { return font.charWidth(c); }
	/**
	 * Draws at the target's top-left corner, so callers pass the graphics of a one-line image.
	 */
	public final void drawText(Graphics g, char[] chars, int offset, int length) {
		g.setFont(font);
		g.drawChars(chars, offset, length, 0, 0, Graphics.LEFT | Graphics.TOP);		
	}
	public final boolean setFontSize(String sizeName) {
		boolean ok = false;
		int size = -1;
		if (sizeName.equals("SMALL")) {
			size = Font.SIZE_SMALL;
		} else if (sizeName.equals("MEDIUM")) {
			size = Font.SIZE_MEDIUM;
		} else if (sizeName.equals("LARGE")) {
			size = Font.SIZE_LARGE;
		}
		if(size!=-1) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size );
			if(font!=null) {
				ok = true;
			}
		}
		return ok;
	}
	public final static String[] getSizeNames() {
		String[] names = new String[] {
				"SMALL","MEDIUM","LARGE"
		};
		return names;
	}
}
