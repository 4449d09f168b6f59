/*
 * Checks the text formats the utils share: ParamMap's key=value text and placeholder expansion,
 * GridData tables with rows split by 'x', cells by 'y' and a header row first, and TextUtil's
 * encoding, splitting, byte reading and formatting. The tests need no order; only the date check
 * touches global state and restores it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.junit.Test;

import vallarex.utils.GridData;
import vallarex.utils.ParamMap;
import vallarex.utils.TextUtil;

/** The text rules of ParamMap, GridData and TextUtil. */
public class TextTest {
    @Test(timeout = 10000)
    public void paramMapRoundTripsItsTextAndReadsGridsPlaceholdersAndProperties() {
        ParamMap map = new ParamMap();
        map.setString("NAME", "a&b=c x%«Тест»");
        map.setInt("N", 42);
        ParamMap back = new ParamMap();
        // The round trip through toString and loadProperties must keep non-ASCII text and
        // separator characters intact.
        assertTrue(back.loadProperties(map.toString().getBytes()));
        assertEquals(map, back);
        assertEquals("a&b=c x%«Тест» has 42", back.expand("%NAME% has %N%"));
        back.setString("SELF", "%SELF%!");
        // A placeholder's value is inserted once and not expanded again, so a self-referring value
        // cannot loop.
        assertEquals("%SELF%! %SELF%!", back.expand("%SELF% %SELF%"));

        ParamMap response = new ParamMap();
        // The output of toString below holds only K, so neither the BOOKS grid nor the bare FLAG
        // is written back.
        assertTrue(response.parse("BOOKS=NAMEySIZExOney7&FLAG&K=v&"));
        assertEquals("One", response.getGrid("BOOKS").cellByName("NAME", 0));
        assertEquals("v", response.getString("K", null));
        assertEquals("K=v", response.toString());

        // Blank CRLF lines and lines starting with "#" are skipped.
        back.parseProperties("A=one\r\n\r\n# note\r\nB=two words\r\n");
        assertEquals("one", back.getString("A", null));
        assertEquals("two words", back.getString("B", null));
    }

    @Test
    public void gridDataReadsCellsByNameAndRemovesRows() {
        GridData grid = new GridData("NAMEySIZExOney1x" + TextUtil.encode("Два") + "y2xThreey3");
        assertEquals(3, grid.getRowCount());
        assertEquals("Два", grid.cellByName("NAME", 1));
        assertEquals(3, grid.intCellByName("SIZE", 2));
        assertEquals("", grid.cellByName("NONE", 0));
        assertEquals(0, grid.longCellByName("NONE", 0));
        grid.removeRow(0);
        assertEquals(2, grid.getRowCount());
        assertEquals("Два", grid.cellByName("NAME", 0));
        assertEquals("Three", grid.cellByName("NAME", 1));
    }

    @Test
    public void textUtilEncodesSplitsAndReadsNumbersAndChars() {
        String text = "xyz XYZ &=%/.,!? Привет «»";
        String encoded = TextUtil.encode(text);
        // Encoded text holds none of the separator characters, so it can sit inside grids and
        // key=value pairs.
        assertFalse(encoded.matches(".*[xy&=%].*"));
        assertEquals("zoAA", TextUtil.encode("&"));
        assertEquals(text, TextUtil.decode(encoded));

        assertArrayEquals(new String[] {"a", "", "b", ""}, TextUtil.split("a,,b,", ","));
        assertEquals(0, TextUtil.split("", ",").length);

        // Reading starts at offset 1, low byte first: 0x34 + 0x12*256 = 0x1234.
        assertEquals(0x1234, TextUtil.readLittleEndian(new byte[] {9, 0x34, 0x12}, 1, 2));
        // Four 0xFF bytes give the unsigned value, not -1.
        assertEquals(0xFFFFFFFFL, TextUtil.readLittleEndian(new byte[] {-1, -1, -1, -1}, 0, 4));
        // Each char is two bytes, low byte first: AB 00 is «, 10 04 is U+0410, A9 00 is ©.
        assertEquals("«А\u00a9", TextUtil.bytesToString(new byte[] {(byte) 0xAB, 0, 0x10, 4, (byte) 0xA9, 0}, 0, 6));

        assertEquals("123,45", TextUtil.formatCents(12345));
        assertEquals("0,05", TextUtil.formatCents(5));
        assertEquals("-0,05", TextUtil.formatCents(-5));
        assertEquals("-123,45", TextUtil.formatCents(-12345));
        assertEquals("007", TextUtil.padLeft(7, 3));
        assertEquals("123", TextUtil.padLeft(123, 2));
        TimeZone zone = TimeZone.getDefault();
        // formatDate follows the default zone, so the test pins it to UTC and restores it in
        // finally.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("2026/12/07 09:05", TextUtil.formatDate(1796634300000L));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
