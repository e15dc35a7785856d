/*
 * Passes the "url" query parameter straight to AppUtil.launchViewer and always reports success.
 */
package com.ixlalix.web.protocol;

import android.net.Uri;
import android.webkit.WebView;

import com.ixlalix.IdError;
import com.ixlalix.common.ResponseData;
import com.ixlalix.util.AppUtil;

/**
 * Open browser with url
 * 
 */
public class OpenBrowserHandler extends WebAppProtocolHandler {


	@Override
	protected ResponseData handleInternal(WebView webView, Uri param) {
		// No emptiness check is made here, unlike in the market handler.
		String urlString = param.getQueryParameter("url");
		
		AppUtil.launchViewer(webView.getContext(), urlString);

		return new ResponseData( IdError.getSuccessResult(DOMAIN) );
	}

}
