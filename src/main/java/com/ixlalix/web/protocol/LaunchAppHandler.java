/*
 * Launches another app by its url scheme and, if that launch fails, opens the market URL in a
 * viewer instead. An empty scheme is rejected before any launch is tried. The market URL is only
 * checked after a failed launch, so it may be omitted when the app opens.
 */
package com.ixlalix.web.protocol;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.ixlalix.IdError;
import com.ixlalix.common.ResponseData;
import com.ixlalix.util.AppUtil;

/**
 * App launch handler.
 * 
 */
public class LaunchAppHandler extends WebAppProtocolHandler {

	@Override
	protected ResponseData handleInternal(WebView webView, Uri param) {
		String urlScheme = param.getQueryParameter("urlScheme");
		String marketUrl = param.getQueryParameter("marketUrl");
		String requesterUri = param.getQueryParameter("requesterUri");

		if (TextUtils.isEmpty(urlScheme)) {
			return new ResponseData(IdError.getResult(DOMAIN, IdError.IdErrorCode.ERR_INVALID_PARAMETER));
		}
		
		// if app is launched, then finish this method.
		if (AppUtil.launchApp(webView.getContext(), urlScheme) == true) {
			return new ResponseData(IdError.getSuccessResult(DOMAIN));
		}
		
		// Reached only when launchApp returned false, so a failed launch with no fallback URL
		// reports an invalid parameter.
		if (TextUtils.isEmpty(marketUrl)) {
			return new ResponseData(IdError.getResult(DOMAIN, IdError.IdErrorCode.ERR_INVALID_PARAMETER));
		}
		
		AppUtil.launchViewer(webView.getContext(), marketUrl);
		
		return new ResponseData(IdError.getSuccessResult(DOMAIN));
	}
}
