/*
 * Copies the "text" query parameter to the device clipboard through DeviceUtil and always reports
 * success.
 */
package com.ixlalix.web.protocol;

import android.net.Uri;
import android.webkit.WebView;

import com.ixlalix.IdError;
import com.ixlalix.common.ResponseData;
import com.ixlalix.util.DeviceUtil;

/**
 * Copy text to device clipboard handler
 * 
 */
public class CopyTextToClipboardHandler extends WebAppProtocolHandler {

	@Override
	protected ResponseData handleInternal(WebView webView, Uri param) {
		final String text = param.getQueryParameter("text");
		// The same value is passed for both text arguments of setClipboardText.
		DeviceUtil.setClipboardText(webView.getContext(), text, text);

		return new ResponseData(IdError.getSuccessResult(DOMAIN));
	}

}
