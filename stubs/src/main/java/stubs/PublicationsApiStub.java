/*
 * Stand-in for the publications system's API, which cannot be had here.
 * A small HTTP server over a folder of publication entries, one file <pid>.xml each:
 *   GET /publications?modified-since=<ISO 8601>&per-page=<n>[&page=<k>]
 *       Atom feed of the entries updated after modified-since, in ascending order of updated,
 *       page k (from 1) of n entries, with a "next" link unless it is the last page
 *   GET /publications/{pid}
 *       the entry, or 404
 * Each entry's self link is written as its own URL here. Files are read on every request.
 * Run: java stubs/src/main/java/stubs/PublicationsApiStub.java <port> <folder>
 * In-process: PublicationsApiStub.start(0, folder) (0 = a free port), getPort(), stop().
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PublicationsApiStub {

    private static final Pattern UPDATED = Pattern.compile("<updated>\\s*([^<\\s]+)\\s*</updated>");
    private static final Pattern SELF_LINK = Pattern.compile("\\s*<link\\b[^>]*\\brel=[\"']self[\"'][^>]*/>");
    private static final Pattern ENTRY_START = Pattern.compile("<entry\\b[^>]*>");
    private static final Pattern XML_DECLARATION = Pattern.compile("^\\s*<\\?xml[^>]*\\?>\\s*");

    private final HttpServer server;
    private final File folder;

    private PublicationsApiStub(HttpServer server, File folder) {
        this.server = server;
        this.folder = folder;
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port (see getPort()). */
    public static PublicationsApiStub start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final PublicationsApiStub stub = new PublicationsApiStub(server, folder);
        server.createContext("/publications", exchange -> {
            try {
                stub.handle(exchange);
            } catch (RuntimeException e) {
                stub.send(exchange, 500, "text/plain", e.toString());
            } finally {
                exchange.close();
            }
        });
        server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** @return the list-updates URL, http://127.0.0.1:port/publications */
    public String getListUpdatesUrl() {
        return "http://127.0.0.1:" + getPort() + "/publications";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "GET only");
        } else if (path.equals("/publications") || path.equals("/publications/")) {
            listUpdates(exchange);
        } else {
            String pid = path.substring("/publications/".length());
            File file = new File(folder, pid + ".xml");
            if (pid.isEmpty() || pid.contains("/") || pid.startsWith(".") || !file.isFile()) {
                send(exchange, 404, "text/plain", "No publication " + pid);
            } else {
                send(exchange, 200, "application/atom+xml;type=entry", withSelfLink(pid, read(file)));
            }
        }
    }

    private void listUpdates(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        Instant since;
        int perPage;
        int page;
        try {
            since = query.containsKey("modified-since") ? parseDate(query.get("modified-since")) : null;
            perPage = query.containsKey("per-page") ? Integer.parseInt(query.get("per-page")) : Integer.MAX_VALUE;
            page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
        } catch (DateTimeParseException | NumberFormatException e) {
            send(exchange, 400, "text/plain", e.getMessage());
            return;
        }
        if (perPage < 1 || page < 1) {
            send(exchange, 400, "text/plain", "per-page and page start at 1");
            return;
        }
        List<Entry> entries = new ArrayList<Entry>();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".xml"));
        for (File file : files == null ? new File[0] : files) {
            String pid = file.getName().substring(0, file.getName().length() - ".xml".length());
            String text = read(file);
            Matcher m = UPDATED.matcher(text);
            Instant updated = m.find() ? parseDate(m.group(1)) : Instant.MIN;
            if (since == null || updated.isAfter(since)) {
                entries.add(new Entry(pid, updated, text));
            }
        }
        Collections.sort(entries, (a, b) -> a.updated.equals(b.updated) ? a.pid.compareTo(b.pid) : a.updated.compareTo(b.updated));
        int from = (int) Math.min((long) (page - 1) * perPage, entries.size());
        int to = (int) Math.min((long) from + perPage, entries.size());
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<feed xmlns=\"http://www.w3.org/2005/Atom\">\n")
                .append("<id>").append(getListUpdatesUrl()).append("</id>\n")
                .append("<title>Modified publications</title>\n")
                .append("<updated>").append(Instant.now()).append("</updated>\n");
        if (to < entries.size()) {
            String next = getListUpdatesUrl() + "?" + (query.containsKey("modified-since") ? "modified-since="
                    + URLEncoder.encode(query.get("modified-since"), "UTF-8") + "&" : "") + "per-page=" + perPage + "&page=" + (page + 1);
            feed.append("<link rel=\"next\" href=\"").append(next.replace("&", "&amp;")).append("\"/>\n");
        }
        for (Entry entry : entries.subList(from, to)) {
            feed.append(XML_DECLARATION.matcher(withSelfLink(entry.pid, entry.text)).replaceFirst("")).append('\n');
        }
        send(exchange, 200, "application/atom+xml", feed.append("</feed>\n").toString());
    }

    /** The entry with its self link replaced by its URL here. */
    private String withSelfLink(String pid, String text) {
        String link = "<link rel=\"self\" href=\"" + getListUpdatesUrl() + "/" + pid + "\"/>";
        Matcher start = ENTRY_START.matcher(SELF_LINK.matcher(text).replaceAll(""));
        if (!start.find()) {
            throw new IllegalStateException("No entry in " + pid + ".xml");
        }
        return start.replaceFirst(Matcher.quoteReplacement(start.group() + "\n  " + link));
    }

    private static Instant parseDate(String text) {
        return OffsetDateTime.parse(text.trim()).toInstant();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + ";charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static final class Entry {
        final String pid;
        final Instant updated;
        final String text;

        Entry(String pid, Instant updated, String text) {
            this.pid = pid;
            this.updated = updated;
            this.text = text;
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: PublicationsApiStub <port> <folder of <pid>.xml entries>");
            System.exit(2);
        }
        PublicationsApiStub stub = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Publications API stand-in at " + stub.getListUpdatesUrl() + " serving " + args[1]);
    }
}
