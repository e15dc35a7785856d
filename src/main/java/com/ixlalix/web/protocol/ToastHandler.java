/*
 * Posts a short toast with the "message" query parameter onto the UI thread and reports success at
 * once.
 */
package com.ixlalix.web.protocol;

import android.net.Uri;
import android.webkit.WebView;
import android.widget.Toast;

import com.ixlalix.IdError;
import com.ixlalix.common.ResponseData;
import com.ixlalix.common.UiThreadManager;

/**
 * Toast handler.
 * 
 */
public class ToastHandler extends WebAppProtocolHandler {

	@Override
	protected ResponseData handleInternal(final WebView webView, Uri param) {
		// Declared final so the anonymous Runnable can capture it.
		final String toastMessage = param.getQueryParameter("message");

		UiThreadManager.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(webView.getContext(), toastMessage, Toast.LENGTH_SHORT).show();
			}

		});

		// Returned before the Runnable runs, so success does not confirm that the toast was shown.
		return new ResponseData(IdError.getSuccessResult(DOMAIN));
	}

}
