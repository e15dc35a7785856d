/*
 * Groups shared constants: an OS code, string labels for domains and market codes, and an enum of
 * server zones that maps lowercase labels to constants and back.
 */
package com.ixlalix;

public final class IdCommonTypes {
	public static final int OS_CODE = 20;

	public static class WmDomain {
		private static final String GOOGLE = "google";
		private static final String LINE = "line";

		public static final String WEME = "weme";
		public static final String BAND = "band";
		public static final String KAKAO = "kakao";
		public static final String WEME_JP = "wemejp";
		public static final String WEME_US = "wemeus";
	}

	public static class WmMarketCode {
		private static final String APPSTORE = "appstore";

		public static final String GOOGLE_PLAY = "google";
		public static String TSTORE = "tstore";

	}

	public enum WmServerZone {
		WM_SERVER_ZONE_KR_BETA( "kr_beta" ),
		WM_SERVER_ZONE_KR_REAL( "kr_real" ),
		WM_SERVER_ZONE_JP_BETA( "jp_beta" ),
		WM_SERVER_ZONE_JP_REAL( "jp_real" ),
		WM_SERVER_ZONE_US_BETA( "us_beta" ),
		WM_SERVER_ZONE_US_REAL( "us_real" ),
		WM_SERVER_ZONE_CUS_BETA( "cus_beta" ),
		WM_SERVER_ZONE_CUS_REAL( "cus_real" ),
		WM_SERVER_ZONE_CJP_BETA( "cjp_beta" ),
		WM_SERVER_ZONE_CJP_REAL( "cjp_real" );

		/**
		 * 내부 상태값
		 */
		private final String name;

		/**
		 * @param _name : 내부 상태값
		 */
		private WmServerZone(String _name)
		{
			this.name = _name;
		}

		/**
		 * Returns the lowercase label such as "kr_beta", not the constant identifier that name()
		 * gives.
		 */
		public String getName()
		{
			return this.name;
		}

		/**
		 * Scans every zone and returns the first whose label matches ignoring case, e.g. "KR_REAL"
		 * gives WM_SERVER_ZONE_KR_REAL; an unknown or null input matches none and yields null, so
		 * callers must check.
		 */
		public static WmServerZone getServerZone( String _name )
		{
			WmServerZone state[] = WmServerZone.values();

			for ( WmServerZone dp : state ) {
				if ( dp.getName().equalsIgnoreCase( _name ) ) {
					return dp;
				}
			}

			return null;
		}

	}

}
