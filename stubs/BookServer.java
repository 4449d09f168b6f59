// Stand-in for the book server: serves the .seb books of one folder to SeBook over HTTP on 127.0.0.1.
// Run from the project root after mvn package: java -cp target/classes stubs/BookServer.java stubs/books 8080
// The MIDlet reaches it through its JVM's proxy setting: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import vallarex.utils.TextUtil;

public class BookServer {
    public static void main(String[] args) throws IOException {
        File folder = new File(args[0]);
        int port = Integer.parseInt(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();
        System.out.println("Book server on 127.0.0.1:" + port + ", serving " + folder);
    }

    /**
     * A path ending in "books" gets the catalogue, BOOKS=grid of NAME, FILE and SIZE in the text
     * form ParamMap.parse reads; a path ending in a served file's name gets its bytes.
     */
    static void answer(HttpExchange exchange, File folder) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        File[] books = folder.listFiles((dir, name) -> name.endsWith(".seb"));
        Arrays.sort(books);
        byte[] body = null;
        if (path.endsWith("books")) {
            StringBuilder grid = new StringBuilder("NAMEyFILEySIZE");
            for (File book : books) {
                String name = book.getName();
                grid.append('x').append(TextUtil.encode(name.substring(0, name.length() - 4)));
                grid.append('y').append(TextUtil.encode(name));
                grid.append('y').append(TextUtil.encode(Long.toString(book.length())));
            }
            body = ("BOOKS=" + grid).getBytes("US-ASCII");
        } else {
            for (File book : books) {
                if (path.endsWith("/" + book.getName())) {
                    body = Files.readAllBytes(book.toPath());
                }
            }
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + (body == null ? 404 : 200));
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
