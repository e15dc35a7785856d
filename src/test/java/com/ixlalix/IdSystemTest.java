/*
 * Checks, under Robolectric, that IdSystem builds its device key from the Wi-Fi MAC address and
 * the secure Android ID, and keeps using the first MAC it read after the connection info changes.
 * It also checks that generateUUID returns a well-formed UUID that is the same on a second call.
 * setMac lets the test change the reported MAC between calls.
 */
package com.ixlalix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IdSystemTest {
    @Test
    public void deviceKeyHashesTheCachedMacWithAndroidIdAndUuidIsKept() {
        Application app = RuntimeEnvironment.getApplication();
        // The Android ID is stored before the first getDeviceKey call, because the expected hash
        // covers it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        setMac(app, "aa:bb:cc:dd:ee:01");
        // sha1("aa:bb:cc:dd:ee:01android-id-1")
        assertEquals("77a194193d5008dc63eea98657d5d37f411a92b2", IdSystem.getDeviceKey(app));

        setMac(app, "aa:bb:cc:dd:ee:02");
        assertEquals("the first MAC stays cached", "77a194193d5008dc63eea98657d5d37f411a92b2", IdSystem.getDeviceKey(app));

        String uuid = IdSystem.generateUUID(app);
        // Only a canonical lowercase, hyphenated UUID string comes back unchanged from fromString
        // and toString, so this checks the format.
        assertEquals(uuid, UUID.fromString(uuid).toString());
        assertEquals(uuid, IdSystem.generateUUID(app));
    }

    private static void setMac(Context context, String mac) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }
}
