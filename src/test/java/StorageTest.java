/*
 * Checks DataStore on a large record store, on jar resources whole or in numbered parts, and on
 * listing and deleting stores with their children, then ResourceTable opening books light or full
 * and refusing bad counts. One MIDlet runs for the whole class with an extra jar on its classpath.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import vallarex.io.DataStore;
import vallarex.seb.decode.ResourceTable;
import vallarex.seb.decode.StringEntry;

/**
 * The storage rules of DataStore and ResourceTable, on the record stores of a running
 * MIDlet; resources are read through the MIDlet's class loader.
 */
public class StorageTest {
    static Phone phone;

    /** Starts the MIDlet with a jar of resources /res/single and /res/split/0 and /1 beside it. */
    @BeforeClass
    public static void start() throws Exception {
        // The jar sits beside the test classes' root and is handed to MicroEmulator as
        // --appclasspath.
        Path jar = Paths.get(StorageTest.class.getResource("/").toURI()).resolveSibling("resources-test.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // Each row is a name and a slice of pattern(3000): single holds all of it, split/0
            // bytes 0 to 2047 and split/1 the last 952.
            for (String[] entry : new String[][] {{"single", "0", "3000"}, {"split/0", "0", "2048"}, {"split/1", "2048", "3000"}}) {
                out.putNextEntry(new JarEntry("res/" + entry[0]));
                out.write(Arrays.copyOfRange(pattern(3000), Integer.parseInt(entry[1]), Integer.parseInt(entry[2])));
            }
        }
        phone = Phone.start("--appclasspath", jar.toString());
    }

    static byte[] pattern(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // i / 256 shifts each 256-byte block, so the pattern does not repeat every 256 bytes:
            // byte 0 is 0, byte 256 is (byte) 1793, which is 1.
            data[i] = (byte) (i * 7 + i / 256);
        }
        return data;
    }

    @Test
    public void recordStoresWriteAndReadAcrossRecordAndPartEdges() {
        byte[] data = pattern(130000);
        DataStore store = new DataStore("/t/big");
        assertEquals(1000, store.write(data, 0, 1000));
        assertEquals(129000, store.write(data, 1000, 129000));
        store.close();
        store = new DataStore("/t/big");
        assertEquals(130000, store.getSize());
        byte[] part = new byte[3000];
        assertEquals(3000, store.read(part, 0, 60000, 3000));
        assertArrayEquals(Arrays.copyOfRange(data, 60000, 63000), part);
        // Only 100 bytes lie past 129900 in 130000, so a read of 3000 returns 100.
        assertEquals(100, store.read(part, 0, 129900, 3000));
        store.close();
        assertArrayEquals(data, DataStore.loadBytes("/t/big"));
    }

    @Test
    public void resourcesAreReadWholeOrInParts() throws Exception {
        // The two codes asserted tell a whole resource from one split into numbered parts.
        assertEquals(2, phone.call("vallarex.io.DataStore", "probeType", "/res/single"));
        assertEquals(3, phone.call("vallarex.io.DataStore", "probeType", "/res/split"));
        assertArrayEquals(pattern(3000), (byte[]) phone.call("vallarex.io.DataStore", "loadBytes", "/res/single"));
        assertArrayEquals(pattern(3000), (byte[]) phone.call("vallarex.io.DataStore", "loadBytes", "/res/split"));
        // Built through the MIDlet's class loader; the 100 bytes read at 2000 lie within split/0.
        Object split = phone.cls("vallarex.io.DataStore").getConstructor(String.class).newInstance("/res/split");
        byte[] part = new byte[100];
        assertEquals(100, Phone.invoke(split.getClass(), split, "read", part, 0, 2000, 100));
        assertArrayEquals(Arrays.copyOfRange(pattern(3000), 2000, 2100), part);
    }

    @Test
    public void listAndDeleteStoresWithTheirChildren() {
        DataStore.saveString("/t/a", "book");
        DataStore.saveString("/t/a/bookmark", "CURPOS=1");
        DataStore.saveString("/t/a/bookmarks", "0=1");
        DataStore.saveString("/t/b", "book");
        // With a trailing slash or without, listStores gives direct children only, not a/bookmark.
        assertArrayEquals(new String[] {"a", "b"}, sorted(DataStore.listStores("/t/")));
        String[] locales = (String[]) phone.call("vallarex.io.DataStore", "listStores", "/locale");
        assertArrayEquals(new String[] {"en", "ru"}, sorted(locales));
        DataStore.deleteStore("/t/a");
        assertArrayEquals(new String[] {"b"}, DataStore.listStores("/t"));
        assertFalse(DataStore.exists("/t/a/bookmarks"));
        // Deleting /t/a removed its children; loading a missing store gives an empty array.
        assertEquals(0, DataStore.loadBytes("/t/a/bookmark").length);
    }

    static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }

    /** Opens a book saved as /r; null when the open fails. */
    static ResourceTable open(byte[] book, boolean light) {
        DataStore.saveBytes("/r", book);
        ResourceTable table = new ResourceTable();
        return table.open(new DataStore("/r"), light) ? table : null;
    }

    @Test
    public void resourceTablesOpenLightOrFullAndRejectBadCounts() {
        // Nine chars, « and » below 0xC0 standing for themselves, Д and а going through the table;
        // entry 1 sits at offset 5, entry 2 is its child at 0 for 4 chars.
        byte[] book = Phone.book("N", "«Да» 0123", new int[] {0, 1, 5, 100}, new int[] {1, 2, 0, 4});
        ResourceTable light = open(book, true);
        assertEquals("N", light.readName());
        assertEquals("KEY", light.readKey());
        ResourceTable full = open(book, false);
        assertEquals(9, full.getLength());
        char[] chars = new char[9];
        assertEquals(9, full.readChars(chars, 0, 9));
        assertEquals("«Да» 0123", new String(chars));
        StringEntry[] top = full.getEntries(0);
        assertEquals(1, top.length);
        // Entry 1's length of 100 is cut at the end of the text.
        assertEquals("0123", top[0].text);
        assertEquals("«Да»", full.getEntries(1)[0].text);

        // The entry count stands at 48 in this book, the translation count 4 + 2 * 16 bytes later.
        assertNull(open(patched(book, bytes -> bytes.putInt(48, -1)), false));
        // Each UTF-16LE string takes two bytes a char plus a two-byte end, so 32 + 8 + 4 + 2 + 2 =
        // 48; 1000 entries would need far more bytes than the book has.
        assertNull(open(patched(book, bytes -> bytes.putInt(48, 1000)), false));
        // 84 is 48 + 4 + 2 × 16 for the two entries; 0xFFFF replaces the table's 256.
        assertNull(open(patched(book, bytes -> bytes.putShort(84, (short) 0xFFFF)), false));
    }

    static byte[] patched(byte[] book, Consumer<ByteBuffer> patch) {
        // The clone keeps book unchanged for the next patch.
        byte[] copy = book.clone();
        patch.accept(ByteBuffer.wrap(copy).order(ByteOrder.LITTLE_ENDIAN));
        return copy;
    }
}
