/*
 * Drives the book list's download commands against an HttpServer bound to 127.0.0.1. The JVM's
 * proxy properties point at that server, so any request it gets is answered by path from routes,
 * and posted keeps the last request body that had bytes. Each test puts its routes, starts the
 * MIDlet through Phone, chooses commands and checks lists, alert texts, stored books and
 * /properties. routes and posted are static, so entries one test puts stay for the tests after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import vallarex.utils.TextUtil;

/** Downloads from a server on 127.0.0.1, reached through the proxy setting. */
public class DownloadTest {
    /** Path to {code, body, Location}; any other path gets 404. */
    static final Map<String, Object[]> routes = new ConcurrentHashMap<>();
    /**
     * Volatile because the handler thread writes it and the test thread reads it; an empty body
     * leaves it as it was, so a later bodiless request keeps the catalogue request's fields.
     */
    static volatile String posted = "";

    @BeforeClass
    public static void serve() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] request = exchange.getRequestBody().readAllBytes();
            if (request.length > 0) {
                posted = new String(request);
            }
            // An unrouted path gets {404, no body, no Location}; the gone.seb test relies on this.
            Object[] route = routes.getOrDefault(exchange.getRequestURI().getPath(), new Object[] {404, new byte[0], null});
            if (route[2] != null) {
                exchange.getResponseHeaders().set("Location", (String) route[2]);
            }
            byte[] body = (byte[]) route[1];
            // HttpServer takes -1 as no body and 0 as a chunked body of unknown length, so an
            // empty body must be sent as -1.
            exchange.sendResponseHeaders((Integer) route[0], body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Requests made through the JVM's HTTP stack honour these, so a URL on any host reaches
        // this server, and only its path picks the route.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    /** Serves a catalogue of one book, NAME, FILE and SIZE as the book server sends them. */
    static void catalogue(String name, String file, int size) {
        // A header row NAME, FILE, SIZE closed by x, then one row of cells joined by y;
        // showCatalogue reads it back by getGrid("BOOKS") and these column names.
        String grid = "NAMEyFILEySIZEx" + TextUtil.encode(name) + "y" + TextUtil.encode(file) + "y" + size;
        routes.put("/me/books", new Object[] {200, ("BOOKS=" + grid).getBytes(), null});
    }

    /** Chooses Download on the book list and returns the alert that follows. */
    static String alert(Phone phone) {
        Alert alert = (Alert) phone.waitFor(Alert.class);
        String text = alert.getString();
        Phone.settle();
        // Dismissing goes back to the book list, which is awaited so the next step starts from it.
        phone.display().commandAction(Alert.DISMISS_COMMAND, alert);
        phone.waitFor(phone.cls("EbookMenu"));
        return text;
    }

    static int books(Phone phone) {
        // Goes through the MIDlet's class loader, so it counts the stores the running MIDlet sees.
        return ((String[]) phone.call("vallarex.io.DataStore", "listStores", "/books")).length;
    }

    @Test
    public void downloadListsTheCatalogueAndStoresTheChosenBook() {
        // SIZE equals the book's byte length, so the download counts as complete and is kept.
        byte[] book = Phone.book("Sea Stories", "Waves.\n".repeat(100));
        catalogue("Sea", "sea.seb", book.length);
        routes.put("/me/sea.seb", new Object[] {200, book, null});
        Phone phone = Phone.startWith("en");
        phone.command("cmdDownload");
        // The book list is a List too, so the title tells the catalogue apart.
        List list = (List) Phone.waitFor(() -> phone.current() instanceof List && "Download".equals(phone.current().getTitle()) ? phone.current() : null);
        assertTrue(posted.contains("WIDTH=") && posted.contains("USERKEY=0"));
        assertEquals(1, list.size());
        assertEquals("Sea", list.getString(0));
        phone.select(0);
        List books = (List) phone.waitFor(phone.cls("EbookMenu"));
        // The book list is refilled when it becomes active again, so its size is polled.
        Phone.waitFor(() -> books.size() == 1 ? 1 : null);
        assertEquals("Sea Stories", books.getString(0));
        assertEquals(new String(book), phone.text("/books/sea.seb"));
        assertFalse(phone.text("/properties").contains("downloadfilename"));
        phone.select(0);
        phone.waitFor(phone.cls("BookCanvas"));
    }

    @Test
    public void anUnfinishedDownloadIsDeletedAtTheNextStart() {
        Phone phone = Phone.start();
        // start stops at the language list, so the half book and the downloadfilename mark are in
        // place before choosing a language carries the start on.
        phone.call("vallarex.io.DataStore", "saveBytes", "/books/part", Phone.book("Part", "Half a"));
        ((Hashtable<Object, Object>) phone.get("vallarex.app.CMidlet", "properties")).put("downloadfilename", "/books/part");
        phone.choose("en");
        phone.waitFor(phone.cls("EbookMenu"));
        // The marked store was deleted and the mark dropped from the saved properties.
        assertEquals(0, books(phone));
        assertFalse(phone.text("/properties").contains("downloadfilename"));
    }

    @Test
    public void aMissingFileShowsTheServerErrorAndStoresNothing() {
        catalogue("Gone", "gone.seb", 100);
        Phone phone = Phone.startWith("en");
        phone.command("cmdDownload");
        phone.waitFor(List.class);
        Phone.waitFor(() -> "Download".equals(phone.current().getTitle()) ? 1 : null);
        // No route exists for /me/gone.seb, so the server answers 404.
        phone.select(0);
        assertEquals("Server error 404", alert(phone));
        assertEquals(0, books(phone));
    }

    @Test
    public void aRedirectedCatalogueSavesTheNewServerAddress() {
        routes.put("/me/books", new Object[] {302, new byte[0], "http://moved.example/new/books"});
        Phone phone = Phone.startWith("en");
        phone.command("cmdDownload");
        assertEquals("The server address has changed, please try again", alert(phone));
        assertTrue(phone.text("/properties").contains("SERVERADDR=http"));
        // The expected address is the Location with its last segment, books, cut off.
        assertEquals("http://moved.example/new/", ((Hashtable<?, ?>) phone.get("vallarex.app.CMidlet", "properties")).get("SERVERADDR"));
    }

    @Test
    public void aRedirectedFileIsFetchedFromItsNewAddress() {
        byte[] book = Phone.book("Moved", "Here.");
        catalogue("Moved", "moved.seb", book.length);
        // The redirect names another host; through the proxy it still arrives here, at
        // /new/moved.seb.
        routes.put("/me/moved.seb", new Object[] {302, new byte[0], "http://books.example/new/moved.seb"});
        routes.put("/new/moved.seb", new Object[] {200, book, null});
        Phone phone = Phone.startWith("en");
        phone.command("cmdDownload");
        Phone.waitFor(() -> "Download".equals(phone.current().getTitle()) ? 1 : null);
        phone.select(0);
        List books = (List) phone.waitFor(phone.cls("EbookMenu"));
        Phone.waitFor(() -> books.size() == 1 ? 1 : null);
        assertEquals(new String(book), phone.text("/books/moved.seb"));
    }

    @Test
    public void aShortFileShowsTheDownloadErrorAndIsDeleted() {
        catalogue("Short", "short.seb", 5000);
        // The server sends 100 bytes where the catalogue promised 5000.
        routes.put("/me/short.seb", new Object[] {200, new byte[100], null});
        Phone phone = Phone.startWith("en");
        phone.command("cmdDownload");
        Phone.waitFor(() -> "Download".equals(phone.current().getTitle()) ? 1 : null);
        phone.select(0);
        assertEquals("Download incomplete: 100 of 5000 bytes", alert(phone));
        assertEquals(0, books(phone));
    }
}
