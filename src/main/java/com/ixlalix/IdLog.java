/*
 * Wraps the Android logger with a process-wide level threshold and a list of listeners. Each
 * v/d/i/w/e call writes to the system log only when its level is at or above the threshold, but
 * always forwards the message to registered listeners on a freshly started thread, whatever the
 * threshold. The listener list is shared static state guarded by synchronizing on the list itself.
 */
package com.ixlalix;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class IdLog
{
	public final static int VERBOSE = Log.VERBOSE;
	public final static int DEBUG = Log.DEBUG;
	public final static int INFO = Log.INFO;
	public final static int WARN = Log.WARN;
	public final static int ERROR = Log.ERROR;
	public final static int ASSERT = Log.ASSERT;

	/**
	 * Defaults to ERROR, so until setLoggingLevel is called only e() messages reach the system
	 * log.
	 */
	private static int loggingLevel = Log.ERROR;
	private static List<WmLoggingEventListener> loggingEventListenerList = new ArrayList<WmLoggingEventListener>();

	/**
	 * The constructor.
	 */
	private IdLog() {}

	public static void setLoggingLevel( int level ) {
		// Accepts only the Android priorities from VERBOSE to ASSERT; a value such as 0 or 8
		// throws.
		if ( level < VERBOSE || level > ASSERT ) {
			throw new IllegalArgumentException( "Level: " + level );
		}
		
		loggingLevel = level;
	}
	
	public static int getLoggingLevel() {
		return loggingLevel;
	}
	
	private static boolean isLoggable(int logLevel) {
		// Higher priorities pass: with the threshold at WARN, w and e are written while v, d and i
		// are dropped.
		return ( logLevel >= loggingLevel );
	}

	public static void v(String tag, String msg) {
		if ( isLoggable( VERBOSE ) ) {
			Log.v( tag, msg );
		}
		notifyLoggingEvent( Log.VERBOSE, tag, msg, null );
	}

	public static void v(String tag, String msg, Throwable tr) {
		if ( isLoggable( VERBOSE ) ) {
			Log.v( tag, msg, tr );
		}
		notifyLoggingEvent( Log.VERBOSE, tag, msg, tr );
	}

	public static void d(String tag, String msg) {
		if ( isLoggable( DEBUG ) ) {
			Log.d( tag, msg );
		}
		notifyLoggingEvent( Log.DEBUG, tag, msg, null );
	}

	public static void d(String tag, String msg, Throwable tr) {
		if ( isLoggable( DEBUG ) ) {
			Log.d( tag, msg, tr );
		}
		notifyLoggingEvent( Log.DEBUG, tag, msg, tr );
	}

	public static void i(String tag, String msg) {
		if ( isLoggable( INFO ) ) {
			Log.i( tag, msg );
		}
		notifyLoggingEvent( Log.INFO, tag, msg, null );
	}

	public static void i(String tag, String msg, Throwable tr) {
		if ( isLoggable( INFO ) ) {
			Log.i( tag, msg, tr );
		}
		notifyLoggingEvent( Log.INFO, tag, msg, tr );
	}

	public static void w(String tag, String msg) {
		if ( isLoggable( WARN ) ) {
			Log.w( tag, msg );
		}
		notifyLoggingEvent( Log.WARN, tag, msg, null );
	}

	public static void w(String tag, String msg, Throwable tr) {
		if ( isLoggable( WARN ) ) {
			Log.w( tag, msg, tr );
		}
		notifyLoggingEvent( Log.WARN, tag, msg, tr );
	}

	public static void e(String tag, String msg) {
		if ( isLoggable( ERROR ) ) {
			Log.e( tag, msg );
		}
		notifyLoggingEvent( Log.ERROR, tag, msg, null );
	}

	public static void e(String tag, String msg, Throwable tr) {
		if ( isLoggable( ERROR ) ) {
			Log.e( tag, msg, tr );
		}
		notifyLoggingEvent( Log.ERROR, tag, msg, tr );
	}

	private static void notifyLoggingEvent( final int logLevel, final String tag, final String msg, final Throwable tr ) {
		// Delivery runs on a new thread per message so the caller never waits on listeners; as a
		// result, two messages may reach listeners in either order.
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				// Holding the lock for the whole loop keeps add and remove from changing the list
				// mid-iteration; listeners run on this worker thread, not on the caller's.
				synchronized ( loggingEventListenerList )
				{
					for (WmLoggingEventListener listener : loggingEventListenerList )
					{
						listener.onLog( logLevel, tag, msg, tr);
					}
				}
			}
		};

		t.start();
	}

	public static void addLoggingEventListener(WmLoggingEventListener _listener )
	{
		synchronized ( loggingEventListenerList )
		{
			loggingEventListenerList.add( _listener );
		}
	}

	public static void removeLoggingEventListener(WmLoggingEventListener _listener )
	{
		synchronized ( loggingEventListenerList )
		{
			loggingEventListenerList.remove( _listener );
		}
	}

	public interface WmLoggingEventListener {
		void onLog(int logLevel, String tag, String msg, Throwable tr);
	}
}
