/*
 * Converts between bytes, characters and text, and formats numbers and dates. The encode and
 * decode pair is what ParamMap and GridData use: encode writes digits, capital letters and
 * lower-case letters up to w as they are, and writes any other char as z plus three base-41
 * digits. Because x, y and z never appear in encoded output, x and y can split grid rows and
 * columns, and z marks an escape. The split function breaks the query, property and grid text into
 * pieces.
 */
package vallarex.utils;

import java.util.Calendar;
import java.util.Date;

public final class TextUtil {

    /**
     * Привести байт к диапазону 0...255
     */
    public static final byte toByte(int b) {
        // Adding 256 to a negative input and masking to 0xFF keeps only the low eight bits. For
        // example, 300 gives 44.
        int k = b;
        // привести байт к диапазону 0...255
        if (k < 0) {
            k = 256 + k;
        }
        return (byte) (k & 0x00FF);
    }

    /**
     * Привести байты с символам
     */
    public static final String bytesToString(byte data[], int offset, int length) {
        return new String(decodeChars(data, offset, length));
    }

    /**
     * Привести байты с символам
     */
    public static final char[] bytesToChars(byte data[]) {
        return decodeChars(data, 0, data.length);
    }

    /**
     * Разобрать байты в символы
     */
    public static final char[] decodeChars(byte data[], int offset, int length) {
        // Two bytes make one char, so an odd trailing byte is ignored.
        char[] chars = new char[length / 2];
        int k = 0;
        byte a;
        // The first byte of each pair is the low half, masked to 0..255, and the second is the
        // high half. For example, bytes 0x41, 0x00 give 'A'.
        for (k = 0; k < chars.length; k++) {
            // считать байт
            a = data[offset + k * 2];
            // привести 16-байтное целое
            chars[k] = (char) ((char) (data[offset + k * 2 + 1]) * 256 + (a & 0xFF));
        }
        return chars;
    }

    /**
     * Разбить строку на подстроки по разделителю
     */
    public static final String[] split(String s, String d) {
        String a[] = new String[0];
        int c = 0, ind = 0, indc = 0;
        // An empty input returns an empty array, not one empty piece.
        if (s.length() > 0) {
            // определить число подстрок
            ind = 0;
            c = 1;
            // The first pass counts the pieces as one more than the delimiter matches. Matches do
            // not overlap because the search resumes after each delimiter. So "a&b&" counts 3
            // pieces.
            while ((ind = s.indexOf(d, ind)) >= 0) {
                c++;
                ind += d.length();
            }
            // выделить память под индексы
            a = new String[c];
            c = 0;
            ind = 0;
            indc = 0;
            // разбить
            while ((indc = s.indexOf(d, ind)) >= 0) {
                // сохранить подстроку
                a[c] = s.substring(ind, indc);
                c++;
                ind = indc + d.length();
            }
            // The text after the last delimiter is always kept, so "a&b&" ends with an empty
            // piece.
            a[c] = s.substring(ind, s.length());
        }
        return a;
    }

    /**
     * Закодировать строку
     */
    public static final String encode(String s) {
        StringBuffer sb = new StringBuffer();
        char c;
        for (int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            // если символ это или буква или цифра
            if (((c >= '0') && (c <= '9')) || ((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c < 'x'))) {
                // просто добавить его
                sb.append(c);
            } else {
                // переправить в 41-ричную систему
                int k = c;
                sb.append('z');
                // Three base-41 digits are written, least significant first. This covers every
                // char value up to 65535, since 41^3 is 68921. Digits below 24 become 'A'..'X' and
                // the rest become 'a'..'q'. For example, a space (32) becomes "ziAA".
                for (int u = 0; u < 3; u++) {
                    int digit = k % 41;
                    if (digit < 24) {
                        digit += 65;
                    } else {
                        digit += 73;
                    }
                    sb.append((char) digit);
                    k = k / 41;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Раскодировать строку
     */
    public static final String decode(String s) {
        char c;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            // если это раскодируемый байт
            if (c == 'z') {
                // разобрать 3 байта
                int k = 0;
                int m = 1;
                for (int u = 0; u < 3; u++) {
                    // привести символ к числу
                    i++;
                    c = s.charAt(i);
                    // Codes below 91 are the capital-letter digits. The others are lower-case
                    // digits offset by 73, which mirrors encode. For example, 'i' gives 105-73=32.
                    if (c < 91) {
                        k = k + (c - 65) * m;
                    } else {
                        k = k + (c - 73) * m;
                    }
                    // Each following digit is worth 41 times the one before it, matching the order
                    // in which encode wrote them.
                    m = m * 41;
                }
                c = (char) k;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Вернуть сумму в копейках(без кодовки) как строку
     */
    public static final String formatCents(int cents) {
        // Example: 12345 gives "123,45", 5 gives "0,05" and -5 gives "-0,05".
        return (cents < 0 ? "-" : "") + Integer.toString(Math.abs(cents / 100)) + ","
                + TextUtil.padLeft(Math.abs(cents % 100), 2);
    }

    /**
     * Добавить нужное количество символов "0" слева от числа
     */
    public static final String padLeft(int value, int length) {
        String sValue = Integer.toString(value);
        while (sValue.length() < length) {
            sValue = "0" + sValue;
        }
        return sValue;
    }

    /**
     * Привести время к строке
     */
    public static final String formatDate(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));
        int month = 0;
        // Calendar.MONTH counts from zero, so this switch maps it to 1..12. The time is read in
        // the default time zone. The result has the form year/MM/dd HH:mm.
        switch (cal.get(Calendar.MONTH)) {
            case Calendar.JANUARY:
                month = 1;
                break;
            case Calendar.FEBRUARY:
                month = 2;
                break;
            case Calendar.MARCH:
                month = 3;
                break;
            case Calendar.APRIL:
                month = 4;
                break;
            case Calendar.MAY:
                month = 5;
                break;
            case Calendar.JUNE:
                month = 6;
                break;
            case Calendar.JULY:
                month = 7;
                break;
            case Calendar.AUGUST:
                month = 8;
                break;
            case Calendar.SEPTEMBER:
                month = 9;
                break;
            case Calendar.OCTOBER:
                month = 10;
                break;
            case Calendar.NOVEMBER:
                month = 11;
                break;
            case Calendar.DECEMBER:
                month = 12;
                break;
        }
        return (Integer.toString(cal.get(Calendar.YEAR)) + "/"
                + TextUtil.padLeft(month, 2) + "/"
                + TextUtil.padLeft(cal.get(Calendar.DAY_OF_MONTH), 2)
                + " "
                + TextUtil.padLeft(cal.get(Calendar.HOUR_OF_DAY), 2)
                + ":"
                + TextUtil.padLeft(cal.get(Calendar.MINUTE), 2)
                );
    }

    /**
     * Считать целое в стиле Intel ( LittleEndian )
     */
    public static final long readLittleEndian(byte[] bytes, int offset, int length) {
        long v = 0;
        long m = 1;
        for (int i = 0; i < length; i++) {
            // Each byte is masked to 0..255 and then scaled by 256 to the power of its position.
            // For example, bytes 0x34, 0x12 with length 2 give 0x1234, which is 4660.
            v += (bytes[offset + i] & 0x00ffL) * m;
            m = m << 8;
        }
        return v;
    }
}
