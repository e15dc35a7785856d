/*
 * Holds a single version string constant for the realtime transit feed.
 */
package com.google.transit.realtime;

public class GtfsRealtimeConstants {
  public static final String VERSION = "1.0";
}
