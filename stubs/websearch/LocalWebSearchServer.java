/*
 * Stand-in for the public web search service (the AJAX web search API at
 * http://ajax.googleapis.com/ajax/services/search/web) that SearchGoogle asks for hit counts. There
 * is no network here, so this small HTTP server on this machine answers the same request,
 * "GET <path>?v=1.0&q=%22phrase%22&lr=lang_en", in the same JSON shape
 * ({"responseData":{"results":[],"cursor":{"estimatedResultCount":"N"}},...}), counting the
 * documents of a local folder of text files that hold the exact phrase (case and punctuation
 * ignored). As the service did, it
 * leaves estimatedResultCount out when nothing is found.
 *
 * Point SearchGoogle at it with -Dbeldetia.naming.search.url=<the URL printed at start>.
 * Usage: java websearch.LocalWebSearchServer port corpusFolder   (port 0 picks a free one)
 */
package websearch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocalWebSearchServer {
    /** The path the service answers on, as in the public service's address. */
    public static final String PATH = "/ajax/services/search/web";

    private final HttpServer server;
    private final File corpus;

    /**
     * Makes a server on the loopback address.
     *
     * @param port   the port, 0 for a free one
     * @param corpus folder of text documents (searched with its subfolders) or a single file
     */
    public LocalWebSearchServer(int port, File corpus) throws IOException {
        this.corpus = corpus;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::answer);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The service address to put in the setting. */
    public String getURL() {
        return "http://localhost:" + server.getAddress().getPort() + PATH;
    }

    private void answer(HttpExchange ex) throws IOException {
        // Only q is read. Unlike the public service, v and lr are ignored, so no language filter
        // applies.
        String q = parameter(ex.getRequestURI().getRawQuery(), "q");
        String json;
        if (q == null || q.trim().isEmpty()) {
            json = "{\"responseData\": null, \"responseDetails\": \"invalid argument\", \"responseStatus\": 400}";
        } else {
            int n = countDocuments(phrase(q));
            // Unlike the public service, results stays empty and the count is exact, not an
            // estimate.
            String cursor = n > 0 ? "{\"estimatedResultCount\":\"" + n + "\",\"currentPageIndex\":0}" : "{}";
            json = "{\"responseData\": {\"results\":[],\"cursor\":" + cursor
                + "}, \"responseDetails\": null, \"responseStatus\": 200}";
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/javascript; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String parameter(String rawQuery, String key) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /**
     * The searched phrase: without the enclosing quotes, lower case, punctuation read as word
     * breaks (as a web search does).
     */
    private static String phrase(String q) {
        q = q.trim();
        if (q.length() > 1 && q.startsWith("\"") && q.endsWith("\"")) {
            q = q.substring(1, q.length() - 1);
        }
        return normalize(q);
    }

    private static String normalize(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /** Number of documents holding the phrase as whole words. */
    int countDocuments(String phrase) throws IOException {
        if (phrase.isEmpty()) {
            return 0;
        }
        int n = 0;
        for (File f : documents(corpus, new ArrayList<File>())) {
            if (contains(normalize(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)), phrase)) {
                ++n;
            }
        }
        return n;
    }

    private static boolean contains(String text, String phrase) {
        for (int i = text.indexOf(phrase); i >= 0; i = text.indexOf(phrase, i + 1)) {
            int end = i + phrase.length();
            boolean startsWord = i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1));
            boolean endsWord = end == text.length() || !Character.isLetterOrDigit(text.charAt(end));
            if (startsWord && endsWord) {
                return true;
            }
        }
        return false;
    }

    private static List<File> documents(File f, List<File> list) {
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files != null) {
                for (File c : files) {
                    documents(c, list);
                }
            }
        } else if (f.isFile()) {
            list.add(f);
        }
        return list;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("java websearch.LocalWebSearchServer port corpusFolder");
            System.exit(1);
        }
        LocalWebSearchServer s = new LocalWebSearchServer(Integer.parseInt(args[0]), new File(args[1]));
        s.start();
        System.out.println("-Dbeldetia.naming.search.url=" + s.getURL());
    }
}
