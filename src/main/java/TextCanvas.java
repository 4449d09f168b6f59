import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Базовый класс для быстрого отображения текста с использованием
 * буфера строк.
 */
public class TextCanvas extends Canvas {
	protected char[] text = null;
	protected int textLength;
	/**
	 * Fills text and returns the count read. Forward reads start at pos and stop at the book end.
	 * Backward reads end just before pos, e.g. buffer 10 and pos 4 read positions 0..3.
	 */
	protected final int loadText(int pos, int direction) {
		// Предполагаем загрузить полный буфер строк text
		textLength = text.length;
		if (direction == 0) {
			// В прямом направлении
			if(EbookMenu.bookDecoder.getLength()<(pos+textLength)) {
				// Если в кинце книге, т.е. прочитать все символы + 
				// до конца книги - до не надо - сократим количество читаемых символов
				textLength = EbookMenu.bookDecoder.getLength() - pos;
			}
			// Прочитаем из книги с позиции pos textLength символов в буфер
			EbookMenu.bookDecoder.readChars(text,pos,textLength);
		} else {
			// В обратном направлении
			// Пытаемся прочитать еще кусок перед текущей позицией <pos>
			int newPos = pos-textLength;
			if(newPos<0) {
				// Перед позицией меньше символов, чем вмещает буфер
				newPos = 0;
				// Сократить количество читаемых символов
				textLength = pos;
			}
			// Прочитаем из книги откуда-то перед позицией pos, но не далее 
			// начала книги textLength символов в буфер
			EbookMenu.bookDecoder.readChars(text,newPos,textLength);
		}
		// Вернуть реально прочитанное количество символов
		return textLength;
	}
	/**
	 * With direction 1 the buffer is read from its end, so index 0 is the character just before
	 * the read position.
	 */
	protected final char charAt(int index,int direction) {
		char res; 
		if(direction==1) {
			res = text[textLength-index-1];
		} else {
			res = text[index];
		}
		return res;
	}
	/**
	 * One char per pixel column, so a line measured against the width fits if every character is
	 * at least one pixel wide. height is not used.
	 */
	protected final void allocateText(int width, int height) {
		// Буфер на width символов
		text = new char[width];
	}
	protected void paint(Graphics g) {
	}	
}
