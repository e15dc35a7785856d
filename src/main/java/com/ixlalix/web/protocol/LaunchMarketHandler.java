/*
 * Opens the "marketUrl" query parameter through AppUtil.launchViewer, rejecting an empty or
 * missing value with an invalid-parameter result.
 */
package com.ixlalix.web.protocol;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.ixlalix.IdError;
import com.ixlalix.common.ResponseData;
import com.ixlalix.util.AppUtil;

/**
 * Market launch handler.
 * 
 */
public class LaunchMarketHandler extends WebAppProtocolHandler {

	@Override
	protected ResponseData handleInternal(WebView webView, Uri param) {
		String marketUrl = param.getQueryParameter("marketUrl");
		String requesterUri = param.getQueryParameter("requesterUri");
		
		if (TextUtils.isEmpty(marketUrl)) {
			return new ResponseData(IdError.getResult(DOMAIN, IdError.IdErrorCode.ERR_INVALID_PARAMETER));
		}
		
		// Success is reported once launchViewer returns, without checking its outcome.
		AppUtil.launchViewer(webView.getContext(), marketUrl);
		
		return new ResponseData(IdError.getSuccessResult(DOMAIN));
	}
}
