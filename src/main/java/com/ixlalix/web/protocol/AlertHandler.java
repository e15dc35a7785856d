/*
 * Shows a native alert dialog described by the query parameters, blocks the calling thread until
 * the user answers, and returns the chosen button index as the response string. The button count
 * decides the dialog's shape. A per-call MutexLock is shared with every click listener through a
 * final local. Each listener stores the index on the lock and then unlocks it, and the handler
 * waits on the lock after handing the builder to DialogManager.
 */
package com.ixlalix.web.protocol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;

import com.ixlalix.IdError;
import com.ixlalix.IdLog;
import com.ixlalix.common.ResponseData;
import com.ixlalix.ui.DialogManager;
import com.ixlalix.util.MutexLock;

/**
 * Alert handler
 * 
 */
public class AlertHandler extends WebAppProtocolHandler {

	/**
	 * Class name.
	 */
	private static final String TAG = "AlertHandler";

	@Override
	protected ResponseData handleInternal(final WebView webView, Uri param) {
		String message = param.getQueryParameter("message");
		// A missing or non-numeric count makes parseInt throw, and the base handle method turns
		// that into an invalid-parameter result.
		int numOfButtons = Integer.parseInt(param.getQueryParameter("numOfButtons"));

		IdLog.d( TAG, "message: " + message );
		IdLog.d( TAG, "numOfButtons: " + numOfButtons );

		String[] buttonNames = new String[numOfButtons];

		// Query names are 1-based ("button1", "button2", ...) while the array is 0-based, so
		// buttonN is stored at index N-1.
		for( int i = 1 ; i <= numOfButtons ; i++ ){
			buttonNames[ i-1 ] = param.getQueryParameter("button" + i);
			IdLog.d( TAG, "buttonName: " + buttonNames[ i-1 ] );
		}

		AlertDialog.Builder builder = new AlertDialog.Builder( webView.getContext() );
		final MutexLock lock = MutexLock.createLock();

		// With one button, its positive button reports index "0".
		if( numOfButtons == 1 ){
			builder.setMessage(message);
			builder.setPositiveButton( buttonNames[0], new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					IdLog.d( TAG, "onClick: " + which );
					lock.setData("SELECTED_BUTTON_INDEX", "0");
					lock.unlock();
					dialog.dismiss();
				}
			} );

		}else if( numOfButtons == 2 ){
			builder.setMessage(message);
			// With two buttons, the first name goes on the positive button reporting "0" and the
			// second on the negative button reporting "1".
			builder.setPositiveButton( buttonNames[0], new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					IdLog.d( TAG, "onClick: " + which );
					lock.setData("SELECTED_BUTTON_INDEX", "0");
					lock.unlock();
					dialog.dismiss();
				}
			} );
			builder.setNegativeButton( buttonNames[1], new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					IdLog.d( TAG, "onClick: " + which );
					lock.setData("SELECTED_BUTTON_INDEX", "1");
					lock.unlock();
					dialog.dismiss();
				}
			} );

		}else if( numOfButtons >= 3 ){
			// With three or more, the message becomes the title and the names form a single-choice
			// list with nothing preselected (-1); tapping the third entry reports "2".
			builder.setTitle( message );
			builder.setSingleChoiceItems(buttonNames, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					IdLog.d( TAG, "onClick: " + which );
					lock.setData("SELECTED_BUTTON_INDEX", Integer.toString(which));
					lock.unlock();
					dialog.dismiss();
				}
			  });
		}else{
			// Reached only with a count of zero, since a negative count already failed at the
			// array allocation; cancelling releases the lock without storing an index.
			builder.setMessage(message);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					IdLog.d( TAG, "onCancel" );
					lock.unlock();
				}
			});
		}

		// Only the zero-button dialog can be cancelled, because in the other cases only a button
		// or list click releases the lock.
		builder.setCancelable( numOfButtons < 1 );

		DialogManager.showAlertDialog( builder );

		// Waits here until a listener unlocks; each listener stores the index before unlocking, so
		// the read below sees it.
		lock.lock();

		String pressedButtonIndex = (String)lock.getData("SELECTED_BUTTON_INDEX");
		return new ResponseData( IdError.getSuccessResult( DOMAIN ), pressedButtonIndex );
	}
}
