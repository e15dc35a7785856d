// Replaces the outside servers the app calls (api-endpoint.mta.info, maps.googleapis.com, api-server.example, updates.example, bustime.mta.info) with one local server.
package stubs.server;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.sql.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.*;
import javax.net.ssl.*;
import org.json.simple.JSONValue;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * HTTP on 127.0.0.1:80, HTTPS (self-signed) on :443, reached through the hosts file stubs/hosts (-Djdk.net.hosts.file); answers come
 * from src/main/assets/newyork.sql and stubs/data. Plain sockets: com.sun.net.httpserver refuses the app's raw "|" in URLs.
 */
public final class StandIns {
    public static final List<String> HOSTS = List.of("api-endpoint.mta.info", "maps.googleapis.com", "api-server.example", "updates.example", "bustime.mta.info");
    static final ZoneId NY = ZoneId.of("America/New_York");
    static final File ROOT = new File(System.getProperty("stubs.root", System.getProperty("user.dir")));
    private static final char[] PASS = "stand-ins".toCharArray();
    static Connection db;
    static List<Map<String, Object>> places;
    static List<Object[]> stations;
    static Map<?, ?> bus, update;
    static List<?> alerts;
    private static boolean started;
    private static byte[] dbZip, mapZip;
    private static long dbVersion, mapVersion;
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-ins"); t.setDaemon(true); return t; });

    /** Loads the data, makes this JVM trust the certificate and serves on ports 80 and 443. Idempotent. */
    public static synchronized void start() {
        if (started) return;
        try {
            trust();
            Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite::memory:", new Properties());
            c.createStatement().executeUpdate(read("src/main/assets/newyork.sql"));
            db = c;
            places = new ArrayList<>();
            for (Object o : (List<?>) parse("places.json")) places.add(new LinkedHashMap<>((Map<String, Object>) o));
            bus = (Map<?, ?>) parse("bus.json");
            alerts = (List<?>) parse("alerts.json");
            update = (Map<?, ?>) parse("update.json");
            stations = q("select stop_id, stop_name, stop_lat, stop_lon, cross_streets from stops where location_type = 1");
            SSLContext ctx = SSLContext.getInstance("TLS");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore(), PASS);
            ctx.init(kmf.getKeyManagers(), null, null);
            InetSocketAddress http = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80);
            InetSocketAddress https = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443);
            try {
                ServerSocket s = new ServerSocket();
                s.bind(http);
                serve(s);
                s = ctx.getServerSocketFactory().createServerSocket();
                s.bind(https);
                serve(s);
            } catch (BindException e) {
                System.err.println("stand-ins: ports 80/443 already served (" + e.getMessage() + ")");
            }
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("stand-ins did not start", e);
        }
    }

    /** Makes this JVM's HTTPS (HttpsURLConnection, SSLContext.getDefault) trust the stand-ins' certificate. */
    public static synchronized void trust() throws Exception {
        KeyStore ts = KeyStore.getInstance(KeyStore.getDefaultType());
        ts.load(null, null);
        ts.setCertificateEntry("stand-ins", keyStore().getCertificate("stand-ins"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(c);
        HttpsURLConnection.setDefaultSSLSocketFactory(c.getSocketFactory());
        HostnameVerifier d = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultHostnameVerifier((h, s) -> HOSTS.contains(h) || d.verify(h, s));
    }

    /** The self-signed key, made once with the JDK's keytool into the build dir (-DbuildDir, else target). */
    private static KeyStore keyStore() throws Exception {
        File f = new File(System.getProperty("buildDir", new File(ROOT, "target").getPath()), "stand-ins.p12");
        if (!f.exists()) {
            f.getAbsoluteFile().getParentFile().mkdirs();
            File tmp = new File(f.getPath() + "." + ProcessHandle.current().pid());
            String san = "SAN=ip:127.0.0.1,dns:" + String.join(",dns:", HOSTS);
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "stand-ins",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=stand-ins", "-ext", san, "-storetype", "PKCS12",
                    "-keystore", tmp.getPath(), "-storepass", new String(PASS), "-keypass", new String(PASS))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.ATOMIC_MOVE);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(f)) { ks.load(in, PASS); }
        return ks;
    }

    private static void serve(ServerSocket ss) {
        Thread t = new Thread(() -> {
            for (;;) try { Socket s = ss.accept(); POOL.execute(() -> handle(s)); } catch (IOException e) { return; }
        }, "stand-ins:" + ss.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    private static void handle(Socket s) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String req = line(in);
            Map<String, String> h = new HashMap<>();
            for (String l = line(in); !l.isEmpty(); l = line(in)) {
                int i = l.indexOf(':');
                if (i > 0) h.put(l.substring(0, i).trim().toLowerCase(Locale.US), l.substring(i + 1).trim());
            }
            String target = req.substring(req.indexOf(' ') + 1, req.lastIndexOf(' '));
            int q = target.indexOf('?');
            Map<String, String> p = params(q < 0 ? "" : target.substring(q + 1));
            // Only a Content-Length body is read, so a chunked request body is left unread and its
            // parameters are missing, while HTTP/1.1 servers in general also accept chunked
            // transfer encoding.
            int n = Integer.parseInt(h.getOrDefault("content-length", "0"));
            if (n > 0) p.putAll(params(new String(in.readNBytes(n), UTF_8)));
            Object[] o;
            try {
                o = route(h.getOrDefault("host", "").replaceFirst(":\\d+$", ""), decode((q < 0 ? target : target.substring(0, q)).replace("+", "%2B")), p, h);
            } catch (Exception e) {
                e.printStackTrace();
                o = new Object[]{500, "text/plain", String.valueOf(e).getBytes(UTF_8)};
            }
            byte[] body = (byte[]) o[2];
            OutputStream os = s.getOutputStream();
            // The status line says "OK" only for 200 and "Error" for every other code.
            // "Connection: close" means each connection carries a single request, whereas HTTP/1.1
            // keeps connections open by default.
            os.write(("HTTP/1.1 " + o[0] + " " + (o[0].equals(200) ? "OK" : "Error") + "\r\nContent-Type: " + o[1] + "\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
            os.write(body);
            os.flush();
        } catch (Exception e) {
            // the client went away or spoke no HTTP
        }
    }

    private static Object[] route(String host, String path, Map<String, String> p, Map<String, String> h) throws Exception {
        switch (host) {
            case "api-endpoint.mta.info":
                if (h.getOrDefault("x-api-key", "").isEmpty()) return new Object[]{403, "text/plain", "x-api-key missing".getBytes(UTF_8)};
                if (path.startsWith("/Dataservice/mtagtfsfeeds/nyct/gtfs"))
                    return new Object[]{200, "application/x-protobuf", Feeds.feed(path.substring(path.lastIndexOf("gtfs") + 4))};
                break;
            case "maps.googleapis.com":
                // No "key" parameter is checked for either Google path, while Google's web
                // services answer REQUEST_DENIED when the key is missing or invalid.
                if (path.equals("/maps/api/directions/json")) return json(Directions.plan(p));
                // Only the query parameter is used, so location, radius, type and pagetoken have
                // no effect, unlike Google's Places text search.
                if (path.equals("/maps/api/place/textsearch/json")) return json(textSearch(p.getOrDefault("query", "")));
                break;
            case "api-server.example":
                if (path.equals("/places")) return json(nearby(p));
                if (path.equals("/places/add")) return json(add(p));
                break;
            case "updates.example":
                if (path.matches("/(api|test)/update/android/\\d+\\.json")) return json(updateCheck());
                if (path.startsWith("/files/newyork.db.") || path.startsWith("/files/maps.")) {
                    updateCheck();
                    return new Object[]{200, "application/zip", path.startsWith("/files/maps.") ? mapZip : dbZip};
                }
                break;
            case "bustime.mta.info":
                if (path.startsWith("/api/where/")) return new Object[]{200, "text/xml; charset=UTF-8", BusTime.answer(path.substring(11), p).getBytes(UTF_8)};
                break;
        }
        return new Object[]{404, "text/plain", ("no stand-in for " + host + path).getBytes(UTF_8)};
    }

    private static Object[] json(Object o) {
        return new Object[]{200, "application/json; charset=UTF-8", json(o, new StringBuilder()).toString().getBytes(UTF_8)};
    }

    /** JSON with `"key" : value`, so ConnectionUtil.readStream (which rewrites `"k":[` of scalars) leaves it as it is. */
    static StringBuilder json(Object o, StringBuilder b) {
        if (o instanceof Map) {
            b.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                json(e.getValue(), b.append(b.charAt(b.length() - 1) == '{' ? "" : ", ").append('"').append(JSONValue.escape(String.valueOf(e.getKey()))).append("\" : "));
            return b.append('}');
        }
        if (o instanceof List) {
            b.append('[');
            for (Object e : (List<?>) o) json(e, b.append(b.charAt(b.length() - 1) == '[' ? "" : ", "));
            return b.append(']');
        }
        return o instanceof String ? b.append('"').append(JSONValue.escape((String) o)).append('"') : b.append(o);
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) if (c != '\r') b.write(c);
        return b.toString(UTF_8);
    }

    private static Map<String, String> params(String q) {
        Map<String, String> p = new HashMap<>();
        for (String kv : q.split("&")) if (!kv.isEmpty()) p.put(decode(kv.replaceFirst("=.*", "")), kv.contains("=") ? decode(kv.substring(kv.indexOf('=') + 1)) : "");
        return p;
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    private static String read(String path) throws IOException { return Files.readString(new File(ROOT, path).toPath()); }

    private static Object parse(String name) throws Exception { return JSONValue.parseWithException(read("stubs/data/" + name)); }

    static synchronized List<Object[]> q(String sql, Object... args) {
        try (PreparedStatement s = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) s.setObject(i + 1, args[i]);
            ResultSet r = s.executeQuery();
            List<Object[]> out = new ArrayList<>();
            while (r.next()) {
                Object[] row = new Object[r.getMetaData().getColumnCount()];
                for (int i = 0; i < row.length; i++) row[i] = r.getObject(i + 1);
                out.add(row);
            }
            return out;
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    // ---- time and place

    static long now() { return System.currentTimeMillis() / 1000; }

    static long midnight(LocalDate d) { return d.atStartOfDay(NY).toEpochSecond(); }

    static LocalDate day(long epoch) { return Instant.ofEpochSecond(epoch).atZone(NY).toLocalDate(); }

    /** The schedule's day_type of a service day: WKD, SAT or SUN. */
    static String dayType(LocalDate d) { return d.getDayOfWeek() == DayOfWeek.SATURDAY ? "SAT" : d.getDayOfWeek() == DayOfWeek.SUNDAY ? "SUN" : "WKD"; }

    static double num(Object o) { return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(String.valueOf(o)); }

    /** Great-circle distance in meters. */
    static double meters(double la1, double lo1, double la2, double lo2) {
        double a = Math.pow(Math.sin(Math.toRadians(la2 - la1) / 2), 2)
                + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.pow(Math.sin(Math.toRadians(lo2 - lo1) / 2), 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(a));
    }

    /** Stations (stop_id, stop_name, lat, lon, cross_streets) within radius meters, nearest first, at most four. */
    static List<Object[]> near(double la, double lo, double radius) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] s : stations) if (meters(la, lo, num(s[2]), num(s[3])) <= radius) out.add(s);
        out.sort(Comparator.comparingDouble(s -> meters(la, lo, num(s[2]), num(s[3]))));
        return out.subList(0, Math.min(4, out.size()));
    }

    /** A Directions origin or destination ("place_id:…", "lat,lon" or an address) as {lat, lon, address}; null if unknown. */
    static Object[] resolve(String s) {
        if (s == null || s.isBlank()) return null;
        Matcher ll = Pattern.compile("\\s*(-?[\\d.]+)\\s*,\\s*(-?[\\d.]+)\\s*").matcher(s);
        if (ll.matches()) {
            double la = Double.parseDouble(ll.group(1)), lo = Double.parseDouble(ll.group(2));
            String address = String.format(Locale.US, "%.5f,%.5f", la, lo);
            for (Object[] st : near(la, lo, 400)) { address = st[4] + ", New York, NY, USA"; break; }
            synchronized (StandIns.class) {
                for (Map<String, Object> p : places) if (meters(la, lo, num(p.get("lat")), num(p.get("lon"))) < 100) address = (String) p.get("address");
            }
            return new Object[]{la, lo, address};
        }
        String l = s.toLowerCase(Locale.US).replaceFirst("^place_id:", "");
        synchronized (StandIns.class) {
            for (Map<String, Object> p : places) {
                String name = String.valueOf(p.get("name")).toLowerCase(Locale.US), address = String.valueOf(p.get("address")).toLowerCase(Locale.US);
                if (s.startsWith("place_id:") ? l.equals(String.valueOf(p.get("place_id")).toLowerCase(Locale.US)) : name.contains(l) || address.contains(l) || l.contains(name))
                    return new Object[]{num(p.get("lat")), num(p.get("lon")), p.get("address")};
            }
        }
        if (!s.startsWith("place_id:"))
            for (Object[] st : stations) if (String.valueOf(st[1]).toLowerCase(Locale.US).contains(l)) return new Object[]{num(st[2]), num(st[3]), st[4] + ", New York, NY, USA"};
        return null;
    }

    // ---- Google Places text search and the app's own places API

    static synchronized Object textSearch(String query) {
        // A place matches only when every query word occurs as a substring of its name plus
        // address. Google's text search ranks loose matches by relevance instead. For example,
        // "coffee in newyork" is reduced to the single word "coffee".
        String[] words = query.toLowerCase(Locale.US).replaceFirst("\\s+in\\s+newyork\\s*$", "").split("[^\\p{L}\\p{N}]+");
        List<Object> results = new ArrayList<>();
        for (Map<String, Object> p : places) {
            String text = (p.get("name") + " " + p.get("address")).toLowerCase(Locale.US);
            int found = 0, asked = 0;
            for (String w : words) if (!w.isEmpty()) { asked++; if (text.contains(w)) found++; }
            if (asked > 0 && found == asked)
                results.add(m("formatted_address", p.get("address"), "geometry", m("location", m("lat", num(p.get("lat")), "lng", num(p.get("lon")))),
                        "name", p.get("name"), "place_id", p.get("place_id")));
        }
        // Every matching place is returned in one page with no next_page_token, while Google pages
        // its results in groups of at most 20. The status is only ever OK or ZERO_RESULTS, never
        // REQUEST_DENIED, INVALID_REQUEST or OVER_QUERY_LIMIT as Google can send.
        return m("results", results, "status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
    }

    /** places?stop_id=&stop_lat=&stop_lon=&lang=: the listed places within 800 m of the stop, nearest first. */
    static synchronized Object nearby(Map<String, String> p) {
        double la = num(p.get("stop_lat")), lo = num(p.get("stop_lon"));
        List<Map<String, Object>> near = new ArrayList<>();
        for (Map<String, Object> x : places) if (meters(la, lo, num(x.get("lat")), num(x.get("lon"))) <= 800) near.add(x);
        near.sort(Comparator.comparingDouble(x -> meters(la, lo, num(x.get("lat")), num(x.get("lon")))));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> x : near.subList(0, Math.min(10, near.size())))
            out.add(m("name", x.get("name"), "address", x.get("address"), "lat", num(x.get("lat")), "lon", num(x.get("lon")), "place_id", x.get("place_id")));
        return m("places", out);
    }

    /** places/add?lang=&name=&address=&lat=&lon=&place_id=: adds the place to the list (for this run). */
    static synchronized Object add(Map<String, String> p) {
        for (Map<String, Object> x : places) if (x.get("place_id").equals(p.get("place_id"))) return m("result", "exists", "place_id", p.get("place_id"));
        places.add(m("place_id", p.get("place_id"), "name", p.get("name"), "address", p.get("address"), "lat", num(p.get("lat")), "lon", num(p.get("lon"))));
        return m("result", "added", "place_id", p.get("place_id"));
    }

    // ---- data update

    /** The update check: stubs/data/update.json (notice, holidays, ad_urls) plus the offer of newyork.db and the map files, versioned by their dates. */
    static synchronized Object updateCheck() throws Exception {
        if (dbZip == null) {
            File f = File.createTempFile("newyork", ".db");
            f.delete();
            try (Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + f.getPath(), new Properties())) {
                c.createStatement().executeUpdate(read("src/main/assets/newyork.sql"));
            }
            dbZip = zip(Map.of("newyork.db", f));
            f.delete();
            dbVersion = version(new File(ROOT, "src/main/assets/newyork.sql").lastModified());
            Map<String, File> maps = new TreeMap<>();
            for (File m : Objects.requireNonNull(new File(ROOT, "src/main/assets/maps").listFiles())) {
                maps.put(m.getName(), m);
                mapVersion = Math.max(mapVersion, version(m.lastModified()));
            }
            mapZip = zip(maps);
        }
        Map<String, Object> o = new LinkedHashMap<>((Map<String, Object>) update);
        o.put("update", m("max_version", Math.max(dbVersion, mapVersion), "latest_updates", List.of(
                m("update_type", "db", "version", dbVersion, "file_size", dbZip.length, "url", "https://updates.example/files/newyork.db." + dbVersion + ".zip",
                        "footer", "Schedule data " + dbVersion),
                m("update_type", "svg", "version", mapVersion, "file_size", mapZip.length, "url", "https://updates.example/files/maps." + mapVersion + ".zip",
                        "footer", "Subway map " + mapVersion))));
        return o;
    }

    private static long version(long millis) {
        return Long.parseLong(DateTimeFormatter.ofPattern("yyyyMMdd").format(Instant.ofEpochMilli(millis).atZone(NY)));
    }

    private static byte[] zip(Map<String, File> files) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (Map.Entry<String, File> e : files.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(Files.readAllBytes(e.getValue().toPath()));
            }
        }
        return b.toByteArray();
    }
}
