// Replaces the device's own services under Robolectric: the location fix, DownloadManager downloads, Play Store billing binding, the Geocoder.
package stubs.server;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import com.android.vending.billing.BillingStandInService;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.*;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLocationManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host.setUp(app) starts the stand-in servers, gives a fix at Times Square and binds the billing stand-in. The two shadows below
 * are registered in robolectric.properties: shadows=stubs.server.Host$Downloads,stubs.server.Host$Geocoding
 */
public final class Host {
    public static final double LAT = 40.758, LON = -73.9855;

    public static void setUp(Application app) {
        StandIns.start();
        fix(app, LAT, LON);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingStandInService.class.getName()), new BillingStandInService().onBind(bind));
    }

    /** A fix from both GPS and network, sent to listeners and kept as the last known location. */
    public static void fix(Context context, double lat, double lon) {
        ShadowLocationManager s = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            s.setProviderEnabled(provider, true);
            Location l = new Location(provider);
            l.setLatitude(lat);
            l.setLongitude(lon);
            l.setAccuracy(10);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            s.simulateLocation(l);
        }
    }

    /** DownloadManager: an enqueued request's URL is fetched into its destination and reported STATUS_SUCCESSFUL (STATUS_FAILED on error). */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            long id = super.enqueue(request);
            ShadowRequest r = Shadow.extract(request);
            try (InputStream in = new URL(r.getUri().toString()).openStream()) {
                File f = new File(r.getDestination().getPath());
                f.getParentFile().mkdirs();
                long n = Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                r.setTotalSize(n);
                r.setBytesSoFar(n);
                r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (Exception e) {
                e.printStackTrace();
                r.setStatus(DownloadManager.STATUS_FAILED);
            }
            return id;
        }
    }

    /** Geocoder: the places of the place list nearest the point, as addresses. */
    @Implements(Geocoder.class)
    public static class Geocoding {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            StandIns.start();
            List<Map<String, Object>> near = new ArrayList<>();
            synchronized (StandIns.class) { near.addAll(StandIns.places); }
            near.sort(Comparator.comparingDouble(p -> StandIns.meters(lat, lon, StandIns.num(p.get("lat")), StandIns.num(p.get("lon")))));
            List<Address> out = new ArrayList<>();
            for (Map<String, Object> p : near.subList(0, Math.min(max, near.size()))) {
                Address a = new Address(Locale.US);
                a.setFeatureName((String) p.get("name"));
                a.setAddressLine(0, (String) p.get("address"));
                a.setLocality("New York");
                a.setCountryCode("US");
                a.setLatitude(StandIns.num(p.get("lat")));
                a.setLongitude(StandIns.num(p.get("lon")));
                out.add(a);
            }
            return out;
        }
    }
}
