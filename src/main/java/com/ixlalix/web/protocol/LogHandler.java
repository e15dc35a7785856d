/*
 * Writes the page's "message" query parameter to the debug log under its own tag and always
 * reports success.
 */
package com.ixlalix.web.protocol;

import android.net.Uri;
import android.webkit.WebView;

import com.ixlalix.IdError;
import com.ixlalix.IdLog;
import com.ixlalix.common.ResponseData;

/**
 * Logger handler for web app messages.
 * 
 */
public class LogHandler extends WebAppProtocolHandler {

	/**
	 * A tag separate from the handler's class name, so page messages can be filtered apart from
	 * native log lines.
	 */
	private static final String TAG = "WebAppLog";

	@Override
	protected ResponseData handleInternal(WebView webView, Uri param) {
		IdLog.d(TAG, param.getQueryParameter("message"));
		
		return new ResponseData(IdError.getSuccessResult(DOMAIN));
	}

}
