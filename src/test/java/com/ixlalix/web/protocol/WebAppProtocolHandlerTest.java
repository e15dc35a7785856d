/*
 * Runs CheckAppInstalledHandler on a webapp URI and checks both its ResponseData and the listener
 * hook of WebAppProtocolHandler. The shadowed package manager gets one activity for market VIEW
 * intents, so of the two schemes asked about only the first resolves. That gives [true,false] in
 * the JavaScript callback URL. The registered listener loads the same response into the WebView,
 * which the check on the last loaded URL observes.
 */
package com.ixlalix.web.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import com.ixlalix.common.ResponseData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WebAppProtocolHandlerTest {
    @Test
    public void uriInGivesResultAndJavaScriptCallbackToCallerAndListener() {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "com.example.market";
        // Resolve info for this exact intent is what makes the market scheme count as installed;
        // nosuchapp gets none, so it reports false.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://")), market);
        final WebView webView = new WebView(app);

        // README "Using the IX web protocol handlers"
        WebAppProtocolHandler.WebAppProtocolHandleListener listener =
                data -> webView.loadUrl((String) data.getResponse());
        WebAppProtocolHandler.addWebAppProtocolHandleListener(listener);
        ResponseData data = new CheckAppInstalledHandler().handle(webView,
                Uri.parse("webapp://checkAppInstalled?numOfApps=2&urlScheme1=market&urlScheme2=nosuchapp&callback=onChecked"));

        assertTrue(data.getResult().isSuccess());
        assertEquals("javascript:onChecked(0,[true,false])", data.getResponse());
        assertEquals("javascript:onChecked(0,[true,false])", shadowOf(webView).getLastLoadedUrl());
        // The listener is registered through a static method, so it is removed before the second
        // handle call and does not load that call's response.
        WebAppProtocolHandler.removeWebAppProtocolHandleListener(listener);

        // a URI without numOfApps is answered with the invalid-parameter code
        data = new CheckAppInstalledHandler().handle(webView, Uri.parse("webapp://checkAppInstalled?callback=onChecked"));
        assertEquals(0x10000002, data.getResult().getCode());
    }
}
