/*
 * Reports, for each url scheme passed as urlScheme1..urlSchemeN, whether AppUtil considers a
 * matching app installed, as a bracketed comma-separated list in parameter order.
 */
package com.ixlalix.web.protocol;

import android.net.Uri;
import android.webkit.WebView;

import com.ixlalix.IdError;
import com.ixlalix.common.ResponseData;
import com.ixlalix.util.AppUtil;

/**
 * Check app installation handler.
 * 
 */
public class CheckAppInstalledHandler extends WebAppProtocolHandler {
	
	@Override
	protected ResponseData handleInternal(WebView webView, Uri param) {
		// A count of zero yields "[]"; two schemes with only the first installed yield
		// "[true,false]".
		int numOfApps = Integer.parseInt(param.getQueryParameter("numOfApps"));
		StringBuilder builder = new StringBuilder();
		
		builder.append("[");
		
		for (int i = 0; i < numOfApps; i++) {
			String appUrlScheme = param.getQueryParameter("urlScheme" + (i + 1));
			
			boolean isAppInstalled = AppUtil.isInstalled(webView.getContext(), appUrlScheme);
			
			// The comma goes before every entry except the first, so no trailing separator
			// appears.
			if (i > 0) {
				builder.append(",");
			}
			
			builder.append(Boolean.toString(isAppInstalled));
		}
		
		builder.append("]");
		
		return new ResponseData(IdError.getSuccessResult(DOMAIN), builder.toString());
	}
}
