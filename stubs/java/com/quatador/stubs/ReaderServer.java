/*
 * ReaderServer: a small stand-in for the Reader API server and its OAuth 1.0 sign-in service,
 * which can no longer be had. For tests and manual runs only.
 * - All state (subscriptions, items, tokens) is kept in memory, seeded from a text file
 *   (see stubs/reader-seed.txt for the format); nothing is persisted.
 * - OAuth 1.0 (not 1.0a): tokens are issued and checked, but signatures are NOT checked.
 * - Every answer is computed from the in-memory state and the edits received.
 * Run: java com.quatador.stubs.ReaderServer PORT SEEDFILE   (PORT 0 = any free port)
 */
package com.quatador.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;
import java.util.regex.*;
import javax.imageio.ImageIO;

public final class ReaderServer {
    private static final List<String> STATES =
            List.of("read", "starred", "broadcast", "like", "broadcast-friends", "kept-unread");
    private static final String STATE_PREFIX = "user/-/state/com.google/";
    private static final Pattern LABEL = Pattern.compile("user/[^/]*/label/(.*)");
    private static final Pattern STATE = Pattern.compile("user/[^/]*/state/com\\.google/(.*)");
    private static final Pattern AUTH_TOKEN = Pattern.compile("(?:^|[\\s,])oauth_token=\"([^\"]*)\"");
    private static final Comparator<Item> NEWEST_FIRST =
            Comparator.comparingLong((Item i) -> i.time).thenComparing(i -> i.id).reversed();

    private static final class Sub {
        final String url;
        String title;
        final List<String> labels = new ArrayList<>();
        Sub(String url, String title) { this.url = url; this.title = title; }
    }

    private static final class Item {
        String id, feed, title, link, summary;
        long time;
        final Set<String> states = new HashSet<>();
        boolean has(String s) { return states.contains(s); }
        boolean unread() { return !has("read") || has("kept-unread"); }
    }

    private record Stream(String id, String title, String site, Predicate<Item> filter) {}

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, Sub> subs = new LinkedHashMap<>();
    private final Map<String, Item> items = new LinkedHashMap<>();
    private final Set<String> requestTokens = new HashSet<>(), approved = new HashSet<>();
    private final Set<String> accessTokens = new HashSet<>(), editTokens = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] favicon = png(16, new Color(0x2a, 0x7a, 0xe2));
    private final byte[] image = png(64, new Color(0xe2, 0x76, 0x2a));

    private ReaderServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    public static ReaderServer start(int port, String seedFile) throws IOException {
        ReaderServer s = new ReaderServer(port);
        if (seedFile != null) s.load(seedFile);
        s.server.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java com.quatador.stubs.ReaderServer PORT SEEDFILE");
            System.exit(2);
        }
        System.out.println(start(Integer.parseInt(args[0]), args[1]).baseUrl());
        Thread.currentThread().join();
    }

    // ---- seed ----

    private synchronized void load(String file) throws IOException {
        int lineNo = 0;
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            lineNo++;
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (f[0].equals("feed") && f.length == 4) {
                Sub s = new Sub(f[1], f[2]);
                for (String l : f[3].split(",")) if (!l.isBlank()) s.labels.add(l.strip());
                subs.put(s.url, s);
            } else if (f[0].equals("item") && f.length == 8) {
                Item i = new Item();
                i.feed = f[1]; i.id = f[2]; i.title = f[3];
                i.link = f[4].replace("{server}", baseUrl());
                i.summary = f[5].replace("{server}", baseUrl());
                i.time = Long.parseLong(f[6].strip());
                for (String st : f[7].split(",")) if (!st.isBlank()) i.states.add(st.strip());
                items.put(i.id, i);
            } else {
                throw new IOException(file + ":" + lineNo + ": bad seed line: " + line);
            }
        }
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, List<String>> p = params(ex);
            if (path.startsWith("/accounts/")) {
                oauth(ex, path, p);
            } else if (path.startsWith("/reader/")) {
                boolean post = ex.getRequestMethod().equalsIgnoreCase("POST");
                String token = headerToken(ex);
                boolean ok;
                synchronized (this) {
                    ok = token != null && accessTokens.contains(token)
                            && (!post || editTokens.contains(first(p, "T")));
                }
                if (!ok) send(ex, 401, "text/plain", "Unauthorized");
                else reader(ex, path, p, post);
            } else if (path.equals("/favicon.ico")) {
                send(ex, 200, "image/png", favicon);
            } else if (path.startsWith("/images/") && path.length() > 8) {
                send(ex, 200, "image/png", image);
            } else if (path.matches("/articles/[^/]+")) {
                String n = esc(path.substring(10));
                send(ex, 200, "text/html; charset=utf-8", "<html><head><title>Article " + n
                        + "</title></head><body><h1>Article " + n + "</h1><p>Full text of article "
                        + n + ".</p><img src=\"/images/article.png\"></body></html>");
            } else {
                send(ex, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, "text/plain", "Error: " + e); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    /** With the exact Content-Length. */
    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    /** Query and (for POST) form body parameters, each decoded once. */
    private static Map<String, List<String>> params(HttpExchange ex) throws IOException {
        Map<String, List<String>> p = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : (ex.getRequestURI().getRawQuery() + "&" + body).split("&")) {
            if (part.isEmpty() || part.equals("null")) continue;
            int eq = part.indexOf('=');
            String k = dec(eq < 0 ? part : part.substring(0, eq), false);
            String v = eq < 0 ? "" : dec(part.substring(eq + 1), false);
            p.computeIfAbsent(k.strip(), x -> new ArrayList<>()).add(v);
        }
        return p;
    }

    private static String first(Map<String, List<String>> p, String k) {
        List<String> v = p.get(k);
        return v == null ? null : v.get(0);
    }

    /** Tolerant percent-decoding: malformed input is returned as is; in paths '+' stays '+'. */
    private static String dec(String s, boolean path) {
        try {
            return URLDecoder.decode(path ? s.replace("+", "%2B") : s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String headerToken(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "OAuth", 0, 5)) return null;
        Matcher m = AUTH_TOKEN.matcher(h.substring(5));
        return m.find() ? dec(m.group(1), true) : null;
    }

    private String newToken(String prefix) {
        byte[] b = new byte[12];
        random.nextBytes(b);
        return prefix + HexFormat.of().formatHex(b);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static byte[] png(int size, Color color) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) img.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    // ---- OAuth 1.0 sign-in ----

    private void oauth(HttpExchange ex, String path, Map<String, List<String>> p) throws IOException {
        String form = "application/x-www-form-urlencoded";
        switch (path) {
            case "/accounts/OAuthGetRequestToken" -> {
                // The request token secret is random but never stored, so nothing later uses it.
                // Under OAuth 1.0 the provider keeps it, because the consumer signs the
                // access-token request with it.
                String t = newToken("rt"), secret = newToken("rs");
                synchronized (this) { requestTokens.add(t); }
                send(ex, 200, form, "oauth_token=" + t + "&oauth_token_secret=" + secret);
            }
            case "/accounts/OAuthAuthorizeToken" -> {
                String t = first(p, "oauth_token");
                boolean known;
                synchronized (this) {
                    known = t != null && requestTokens.contains(t);
                    if (known) approved.add(t);
                }
                String html = "text/html; charset=utf-8";
                if (!known) send(ex, 404, html, "<html><body><h1>Unknown request token</h1></body></html>");
                else send(ex, 200, html, "<html><head><title>Access granted</title></head><body>"
                        + "<h1>Access approved</h1><p>Request token " + esc(t)
                        + " is approved. You can return to the application now.</p></body></html>");
            }
            case "/accounts/OAuthGetAccessToken" -> {
                String t = headerToken(ex);
                if (t == null) t = first(p, "oauth_token");
                String at = null;
                synchronized (this) {
                    if (t != null && approved.remove(t)) {
                        requestTokens.remove(t);
                        at = newToken("at");
                        accessTokens.add(at);
                    }
                }
                if (at == null) send(ex, 401, "text/plain", "Request token unknown or not approved");
                else send(ex, 200, form, "oauth_token=" + at + "&oauth_token_secret=" + newToken("as"));
            }
            default -> send(ex, 404, "text/plain", "Not found");
        }
    }

    // ---- Reader API ----

    private void reader(HttpExchange ex, String path, Map<String, List<String>> p, boolean post)
            throws IOException {
        String xml = "text/xml; charset=utf-8";
        if (path.startsWith("/reader/atom/")) {
            String raw = ex.getRequestURI().getRawPath().substring("/reader/atom/".length());
            send(ex, 200, "application/atom+xml; charset=utf-8", atom(dec(raw, true), p));
            return;
        }
        switch (path) {
            case "/reader/api/0/token" -> {
                String t = newToken("T");
                synchronized (this) { editTokens.add(t); }
                send(ex, 200, "text/plain", t);
            }
            case "/reader/api/0/subscription/list" -> send(ex, 200, xml, subscriptionList());
            case "/reader/api/0/unread-count" -> send(ex, 200, xml, unreadCount());
            case "/reader/api/0/subscription/edit", "/reader/api/0/mark-all-as-read",
                    "/reader/api/0/edit-tag" -> {
                if (!post) { send(ex, 405, "text/plain", "POST required"); return; }
                String err = edit(path, p);
                if (err == null) { // chunked, with no Content-Length, as a real server may answer
                    ex.sendResponseHeaders(200, 0);
                    ex.getResponseBody().write("OK".getBytes(StandardCharsets.UTF_8));
                }
                else send(ex, 400, "text/plain", err);
            }
            default -> send(ex, 404, "text/plain", "Not found");
        }
    }

    private synchronized String subscriptionList() {
        StringBuilder b = new StringBuilder("<object><list name=\"subscriptions\">");
        for (Sub s : subs.values()) {
            b.append("<object><string name=\"id\">feed/").append(esc(s.url))
                    .append("</string><string name=\"title\">").append(esc(s.title))
                    .append("</string><list name=\"categories\">");
            for (String l : s.labels) {
                b.append("<object><string name=\"id\">user/-/label/").append(esc(l))
                        .append("</string><string name=\"label\">").append(esc(l)).append("</string></object>");
            }
            b.append("</list></object>");
        }
        return b.append("</list></object>").toString();
    }

    private synchronized String unreadCount() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        Map<String, Integer> labels = new TreeMap<>();
        for (Sub s : subs.values()) {
            counts.put("feed/" + s.url, 0);
            for (String l : s.labels) labels.put("user/-/label/" + l, 0);
        }
        int total = 0;
        for (Item i : items.values()) {
            Sub s = subs.get(i.feed);
            if (s == null || !i.unread()) continue;
            total++;
            counts.merge("feed/" + s.url, 1, Integer::sum);
            for (String l : s.labels) labels.merge("user/-/label/" + l, 1, Integer::sum);
        }
        counts.putAll(labels);
        counts.put(STATE_PREFIX + "reading-list", total);
        StringBuilder b = new StringBuilder("<object><list name=\"unreadcounts\">");
        // Each entry carries only id and count. Reader's unread-count entries also carried
        // newestItemTimestampUsec, which is absent here.
        counts.forEach((id, n) -> b.append("<object><string name=\"id\">").append(esc(id))
                .append("</string><number name=\"count\">").append(n).append("</number></object>"));
        return b.append("</list></object>").toString();
    }

    private boolean knownFeed(String url) {
        return subs.containsKey(url) || items.values().stream().anyMatch(i -> i.feed.equals(url));
    }

    private boolean hasLabel(Item i, String label) {
        Sub s = subs.get(i.feed);
        return s != null && s.labels.contains(label);
    }

    private static String site(String url) {
        try {
            URI u = new URI(url);
            if (u.getScheme() != null && u.getHost() != null) return u.getScheme() + "://" + u.getHost() + "/";
        } catch (Exception ignored) { }
        return url;
    }

    /** Resolves a stream id (decoded once); caller holds the lock. */
    private Stream resolve(String s) {
        Matcher m = STATE.matcher(s);
        if (m.matches()) {
            String st = m.group(1);
            if (st.equals("reading-list")) return new Stream(STATE_PREFIX + st, "Reading list", baseUrl(), i -> true);
            return new Stream(STATE_PREFIX + st, st, baseUrl(), i -> i.has(st));
        }
        m = LABEL.matcher(s);
        if (m.matches()) {
            String l = m.group(1);
            return new Stream("user/-/label/" + l, l, baseUrl(), i -> hasLabel(i, l));
        }
        String u = s.startsWith("feed/") ? s.substring(5) : s;
        Sub sub = subs.get(u);
        return new Stream("feed/" + u, sub == null ? u : sub.title, site(u), i -> i.feed.equals(u));
    }

    private synchronized String atom(String stream, Map<String, List<String>> p) {
        Stream st = resolve(stream);
        int n = 20;
        // Only n, c and xt are read. A request for oldest first with r=o is ignored, and the order
        // is always newest first.
        try { n = Math.max(1, Integer.parseInt(first(p, "n"))); } catch (Exception ignored) { }
        Set<String> excluded = new HashSet<>();
        for (String xt : p.getOrDefault("xt", List.of())) {
            Matcher m = STATE.matcher(xt);
            if (m.matches()) excluded.add(m.group(1));
        }
        List<Item> list = items.values().stream().filter(st.filter())
                .filter(i -> excluded.stream().noneMatch(x -> x.equals("read") ? !i.unread() : i.has(x)))
                .sorted(NEWEST_FIRST).toList();
        int start = 0;
        String c = first(p, "c");
        if (c != null && !c.isEmpty()) {
            // continuation = the (time, id) of the last item sent; the next page starts after it
            try {
                String[] k = new String(Base64.getUrlDecoder().decode(c), StandardCharsets.UTF_8).split(" ", 2);
                Item key = new Item();
                key.time = Long.parseLong(k[0]);
                key.id = k[1];
                while (start < list.size() && NEWEST_FIRST.compare(list.get(start), key) <= 0) start++;
            } catch (Exception ignored) { } // unknown continuation: start from the top
        }
        int end = Math.min(list.size(), start + n);
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\""
                + " xmlns:gr=\"http://www.google.com/schemas/reader/atom/\">");
        b.append("<id>tag:google.com,2005:reader/").append(esc(st.id())).append("</id><title>")
                .append(esc(st.title())).append("</title><link rel=\"alternate\" href=\"").append(esc(st.site()))
                .append("\" type=\"text/html\"/>");
        if (end < list.size()) {
            Item last = list.get(end - 1);
            String code = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString((last.time + " " + last.id).getBytes(StandardCharsets.UTF_8));
            b.append("<gr:continuation>").append(code).append("</gr:continuation>");
        }
        b.append('\n');
        for (Item i : list.subList(start, end)) {
            String iso = Instant.ofEpochMilli(i.time).toString();
            Sub s = subs.get(i.feed);
            b.append("<entry gr:crawl-timestamp-msec=\"").append(i.time).append("\"><id>").append(esc(i.id)).append("</id>");
            for (String state : STATES) {
                if (i.has(state)) b.append("<category term=\"").append(STATE_PREFIX).append(state)
                        .append("\" scheme=\"http://www.google.com/reader/\" label=\"").append(state).append("\"/>");
            }
            b.append("<title type=\"html\">").append(esc(i.title)).append("</title><published>").append(iso)
                    .append("</published><updated>").append(iso).append("</updated><link rel=\"alternate\" href=\"")
                    .append(esc(i.link)).append("\" type=\"text/html\"/><summary xml:space=\"preserve\" type=\"html\">")
                    .append(esc(i.summary)).append("</summary><source gr:stream-id=\"feed/").append(esc(i.feed))
                    .append("\"><id>tag:google.com,2005:reader/feed/").append(esc(i.feed)).append("</id><title type=\"html\">")
                    .append(esc(s == null ? i.feed : s.title)).append("</title><link rel=\"alternate\" href=\"")
                    .append(esc(site(i.feed))).append("\" type=\"text/html\"/></source></entry>\n");
        }
        return b.append("</feed>").toString();
    }

    private static String label(String a) {
        Matcher m = LABEL.matcher(a);
        return m.matches() ? m.group(1) : a;
    }

    /** Applies a POST edit; returns an error message or null. */
    private synchronized String edit(String path, Map<String, List<String>> p) {
        String s = first(p, "s");
        switch (path) {
            case "/reader/api/0/subscription/edit" -> {
                if (s == null || s.isBlank()) return "missing s";
                String url0 = s.startsWith("feed/") ? s.substring(5) : s;
                String url = !knownFeed(url0) && knownFeed(dec(url0, true)) ? dec(url0, true) : url0;
                // Only subscribe and unsubscribe are handled, and r is never read. Reader's
                // subscription/edit also accepted ac=edit and removed the labels named in r.
                String ac = String.valueOf(first(p, "ac")), t = first(p, "t");
                if (ac.equals("unsubscribe")) {
                    subs.remove(url);
                    items.values().removeIf(i -> i.feed.equals(url));
                    return null;
                }
                if (!ac.equals("subscribe")) return "unknown ac";
                Sub sub = subs.computeIfAbsent(url, u -> new Sub(u, u));
                if (t != null && !t.isBlank()) sub.title = t;
                for (String a : p.getOrDefault("a", List.of())) {
                    String l = label(a);
                    if (!l.isBlank() && !STATE.matcher(l).matches() && !sub.labels.contains(l)) sub.labels.add(l);
                }
                return null;
            }
            case "/reader/api/0/mark-all-as-read" -> {
                if (s == null || s.isBlank()) return "missing s";
                // ts is never read, so every item in the stream is marked. Reader marked only
                // items older than the timestamp given in ts.
                Predicate<Item> f = resolve(s).filter();
                for (Item i : items.values()) {
                    if (f.test(i)) { i.states.add("read"); i.states.remove("kept-unread"); }
                }
                return null;
            }
            // Only the state names in STATES are applied, and label tags in a are dropped.
            // Reader's edit-tag could also put user labels on items.
            default -> { // edit-tag
                for (String id : p.getOrDefault("i", List.of())) {
                    Item i = items.get(id);
                    if (i == null) continue;
                    for (String a : p.getOrDefault("a", List.of())) {
                        Matcher m = STATE.matcher(a);
                        if (!m.matches() || !STATES.contains(m.group(1))) continue;
                        i.states.add(m.group(1));
                        if (m.group(1).equals("read")) i.states.remove("kept-unread");
                    }
                    for (String r : p.getOrDefault("r", List.of())) {
                        Matcher m = STATE.matcher(r);
                        if (m.matches()) i.states.remove(m.group(1));
                    }
                }
                return null;
            }
        }
    }
}
