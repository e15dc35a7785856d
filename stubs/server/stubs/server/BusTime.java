// Replaces MTA Bus Time (https://bustime.mta.info/api/where/…): OneBusAway XML answers from the bus data set stubs/data/bus.json.
package stubs.server;

import java.time.LocalDate;
import java.util.*;

import static stubs.server.StandIns.*;

/**
 * bus.json: "service" gives each day type's first and last departure and headway (minutes); routes list stops as [id, name, lat,
 * lon, minutes from the first stop], run forward (direction 0) and backward (1). Trip id: agency_route_direction_daytype_startminute.
 */
final class BusTime {
    static String answer(String path, Map<String, String> p) {
        // Any non-empty key is let through here, whereas the real service answers 401 for a key it
        // has not issued.
        if (p.getOrDefault("key", "").isEmpty()) return envelope(401, "permission denied", "");
        String[] a = path.replaceFirst("\\.xml$", "").split("/", 2);
        String id = a.length > 1 ? a[1] : "";
        StringBuilder d = new StringBuilder();
        switch (a[0]) {
            case "agencies-with-coverage":
                // Each agency is sent without the coverage centre and span (lat, lon, latSpan,
                // lonSpan) that OneBusAway gives with every agency-with-coverage entry.
                for (Map<?, ?> ag : agencies())
                    d.append("<agency-with-coverage><agencyId>").append(x(ag.get("id"))).append("</agencyId><agency><id>").append(x(ag.get("id")))
                            .append("</id><name>").append(x(ag.get("name"))).append("</name><url>").append(x(ag.get("url"))).append("</url><phone>")
                            .append(x(ag.get("phone"))).append("</phone><timezone>America/New_York</timezone></agency></agency-with-coverage>");
                return envelope(200, "OK", d.toString());
            case "route-ids-for-agency":
                for (Map<?, ?> ag : agencies())
                    if (ag.get("id").equals(id)) {
                        for (Object r : (List<?>) ag.get("routes")) d.append("<string>").append(x(id + "_" + ((Map<?, ?>) r).get("id"))).append("</string>");
                        return envelope(200, "OK", "<list>" + d + "</list><limitExceeded>false</limitExceeded>");
                    }
                break;
            case "stops-for-route":
                for (Map<?, ?> ag : agencies())
                    for (Object r : (List<?>) ag.get("routes"))
                        if (id.equals(ag.get("id") + "_" + ((Map<?, ?>) r).get("id"))) {
                            String stops = stopsXml(stops((Map<?, ?>) r, 0));
                            // With version=2 the entry holds only the route id and the stops sit
                            // in references, while OneBusAway's entry also carries stop ids, stop
                            // groupings and polylines; any other version gets the bare stops list
                            // as data.
                            return envelope(200, "OK", "2".equals(p.get("version")) ? "<entry><routeId>" + x(id) + "</routeId></entry><references>" + stops + "</references>" : stops);
                        }
                break;
            case "schedule-for-stop": {
                String[] ymd = p.getOrDefault("date", day(now()).toString()).split("-");
                LocalDate date = LocalDate.of(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
                long mid = midnight(date);
                String dt = dayType(date);
                for (Map<?, ?> ag : agencies())
                    for (Object o : (List<?>) ag.get("routes")) {
                        Map<?, ?> r = (Map<?, ?>) o;
                        StringBuilder dirs = new StringBuilder();
                        for (int dir = 0; dir < 2; dir++) {
                            List<Object[]> st = stops(r, dir);
                            for (Object[] s : st)
                                if (s[0].equals(id)) {
                                    dirs.append("<stopRouteDirectionSchedule><tripHeadsign>").append(x(st.get(st.size() - 1)[1])).append("</tripHeadsign><scheduleStopTimes>");
                                    for (int start : starts(dt)) {
                                        long ms = (mid + (start + (int) s[4]) * 60L) * 1000;
                                        dirs.append("<scheduleStopTime><arrivalEnabled>true</arrivalEnabled><arrivalTime>").append(ms).append("</arrivalTime><departureEnabled>true</departureEnabled><departureTime>")
                                                .append(ms).append("</departureTime><serviceId>").append(x(ag.get("id") + "_" + dt)).append("</serviceId><tripId>")
                                                .append(x(trip(ag, r, dir, dt, start))).append("</tripId></scheduleStopTime>");
                                    }
                                    dirs.append("</scheduleStopTimes></stopRouteDirectionSchedule>");
                                }
                        }
                        if (dirs.length() > 0)
                            d.append("<stopRouteSchedule><routeId>").append(x(ag.get("id") + "_" + r.get("id"))).append("</routeId><stopRouteDirectionSchedules>")
                                    .append(dirs).append("</stopRouteDirectionSchedules></stopRouteSchedule>");
                    }
                return envelope(200, "OK", "<entry><date>" + mid * 1000 + "</date><stopId>" + x(id) + "</stopId><stopRouteSchedules>" + d
                        + "</stopRouteSchedules></entry>");
            }
            case "trip-details": {
                String[] t = id.split("_");
                for (Map<?, ?> ag : agencies())
                    for (Object o : (List<?>) ag.get("routes"))
                        if (t.length == 5 && t[0].equals(ag.get("id")) && t[1].equals(((Map<?, ?>) o).get("id"))) {
                            List<Object[]> st = stops((Map<?, ?>) o, Integer.parseInt(t[2]));
                            for (Object[] s : st) {
                                int sec = (Integer.parseInt(t[4]) + (int) s[4]) * 60;
                                d.append("<tripStopTime><arrivalTime>").append(sec).append("</arrivalTime><departureTime>").append(sec).append("</departureTime><stopId>")
                                        .append(x(s[0])).append("</stopId></tripStopTime>");
                            }
                            return envelope(200, "OK", "<entry><tripId>" + x(id) + "</tripId><schedule><timeZone>America/New_York</timeZone><stopTimes>" + d
                                    + "</stopTimes></schedule></entry><references>" + stopsXml(st) + "</references>");
                        }
                break;
            }
        }
        return envelope(404, "resource not found", "");
    }

    private static String envelope(int code, String text, String data) {
        return "<response><version>2</version><code>" + code + "</code><currentTime>" + System.currentTimeMillis() + "</currentTime><text>" + text
                + "</text><data>" + data + "</data></response>";
    }

    private static String stopsXml(List<Object[]> stops) {
        StringBuilder b = new StringBuilder("<stops>");
        for (Object[] s : stops)
            b.append("<stop><id>").append(x(s[0])).append("</id><code>").append(x(String.valueOf(s[0]).replaceAll("\\D", ""))).append("</code><name>")
                    .append(x(s[1])).append("</name><lat>").append(s[2]).append("</lat><lon>").append(s[3]).append("</lon></stop>");
        return b.append("</stops>").toString();
    }

    private static String x(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static List<Map<?, ?>> agencies() { return (List<Map<?, ?>>) bus.get("agencies"); }

    /** The stops of a route in one direction: {id, name, lat, lon, minutes from the direction's first stop}. */
    static List<Object[]> stops(Map<?, ?> route, int dir) {
        List<List<?>> s = (List<List<?>>) route.get("stops");
        int n = s.size(), end = (int) num(s.get(n - 1).get(4));
        List<Object[]> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            List<?> v = s.get(dir == 0 ? i : n - 1 - i);
            out.add(new Object[]{v.get(0), v.get(1), num(v.get(2)), num(v.get(3)), dir == 0 ? (int) num(v.get(4)) : end - (int) num(v.get(4))});
        }
        return out;
    }

    /** Departure minutes from a route's first stop on a day type. */
    static List<Integer> starts(String dayType) {
        List<?> v = (List<?>) ((Map<?, ?>) bus.get("service")).get(dayType);
        List<Integer> out = new ArrayList<>();
        for (int m = (int) num(v.get(0)); m <= num(v.get(1)); m += (int) num(v.get(2))) out.add(m);
        return out;
    }

    static String trip(Map<?, ?> agency, Map<?, ?> route, int dir, String dayType, int start) {
        return agency.get("id") + "_" + route.get("id") + "_" + dir + "_" + dayType + "_" + start;
    }
}
