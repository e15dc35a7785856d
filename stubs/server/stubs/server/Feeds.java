// Replaces the MTA GTFS-realtime feeds (https://api-endpoint.mta.info/Dataservice/mtagtfsfeeds/nyct%2Fgtfs[-ace|-bdfm|-g|-jz|-l|-nqrw|-7|-si]).
package stubs.server;

import com.google.transit.realtime.GtfsRealtime.*;
import com.google.transit.realtime.GtfsRealtimeNYCT;
import com.google.transit.realtime.GtfsRealtimeNYCT.NyctTripDescriptor;
import java.time.LocalDate;
import java.util.*;

import static stubs.server.StandIns.*;

/**
 * A FeedMessage stamped now: a trip update for every trip of the feed's routes that reaches a stop within the next hour
 * (its stops still ahead, POSIX times from newyork.sql's stop_times), a vehicle for trips under way, and the alerts of
 * stubs/data/alerts.json on the trips of their route (and direction). Trip ids are the static trip_id after its first "_".
 */
final class Feeds {
    static byte[] feed(String suffix) {
        List<Object> routes = new ArrayList<>();
        if (suffix.isEmpty()) routes.addAll(List.of("1", "2", "3", "4", "5", "6", "GS"));
        else if (suffix.equals("-si")) routes.add("SI");
        else for (char c : suffix.substring(1).toUpperCase(Locale.US).toCharArray()) routes.add(String.valueOf(c));
        long now = now();
        FeedMessage.Builder f = FeedMessage.newBuilder().setHeader(FeedHeader.newBuilder().setGtfsRealtimeVersion("1.0")
                .setIncrementality(FeedHeader.Incrementality.FULL_DATASET).setTimestamp(now)
                .setExtension(GtfsRealtimeNYCT.nyctFeedHeader, GtfsRealtimeNYCT.NyctFeedHeader.newBuilder().setNyctSubwayVersion("1.0").build()));
        List<TripDescriptor> trips = new ArrayList<>();
        String in = String.join(",", Collections.nCopies(routes.size(), "?"));
        for (int k = -1; k <= 0; k++) {
            LocalDate day = day(now).plusDays(k);
            long mid = midnight(day);
            List<Object> args = new ArrayList<>(routes);
            args.addAll(List.of(dayType(day), now - mid, now - mid + 3600));
            for (Object[] t : q("select distinct trip_id, route_id from stop_times where route_id in (" + in + ") and day_type = ? and arrival_time between ? and ?", args.toArray())) {
                List<Object[]> st = q("select stop_id, arrival_time from stop_times where trip_id = ? order by stop_sequence", t[0]);
                String id = (String) t[0], first = (String) st.get(0)[0], last = (String) st.get(st.size() - 1)[0];
                int start = (int) num(st.get(0)[1]);
                TripDescriptor td = TripDescriptor.newBuilder().setTripId(id.substring(id.indexOf('_') + 1)).setRouteId((String) t[1])
                        .setStartDate(day.toString().replace("-", "")).setStartTime(String.format("%02d:%02d:%02d", start / 3600, start / 60 % 60, start % 60))
                        .setExtension(GtfsRealtimeNYCT.nyctTripDescriptor, NyctTripDescriptor.newBuilder().setIsAssigned(true)
                                .setTrainId(String.format("0%s %02d%02d+ %.3s/%.3s", t[1], start / 3600, start / 60 % 60, first, last))
                                .setDirection(first.endsWith("N") ? NyctTripDescriptor.Direction.NORTH : NyctTripDescriptor.Direction.SOUTH).build()).build();
                TripUpdate.Builder u = TripUpdate.newBuilder().setTrip(td);
                String next = null;
                for (Object[] s : st) {
                    // Each stop time is the static schedule's own, so this feed never shows a
                    // delay or changed time, while the live MTA feeds carry predicted times.
                    long at = mid + (long) num(s[1]);
                    if (at < now) continue;
                    if (next == null) next = (String) s[0];
                    TripUpdate.StopTimeEvent e = TripUpdate.StopTimeEvent.newBuilder().setTime(at).build();
                    u.addStopTimeUpdate(TripUpdate.StopTimeUpdate.newBuilder().setStopId((String) s[0]).setArrival(e).setDeparture(e));
                }
                f.addEntity(FeedEntity.newBuilder().setId(td.getTripId()).setTripUpdate(u));
                if (mid + start < now)
                    f.addEntity(FeedEntity.newBuilder().setId(td.getTripId() + ".v").setVehicle(VehiclePosition.newBuilder().setTrip(td).setStopId(next)
                            .setCurrentStatus(VehiclePosition.VehicleStopStatus.IN_TRANSIT_TO).setTimestamp(now)));
                trips.add(td);
            }
        }
        for (int i = 0; i < alerts.size(); i++) {
            Map<?, ?> a = (Map<?, ?>) alerts.get(i);
            Alert.Builder al = Alert.newBuilder()
                    .setHeaderText(TranslatedString.newBuilder().addTranslation(TranslatedString.Translation.newBuilder().setText((String) a.get("header")).setLanguage("en")))
                    .setDescriptionText(TranslatedString.newBuilder().addTranslation(TranslatedString.Translation.newBuilder().setText((String) a.get("description")).setLanguage("en")));
            for (TripDescriptor td : trips)
                if (td.getRouteId().equals(a.get("route_id")) && (a.get("direction") == null
                        || td.getExtension(GtfsRealtimeNYCT.nyctTripDescriptor).getDirection().name().startsWith((String) a.get("direction"))))
                    al.addInformedEntity(EntitySelector.newBuilder().setAgencyId("MTASBWY").setRouteId(td.getRouteId()).setTrip(td));
            if (al.getInformedEntityCount() > 0) f.addEntity(FeedEntity.newBuilder().setId("alert." + i).setAlert(al));
        }
        return f.build().toByteArray();
    }
}
