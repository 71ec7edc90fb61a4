// Stand-in (not the real service): the app's backend, which can't be had here, as a small HTTP
// server on 127.0.0.1 over a catalogue data file (JSON: "pageSize", "books", "products"; the book
// files and the cover lie in "books/" beside it). It serves the paths the app calls on Remote
// Config's "freebooks_url": getebooktitles/{q}, getebooks/{q}[/{page}], getdownloadurl/{md5},
// summary/{md5}, getItems/compare/{q}, and files/{name}. Reached as an HTTP proxy, it also plays the
// ebook site that EbooksDownloader scrapes: search.php?req={q} and mirror/{md5}.
// Run: BackendServer <port> <catalogue.json>
package com.eltezo.freebooks.backend;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class BackendServer {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final File folder;
    private final int pageSize;
    private final List<Map<String, String>> books;
    private final List<Map<String, String>> products;

    @SuppressWarnings("unchecked")
    BackendServer(File catalogue) throws IOException {
        Map<String, Object> data = JSON.readValue(catalogue, Map.class);
        folder = new File(catalogue.getParentFile(), "books");
        pageSize = (Integer) data.get("pageSize");
        books = (List<Map<String, String>>) data.get("books");
        products = (List<Map<String, String>>) data.get("products");
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Backend stand-in on http://127.0.0.1:" + args[0] + "/");
    }

    /** Serves the catalogue on 127.0.0.1:port; false when the port is already served. */
    public static boolean start(int port, File catalogue) throws IOException {
        BackendServer backend = new BackendServer(catalogue);
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            return false;
        }
        server.createContext("/", backend::handle);
        server.start();
        return true;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getRawPath().substring(1).split("/");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = URLDecoder.decode(parts[i], StandardCharsets.UTF_8.name());
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        try {
            switch (parts[0]) {
                case "getebooktitles":
                    json(exchange, matching(parts[1]).stream().limit(10)
                            .map(book -> Map.of("title", book.get("title"))).collect(Collectors.toList()));
                    break;
                case "getebooks":
                    int page = parts.length > 2 ? Integer.parseInt(parts[2]) : 1;
                    List<Map<String, String>> found = matching(parts[1]);
                    int from = Math.min((page - 1) * pageSize, found.size());
                    json(exchange, found.subList(from, Math.min(from + pageSize, found.size())).stream()
                            .map(BackendServer::listed).collect(Collectors.toList()));
                    break;
                case "getdownloadurl":
                    send(exchange, 200, "text/plain", (base + "files/" + book(parts[1]).get("file")).getBytes(StandardCharsets.UTF_8));
                    break;
                case "summary":
                    json(exchange, Map.of("summary", book(parts[1]).getOrDefault("summary", "")));
                    break;
                case "getItems":
                    String query = parts[2].toLowerCase();
                    json(exchange, products.stream().filter(product -> product.get("title").toLowerCase().contains(query))
                            .collect(Collectors.toList()));
                    break;
                case "files":
                    File file = new File(folder, new File(parts[1]).getName());
                    send(exchange, file.isFile() ? 200 : 404, "application/octet-stream", file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
                    break;
                case "search.php":
                    send(exchange, 200, "text/html", searchPage(exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8));
                    break;
                case "mirror":
                    String mirror = "<html><body><table><tr><td align=\"center\"><a href=\"" + base + "files/" + book(parts[1]).get("file")
                            + "\">GET</a></td></tr></table><img src=\"" + book(parts[1]).get("imgUrl") + "\"></body></html>";
                    send(exchange, 200, "text/html", mirror.getBytes(StandardCharsets.UTF_8));
                    break;
                default:
                    send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            send(exchange, 404, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private List<Map<String, String>> matching(String query) {
        String q = query.toLowerCase();
        return books.stream().filter(book -> book.get("title").toLowerCase().contains(q)
                || book.getOrDefault("authors", "").toLowerCase().contains(q)).collect(Collectors.toList());
    }

    private Map<String, String> book(String md5) {
        return books.stream().filter(book -> book.get("md5").equals(md5)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No book " + md5));
    }

    /** What a search lists of a book: all but the file it is served from and its summary. */
    private static Map<String, String> listed(Map<String, String> book) {
        Map<String, String> copy = new HashMap<>(book);
        copy.remove("file");
        copy.remove("summary");
        return copy;
    }

    private String searchPage(String rawQuery) {
        String query = URLDecoder.decode(rawQuery.substring(rawQuery.indexOf('=') + 1), StandardCharsets.UTF_8);
        StringBuilder html = new StringBuilder("<html><body><table><tr valign=\"top\"><td>ID</td><td>Author(s)</td><td>Title</td>"
                + "<td>Publisher</td><td>Year</td><td>Pages</td><td>Language</td><td>Size</td><td>Extension</td><td>Mirrors</td></tr>");
        List<String> columns = List.of("id", "authors", "title", "publisher", "year", "pages", "language", "size", "type");
        for (Map<String, String> book : matching(query)) {
            html.append("<tr valign=\"top\">");
            for (String column : columns) {
                html.append("<td>").append(book.getOrDefault(column, "")).append("</td>");
            }
            html.append("<td><a href=\"http://booksdl.org/mirror/").append(book.get("md5")).append("\" title=\"booksdl.org\">[1]</a></td></tr>");
        }
        return html.append("</table></body></html>").toString();
    }

    private static void json(HttpExchange exchange, Object body) throws IOException {
        send(exchange, 200, "application/json", JSON.writeValueAsBytes(body));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
