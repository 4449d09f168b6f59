/*
 * Drives the reader on books built by Phone.book through its keys and commands, checking its
 * position, the screens it opens and the stores it writes. open sets the shared phone and reader
 * at the start of each test; the position is a char offset into the book text, read by reflection
 * and polled, since a key or command takes effect later.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Reading, contents, go-to-percent, bookmarks, view, delete, close and exit. */
public class ReaderTest {
    static String lines(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(String.format("Line %03d\n", i));
        }
        return sb.toString();
    }

    static Phone phone;
    static Displayable reader;

    /** Starts with the book stored as /books/b, and the other stores given under /books, and opens it. */
    static void open(byte[] book, Object... namesAndStores) {
        // The extra stores lie below b, and listStores leaves such children out, so b is the only
        // book and row 0.
        java.util.List<Object> stores = new java.util.ArrayList<>(java.util.List.of("b", book));
        stores.addAll(java.util.List.of(namesAndStores));
        phone = Phone.startWith("en", stores.toArray());
        phone.select(0);
        reader = phone.waitFor(phone.cls("BookCanvas"));
    }

    /** Waits until the reader's top line is at pos. */
    static void at(int pos) {
        Phone.waitFor(() -> position() == pos ? 1 : null);
    }

    static int position() {
        // BookCanvas comes from the MIDlet's class loader, so getPosition is reached by
        // reflection.
        return (Integer) Phone.invoke(reader.getClass(), reader, "getPosition");
    }

    /** Chooses a command on the reader and waits for the screen it shows, past the wait form. */
    static Displayable show(String command, Class<?> screen) {
        phone.command(command);
        return Phone.waitFor(() -> {
            Displayable current = phone.current();
            return screen.isInstance(current) && current != reader && !"wait...".equals(current.getTitle()) ? current : null;
        });
    }

    @Test
    public void readerResumesAtTheSavedPositionAndScrollsByLinesAndScreens() {
        open(Phone.book("B", lines(200)), "b/bookmark", "CURPOS=90".getBytes());
        at(90);
        phone.key(Canvas.DOWN);
        at(99);
        phone.key(Canvas.RIGHT);
        Phone.waitFor(() -> position() > 99 ? 1 : null);
        // A page is a whole number of lines, more than five, so page is a multiple of 9 above 45.
        int page = position() - 99;
        assertEquals(0, page % 9);
        assertTrue(page / 9 > 5);
        phone.key(Canvas.UP);
        // UP goes back one line from 99 + page to 90 + page; LEFT then goes back a page, to 90.
        at(90 + page);
        phone.key(Canvas.LEFT);
        at(90);
    }

    @Test
    public void contentsListChildrenAndGotoMovesTheReader() {
        String text = "Chapter 1\nIntro.\nSection 1.1\nMore.\nChapter 2\nEnd.\n";
        // "Chapter 1\n" and "Intro.\n" put Section at 17; the next two lines put Chapter 2 at 35.
        int section = text.indexOf("Section"), second = text.indexOf("Chapter 2");
        // Entries are {parent, id, offset, length}: ids 1 and 2 have parent 0 and form the
        // contents, id 3 is the child of id 1, and each title is the text at its offset.
        open(Phone.book("C", text, new int[] {0, 1, 0, 9}, new int[] {0, 2, second, 9}, new int[] {1, 3, section, 11}));
        List index = (List) show("cmdIndex", List.class);
        assertEquals("Contents", index.getTitle());
        assertEquals(2, index.size());
        assertEquals("Chapter 2", index.getString(1));
        index.setSelectedIndex(0, true);
        // Viewer on a contents row lists that entry's children under its title.
        phone.command("cmdViewer");
        List children = (List) Phone.waitFor(() -> phone.current() != index && phone.current() instanceof List ? phone.current() : null);
        assertEquals("Chapter 1", children.getTitle());
        assertEquals(1, children.size());
        assertEquals("Section 1.1", children.getString(0));
        phone.command("cmdGoto");
        phone.waitFor(reader.getClass());
        at(section);
    }

    @Test
    public void gotoPercentMovesToThatShareOfTheBook() {
        open(Phone.book("B", lines(200)));
        Gauge gauge = (Gauge) ((Form) show("cmdGotoPercent", Form.class)).get(0);
        for (int i = 0; i < 10; i++) {
            phone.key(Canvas.RIGHT);
        }
        Phone.waitFor(() -> gauge.getValue() == 10 ? 1 : null);
        phone.command("cmdGoto");
        phone.waitFor(reader.getClass());
        at(180);
    }

    @Test
    public void bookmarksSaveAndReturnAndFireKeepsThePosition() {
        open(Phone.book("B", lines(200)));
        phone.key(Canvas.RIGHT);
        Phone.waitFor(() -> position() > 0 ? 1 : null);
        int saved = position();
        phone.key(Canvas.FIRE);
        Phone.waitFor(() -> phone.text("/books/b/bookmark").equals("CURPOS=" + saved) ? 1 : null);
        show("cmdSaveBookmark", List.class);
        phone.select(2);
        phone.waitFor(reader.getClass());
        assertEquals("2=" + saved, phone.text("/books/b/bookmarks"));
        phone.key(Canvas.RIGHT);
        Phone.waitFor(() -> position() > saved ? 1 : null);
        List slots = (List) show("cmdGotoBookmark", List.class);
        assertEquals("-", slots.getString(0));
        // Slot 0 is empty; slot 2 shows its position as a share of the 1800 chars, rounded down.
        assertEquals(saved * 100 / 1800 + "%", slots.getString(2));
        // Slot 5 is empty, so choosing it leaves the list up and the reader where it was.
        phone.select(5);
        Phone.settle();
        int moved = position();
        phone.command("cmdBack");
        phone.waitFor(reader.getClass());
        assertEquals(moved, position());
        show("cmdGotoBookmark", List.class);
        phone.select(2);
        phone.waitFor(reader.getClass());
        at(saved);
    }

    @Test
    public void viewBreaksWordsOnlyAfterOnAndChangeWhileBackSavesNothing() {
        String text = "alpha beta gamma delta epsilon zeta eta theta iota kappa lambda mu nu xi omicron pi rho ";
        open(Phone.book("W", text.repeat(10)));
        phone.key(Canvas.DOWN);
        Phone.waitFor(() -> position() > 0 ? 1 : null);
        // With word breaking off, the second line starts at a space, so no word was split.
        assertEquals(' ', text.charAt(position()));
        phone.key(Canvas.UP);
        at(0);
        ChoiceGroup breakWords = (ChoiceGroup) ((Form) show("cmdView", Form.class)).get(0);
        phone.key(Canvas.DOWN);
        // DOWN and FIRE select the second choice, which turns word breaking on.
        phone.key(Canvas.FIRE);
        Phone.waitFor(() -> breakWords.getSelectedIndex() == 1 ? 1 : null);
        phone.command("cmdChange");
        phone.waitFor(reader.getClass());
        assertTrue(phone.text("/view").contains("WORDWRAP=1"));
        phone.key(Canvas.DOWN);
        Phone.waitFor(() -> position() > 0 ? 1 : null);
        // Now a line may end inside a word: letters stand on both sides of the new top.
        assertTrue(Character.isLetter(text.charAt(position() - 1)) && Character.isLetter(text.charAt(position())));
        show("cmdView", Form.class);
        phone.key(Canvas.UP);
        phone.key(Canvas.FIRE);
        Phone.waitFor(() -> breakWords.getSelectedIndex() == 0 ? 1 : null);
        // Back drops the change to off, so /view still holds WORDWRAP=1.
        phone.command("cmdBack");
        phone.waitFor(reader.getClass());
        assertTrue(phone.text("/view").contains("WORDWRAP=1"));
    }

    @Test
    public void deleteAsksAndYesRemovesTheBookWithItsBookmarks() throws Exception {
        open(Phone.book("B", lines(200)), "b/bookmarks", "0=9".getBytes());
        answer(Command.CANCEL);
        phone.waitFor(reader.getClass());
        assertEquals(1, ((String[]) phone.call("vallarex.io.DataStore", "listStores", "/books")).length);
        answer(Command.OK);
        List books = (List) phone.waitFor(phone.cls("EbookMenu"));
        Phone.waitFor(() -> books.size() == 0 ? 1 : null);
        assertEquals(0, ((String[]) phone.call("vallarex.io.DataStore", "listStores", "/books")).length);
        // The bookmarks store went with the book; loading a missing store gives no bytes.
        assertEquals("", phone.text("/books/b/bookmarks"));
    }

    /** Chooses Delete book on the reader and answers the question with its command of that type, as the phone's keys do. */
    static void answer(int type) throws Exception {
        // The question is a SplashScreen; after the pause its private yes and no commands are read
        // and the one of the asked type is sent.
        Displayable question = show("cmdDeleteBook", phone.cls("vallarex.app.SplashScreen"));
        Phone.settle();
        for (String name : new String[] {"yesCommand", "noCommand"}) {
            java.lang.reflect.Field field = question.getClass().getDeclaredField(name);
            field.setAccessible(true);
            Command command = (Command) field.get(question);
            if (command.getCommandType() == type) {
                phone.display().commandAction(command, question);
            }
        }
    }

    @Test
    public void closeSavesThePositionAndExitSavesTheProperties() {
        open(Phone.book("B", lines(200)));
        phone.key(Canvas.DOWN);
        at(9);
        phone.command("cmdClose");
        phone.waitFor(phone.cls("EbookMenu"));
        // Close saves the top line's offset, 9, as CURPOS.
        assertEquals("CURPOS=9", phone.text("/books/b/bookmark"));
        phone.command("cmdExit");
        Phone.waitFor(() -> phone.text("/properties").contains("LANG=en") ? 1 : null);
    }
}
