/*
 * Starts the MIDlet on its language list, stores one book with a Cyrillic name, and checks that
 * choosing ru gives a Russian title and that name.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheLanguagesThenTheBookListInTheChosenLanguage() {
        Phone phone = Phone.start();
        List languages = (List) phone.current();
        assertEquals(2, languages.size());
        assertEquals("en", languages.getString(0));
        assertEquals("ru", languages.getString(1));
        // Cyrillic chars pass through Phone.book's translation table.
        phone.call("vallarex.io.DataStore", "saveBytes", "/books/a", Phone.book("Тестовая книга", "Текст."));
        phone.choose("ru");
        List books = (List) phone.waitFor(phone.cls("EbookMenu"));
        assertEquals("Книги", books.getTitle());
        assertEquals(1, books.size());
        assertEquals("Тестовая книга", books.getString(0));
    }
}
