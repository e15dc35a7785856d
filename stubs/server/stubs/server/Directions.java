// Replaces Google Directions (https://maps.googleapis.com/maps/api/directions/json, mode transit).
package stubs.server;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.*;

import static stubs.server.StandIns.*;

/**
 * Plans walk, one ride, walk: subway and AirTrain trips of newyork.sql between stations within 1200 m of both ends, the
 * Staten Island Ferry between 140 and S31, buses of stubs/data/bus.json with stops within 600 m of both ends, and a
 * plain walk under 1500 m. The earliest arrivals (or, for arrival_time, the latest departures) come first;
 * alternatives=true gives up to four, else one. ZERO_RESULTS when nothing connects.
 */
final class Directions {
    private static final String[] COLORS = {"123", "#ee352e", "456", "#00933c", "7", "#b933ad", "ACE", "#0039a6", "BDFM", "#ff6319", "G", "#6cbe45",
            "JZ", "#996633", "L", "#a7a9ac", "NQRW", "#fccc0a"};

    /** One way to go: a ride from a to b (none for a plain walk), boarded and left at epoch seconds. */
    private static final class Ride {
        String key, type, headsign, from, to;
        Map<String, Object> line;
        double[] a, b;
        long board, alight, depart, arrive;
        int stops;
        List<double[]> path = new ArrayList<>();
    }

    /**
     * The key parameter is never checked here, while Google answers REQUEST_DENIED to a request
     * without a valid key; the mode parameter is never read either, so every request is planned as
     * transit, where Google plans driving when mode is absent.
     */
    static Object plan(Map<String, String> p) {
        Object[] o = resolve(p.get("origin")), d = resolve(p.get("destination"));
        if (o == null || d == null) return m("routes", List.of(), "status", "NOT_FOUND");
        double[] O = {num(o[0]), num(o[1])}, D = {num(d[0]), num(d[1])};
        boolean arrive = p.containsKey("arrival_time"), metric = "metric".equals(p.get("units"));
        // Only epoch seconds are parsed, so departure_time=now, which Google accepts, makes
        // Long.parseLong throw a NumberFormatException in this stub.
        long t = p.containsKey(arrive ? "arrival_time" : "departure_time") ? Long.parseLong(p.get(arrive ? "arrival_time" : "departure_time")) : now();
        List<Ride> rides = new ArrayList<>();
        for (Object[] A : near(O[0], O[1], 1200))
            for (Object[] B : near(D[0], D[1], 1200)) {
                if (A[0].equals(B[0])) continue;
                double[] a = {num(A[2]), num(A[3])}, b = {num(B[2]), num(B[3])};
                long w1 = walkSecs(O, a), w2 = walkSecs(b, D);
                for (int k = -1; k <= 1; k++) {
                    LocalDate day = day(t).plusDays(k);
                    long mid = midnight(day), limit = arrive ? t - w2 - mid : t + w1 - mid;
                    for (Object[] r : q("select a.trip_id, a.route_id, a.arrival_time, b.arrival_time, a.stop_sequence, b.stop_sequence, t.trip_headsign from stop_times a"
                            + " join stop_times b on b.trip_id = a.trip_id and b.stop_sequence > a.stop_sequence join trips t on t.trip_id = a.trip_id"
                            + " where substr(a.stop_id, 1, 3) = ? and substr(b.stop_id, 1, 3) = ? and a.day_type = ? and "
                            + (arrive ? "b.arrival_time <= ? order by b.arrival_time desc" : "a.arrival_time >= ? order by a.arrival_time") + " limit 4", A[0], B[0], dayType(day), limit)) {
                        Ride x = ride(r[0], A, B, mid + (long) num(r[2]), mid + (long) num(r[3]), w1, w2);
                        String route = (String) r[1];
                        x.type = route.equals("T") ? "TRAM" : route.equals("SI") ? "HEAVY_RAIL" : "SUBWAY";
                        x.headsign = (String) r[6];
                        x.stops = (int) (num(r[5]) - num(r[4]));
                        x.line = line(route);
                        x.path.clear();
                        for (Object[] s : q("select s.stop_lat, s.stop_lon from stop_times st join stops s on s.stop_id = st.stop_id where st.trip_id = ?"
                                + " and st.stop_sequence between ? and ? order by st.stop_sequence", r[0], r[4], r[5])) x.path.add(new double[]{num(s[0]), num(s[1])});
                        rides.add(x);
                    }
                    if ((A[0] + "" + B[0]).matches("140S31|S31140"))
                        for (Object[] r : q("select departure_time from ferries where stop_id = ? and day_type = ? and (? = 0 or monday = 0) and departure_time "
                                + (arrive ? "<= ? order by departure_time desc" : ">= ? order by departure_time") + " limit 4", A[0], dayType(day),
                                day.getDayOfWeek().getValue() == 1 ? 1 : 0, arrive ? limit - 1500 : limit)) {
                            Ride x = ride("ferry" + (mid + (long) num(r[0])), A, B, mid + (long) num(r[0]), mid + (long) num(r[0]) + 1500, w1, w2);
                            x.type = "FERRY";
                            // The service names the ferry's stops by their terminals.
                            x.from = A[0].equals("140") ? "Whitehall Terminal" : "St. George Terminal";
                            x.to = B[0].equals("140") ? "Whitehall Terminal" : "St. George Terminal";
                            x.headsign = (String) B[1];
                            x.stops = 1;
                            x.line = m("agencies", List.of(m("name", "NYC DOT", "phone", "1 212-639-9675", "url", "http://www.nyc.gov/html/dot/html/ferrybus/statfery.shtml")),
                                    "name", "Staten Island Ferry", "vehicle", m("name", "Ferry", "type", "FERRY"));
                            rides.add(x);
                        }
                }
            }
        buses(O, D, t, arrive, rides);
        // The walk length is an estimate from the straight line between the points, whereas Google
        // measures walks along the street network.
        int walk = walkMeters(O, D);
        if (walk <= 1500) {
            Ride x = new Ride();
            x.key = "walk";
            x.depart = arrive ? t - walkSecs(O, D) : t;
            x.arrive = x.depart + walkSecs(O, D);
            rides.add(x);
        }
        rides.removeIf(x -> arrive ? x.arrive > t : x.depart < t);
        rides.sort(arrive ? Comparator.comparingLong((Ride x) -> -x.depart).thenComparingLong(x -> x.arrive)
                : Comparator.comparingLong((Ride x) -> x.arrive).thenComparingLong(x -> -x.depart));
        List<Object> routes = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Ride x : rides)
            if (seen.add(x.key) && routes.size() < ("true".equals(p.get("alternatives")) ? 4 : 1)) routes.add(route(x, O, D, (String) o[2], (String) d[2], metric));
        // The response holds only routes and status, without the geocoded_waypoints array that
        // Google's Directions responses carry at the top level.
        return m("routes", routes, "status", routes.isEmpty() ? "ZERO_RESULTS" : "OK");
    }

    private static Ride ride(Object key, Object[] A, Object[] B, long board, long alight, long w1, long w2) {
        Ride x = new Ride();
        x.key = String.valueOf(key);
        x.from = (String) A[1];
        x.to = (String) B[1];
        x.a = new double[]{num(A[2]), num(A[3])};
        x.b = new double[]{num(B[2]), num(B[3])};
        x.path.add(x.a);
        x.path.add(x.b);
        x.board = board;
        x.alight = alight;
        x.depart = board - w1;
        x.arrive = alight + w2;
        return x;
    }

    /** Bus rides: for each route and direction, the stop nearest the origin before the stop nearest the destination (both within 600 m). */
    private static void buses(double[] O, double[] D, long t, boolean arrive, List<Ride> rides) {
        for (Map<?, ?> ag : BusTime.agencies())
            for (Object ro : (List<?>) ag.get("routes"))
                for (int dir = 0; dir < 2; dir++) {
                    Map<?, ?> r = (Map<?, ?>) ro;
                    List<Object[]> st = BusTime.stops(r, dir);
                    int i = nearest(st, O), j = nearest(st, D);
                    if (i < 0 || j <= i) continue;
                    Object[] A = st.get(i), B = st.get(j);
                    long w1 = walkSecs(O, new double[]{num(A[2]), num(A[3])}), w2 = walkSecs(new double[]{num(B[2]), num(B[3])}, D);
                    for (int k = -1; k <= 1; k++) {
                        LocalDate day = day(t).plusDays(k);
                        List<Integer> starts = BusTime.starts(dayType(day));
                        if (arrive) Collections.reverse(starts);
                        int n = 0;
                        for (int s : starts) {
                            long board = midnight(day) + (s + (int) A[4]) * 60L, alight = midnight(day) + (s + (int) B[4]) * 60L;
                            if (arrive ? alight + w2 > t : board - w1 < t) continue;
                            Ride x = ride(BusTime.trip(ag, r, dir, dayType(day), s) + day, new Object[]{0, A[1], A[2], A[3]}, new Object[]{0, B[1], B[2], B[3]}, board, alight, w1, w2);
                            x.type = "BUS";
                            x.headsign = (String) st.get(st.size() - 1)[1];
                            x.stops = j - i;
                            x.path.clear();
                            for (Object[] v : st.subList(i, j + 1)) x.path.add(new double[]{num(v[2]), num(v[3])});
                            x.line = m("agencies", List.of(m("name", ag.get("name"), "phone", ag.get("phone"), "url", ag.get("url"))), "color", r.get("color"),
                                    "name", r.get("name"), "short_name", r.get("short"), "text_color", "#ffffff", "vehicle", m("name", "Bus", "type", "BUS"));
                            rides.add(x);
                            if (++n == 4) break;
                        }
                    }
                }
    }

    private static int nearest(List<Object[]> stops, double[] P) {
        int best = -1;
        double bm = 600;
        for (int i = 0; i < stops.size(); i++) {
            double d = meters(P[0], P[1], num(stops.get(i)[2]), num(stops.get(i)[3]));
            if (d <= bm) { best = i; bm = d; }
        }
        return best;
    }

    private static Map<String, Object> line(String route) {
        String color = "#808183";
        for (int i = 0; i < COLORS.length; i += 2) if (route.length() == 1 && COLORS[i].contains(route)) color = COLORS[i + 1];
        boolean air = route.equals("T");
        return m("agencies", List.of(air ? m("name", "Port Authority of New York and New Jersey", "phone", "1 800-247-7433", "url", "https://www.jfkairport.com/")
                        : m("name", "MTA New York City Transit", "phone", "1 718-330-1234", "url", "http://www.mta.info/")),
                "color", color, "name", air ? "AirTrain JFK" : route.equals("SI") ? "Staten Island Railway" : route + " train",
                "short_name", route.equals("SI") ? "SIR" : route, "text_color", COLORS[COLORS.length - 2].contains(route) ? "#000000" : "#ffffff",
                "vehicle", m("name", air ? "Tram" : route.equals("SI") ? "Train" : "Subway", "type", air ? "TRAM" : route.equals("SI") ? "HEAVY_RAIL" : "SUBWAY"));
    }

    private static Map<String, Object> route(Ride x, double[] O, double[] D, String from, String to, boolean metric) {
        List<Object> steps = new ArrayList<>();
        List<double[]> all = new ArrayList<>(List.of(O));
        int meters = 0;
        if (x.type == null) {
            steps.add(walk(O, D, to, metric));
            meters = walkMeters(O, D);
        } else {
            if (walkMeters(O, x.a) >= 10) { steps.add(walk(O, x.a, x.from, metric)); meters += walkMeters(O, x.a); }
            int ride = 0;
            for (int i = 1; i < x.path.size(); i++) ride += (int) meters(x.path.get(i - 1)[0], x.path.get(i - 1)[1], x.path.get(i)[0], x.path.get(i)[1]);
            steps.add(m("distance", distance(ride, metric), "duration", duration(x.alight - x.board), "end_location", ll(x.b),
                    "html_instructions", ((Map<?, ?>) x.line.get("vehicle")).get("name") + " towards " + x.headsign,
                    "polyline", m("points", encode(x.path)), "start_location", ll(x.a),
                    "transit_details", m("arrival_stop", m("location", ll(x.b), "name", x.to), "arrival_time", time(x.alight),
                            "departure_stop", m("location", ll(x.a), "name", x.from), "departure_time", time(x.board), "headsign", x.headsign,
                            "line", x.line, "num_stops", x.stops), "travel_mode", "TRANSIT"));
            all.addAll(x.path);
            meters += ride;
            if (walkMeters(x.b, D) >= 10) { steps.add(walk(x.b, D, to, metric)); meters += walkMeters(x.b, D); }
        }
        all.add(D);
        double n = -90, s = 90, e = -180, w = 180;
        for (double[] q : all) { n = Math.max(n, q[0]); s = Math.min(s, q[0]); e = Math.max(e, q[1]); w = Math.min(w, q[1]); }
        return m("bounds", m("northeast", ll(new double[]{n, e}), "southwest", ll(new double[]{s, w})),
                "legs", List.of(m("arrival_time", time(x.arrive), "departure_time", time(x.depart), "distance", distance(meters, metric),
                        "duration", duration(x.arrive - x.depart), "end_address", to, "end_location", ll(D), "start_address", from, "start_location", ll(O),
                        "steps", steps)),
                "overview_polyline", m("points", encode(all)));
    }

    private static Map<String, Object> walk(double[] f, double[] t, String to, boolean metric) {
        Map<String, Object> step = m("distance", distance(walkMeters(f, t), metric), "duration", duration(walkSecs(f, t)), "end_location", ll(t), "html_instructions", "Walk to " + to,
                "polyline", m("points", encode(List.of(f, t))), "start_location", ll(f), "travel_mode", "WALKING");
        // A walk has its own steps, here the one straight stretch.
        step.put("steps", List.of(new LinkedHashMap<>(step)));
        return step;
    }

    /** Walking: a quarter longer than the straight line (street grid), at 1.3 m/s. */
    private static int walkMeters(double[] f, double[] t) { return (int) Math.round(meters(f[0], f[1], t[0], t[1]) * 1.25); }

    private static long walkSecs(double[] f, double[] t) { return Math.round(walkMeters(f, t) / 1.3); }

    private static Map<String, Object> ll(double[] p) { return m("lat", p[0], "lng", p[1]); }

    private static Map<String, Object> time(long epoch) {
        SimpleDateFormat f = new SimpleDateFormat("h:mma", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone(NY));
        return m("text", f.format(new Date(epoch * 1000)).toLowerCase(Locale.US), "time_zone", "America/New_York", "value", epoch);
    }

    private static Map<String, Object> distance(int meters, boolean metric) {
        String text = metric ? (meters < 1000 ? meters + " m" : String.format(Locale.US, "%.1f km", meters / 1000.0))
                : meters < 161 ? Math.round(meters * 3.28084) + " ft" : String.format(Locale.US, "%.1f mi", meters / 1609.344);
        return m("text", text, "value", meters);
    }

    private static Map<String, Object> duration(long secs) {
        long mins = Math.max(1, Math.round(secs / 60.0)), h = mins / 60;
        return m("text", ((h > 0 ? h + (h == 1 ? " hour " : " hours ") : "") + (mins % 60 > 0 ? mins % 60 + (mins % 60 == 1 ? " min" : " mins") : "")).trim(), "value", secs);
    }

    /** Google's encoded polyline. */
    private static String encode(List<double[]> points) {
        StringBuilder b = new StringBuilder();
        long la = 0, lo = 0;
        for (double[] p : points) {
            long a = Math.round(p[0] * 1e5), o = Math.round(p[1] * 1e5);
            for (long v : new long[]{a - la, o - lo}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                for (; v >= 0x20; v >>= 5) b.append((char) ((0x20 | (v & 0x1f)) + 63));
                b.append((char) (v + 63));
            }
            la = a;
            lo = o;
        }
        return b.toString();
    }
}
