/*
 * Base class for page-to-native commands. Subclasses implement handleInternal, and the final
 * handle method wraps it. handle turns the result into a "javascript:" call to the page's
 * callback, then passes the final ResponseData to every listener in a static list shared by all
 * handlers. Any exception becomes an invalid-parameter result with no callback. The listener list
 * is guarded by synchronizing on itself.
 */
package com.ixlalix.web.protocol;

import android.net.Uri;
import android.webkit.WebView;

import com.ixlalix.IdError;
import com.ixlalix.IdLog;
import com.ixlalix.common.ResponseData;
import com.ixlalix.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link WebView} protocol handler.
 * 
 */
public abstract class WebAppProtocolHandler {
	
	/**
	 * Class name.
	 */
	private static final String TAG = "WebAppProtocolHandler";
	
	/**
	 * WebAppProtocol domain.
	 */
	protected static final String DOMAIN = "WebAppProtocol";
	
	/**
	 * Receives each ResponseData that handle returns, success or error, on the thread that called
	 * handle.
	 */
	public interface WebAppProtocolHandleListener {
		void onHandle(ResponseData responseData);
	}
	
	/**
	 * Static, so one registration observes every handler subclass and instance.
	 */
	private static final List<WebAppProtocolHandleListener> listenerList = new ArrayList<WebAppProtocolHandleListener>();
	
	/**
	 * Handler method.
	 * 
	 * @param webView The webView
	 * @param param The query param data
	 * @return The result with the javascript callback call, if a callback is given
	 */
	public final ResponseData handle(WebView webView, Uri param) {
		try {
			ResponseData responseData = handleInternal(webView, param);
			String callbackFunctionName = param.getQueryParameter("callback");
			String javaScriptCallback = null;
			
			// The callback must be a dotted identifier path such as "app.onDone". Otherwise no
			// script is built and the returned response is null. For example, result code 0 with
			// response "[true,false]" gives "javascript:app.onDone(0,[true,false])".
			if (callbackFunctionName != null
					&& callbackFunctionName.matches("[\\p{L}_$][\\p{L}\\p{N}_$]*(\\.[\\p{L}_$][\\p{L}\\p{N}_$]*)*")) {
				// builds "javascript:callback(code,response...)"
				StringBuilder builder = new StringBuilder();
				
				builder.append("javascript:");
				builder.append(callbackFunctionName);
				builder.append("(");
				// result code
				builder.append(responseData.getResult().getCode());
				
				Object response = responseData.getResponse();
				
				if (response != null) {
					// Each array element becomes its own quoted argument after StringUtil
					// encoding.
					if (response instanceof String[]) {
						for (String value : (String[]) response) {
							builder.append(",");
							builder.append("\"");
							builder.append(StringUtil.getDefaultEncodingString(value));
							builder.append("\"");
						}
					} else if (response instanceof String) {
						builder.append(",");
						builder.append(response);
					} else {
						builder.append(",");
						builder.append(response.toString());
					}
				}
				
				builder.append(")");
				
				javaScriptCallback = builder.toString();
				
			} else {
				IdLog.d(TAG, "callback function is not exist");
			}
			
			IdLog.d(TAG, "return javaScript: " + javaScriptCallback);
			
			// Keeps the handler's result but replaces its response with the script string, or with
			// null.
			return notifyHandled(new ResponseData(responseData.getResult(), javaScriptCallback));
			
		} catch (Exception e) {
			IdLog.e(TAG, e.toString(), e);
			// The error result carries no response, so the page's callback is never called on
			// failure.
			return notifyHandled(new ResponseData(IdError.getResult(DOMAIN, IdError.IdErrorCode.ERR_INVALID_PARAMETER)));
		}
	}
	
	/**
	 * Runs the listeners one after another on the caller's thread while holding the list lock,
	 * then returns the same object so handle can return it directly.
	 */
	private static ResponseData notifyHandled(ResponseData responseData) {
		synchronized (listenerList) {
			for (WebAppProtocolHandleListener listener : listenerList) {
				listener.onHandle(responseData);
			}
		}
		return responseData;
	}
	
	/**
	 * Detail handle logic.
	 * 
	 * @param webView The webView
	 * @param param The query param data
	 * @return The result and response of the handler
	 */
	protected abstract ResponseData handleInternal(WebView webView, Uri param);

	/**
	 * ArrayList semantics apply, so adding a listener twice registers it twice.
	 */
	public static void addWebAppProtocolHandleListener(
			WebAppProtocolHandleListener listener) {
		synchronized (listenerList) {
			listenerList.add(listener);
		}
	}
	
	/**
	 * Removes one matching occurrence by equals, and does nothing if the listener is absent.
	 */
	public static void removeWebAppProtocolHandleListener(
			WebAppProtocolHandleListener listener) {
		synchronized (listenerList) {
			listenerList.remove(listener);
		}
	}
}
