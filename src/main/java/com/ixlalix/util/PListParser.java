package com.ixlalix.util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Base64;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Stack;

/**
 * Builds a tree of HashMap, ArrayList, String, Integer, Float, Boolean, byte[] and Date from an
 * XML resource. root is the outermost dict or array. Errors are printed and end the parse, leaving
 * root partly built or null.
 */
public class PListParser {

	Stack<Object> stack = null; 
	public Object root = null;
	/**
	 * parse resets neither root nor this flag, so parsing again on the same instance keeps the
	 * first root.
	 */
	public Boolean isValidPList = false;

	/**
	 * Predefined tag names of the property list format.
	 */
	public class PListConstants {
		/**
		 * Root element <plist>
		 */
		public static final String TAG_PLIST = "plist";

		/**
		 * ...<array>...</array>...
		 */
		public static final String TAG_PLIST_ARRAY = "array";

		/**
		 * ...<dict>...</dict>...
		 */
		public static final String TAG_DICT = "dict";

		/**
		 * ...<key>...</key>...
		 */
		public static final String TAG_KEY = "key";

		/**
		 * ...<integer>...</integer>...
		 */
		public static final String TAG_INTEGER = "integer";

		/**
		 * ...<string>...</string>...
		 */
		public static final String TAG_STRING = "string";

		/**
		 * ...<true/>...
		 */
		public static final String TAG_BOOL_TRUE = "true";

		/**
		 * ...<false/>...
		 */
		public static final String TAG_BOOL_FALSE = "false";

		/**
		 * ...<data>...</data>... (Binary data in Base-64 encoding)
		 */
		public static final String TAG_DATA = "data";

		/**
		 * ...<date>...</date>...
		 */
		public static final String TAG_DATE = "date";

		/**
		 * ...<real>...</real>...
		 */
		public static final String TAG_REAL = "real";

	}
	
	public class PListInvalidException extends Exception {

		private static final long serialVersionUID = 1L;

		/**
		 * @param msg 
		 */
		public PListInvalidException(String msg){
			super(msg);
		}
	}
	
	/**
	 * Parses the given XML resource; the result is available in root.
	 * 
	 */
	public PListParser(Context mContext,String file ) { 
		parse(mContext,file);

	}  
	
	/**
	 * Root container is universal object since root can either be an array
	 * or dict (hash map here).
	 * 
	 * @param mContext
	 * @param file name of the XML resource
	 */
	public void parse(Context mContext,String file ) { 
		int resourceId = ResourceUtil
				.getResourceId(
						mContext,
						file,
						"xml");
		XmlResourceParser xmlParser = mContext.getResources().getXml(resourceId);
		
		boolean end = false;
		String currentKey = null;
		try {
			int eventType = xmlParser.getEventType();
			stack = new Stack<Object>(); 
			while (!end && eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name = xmlParser.getName();
					if (name.equalsIgnoreCase(PListConstants.TAG_PLIST)) {
						isValidPList = true;
					} else {
						// Any element that comes before <plist> ends the parse through
						// PListInvalidException.
						if(!isValidPList) throw new PListInvalidException("File not valid PList.");
						if (name.equalsIgnoreCase(PListConstants.TAG_DICT)) {
							HashMap<Object,Object> v = new HashMap<Object,Object>();
							// The container is added to its parent before it is pushed, so its own
							// children land inside it. At top level it is added to nothing.
							pushObjectToTopContainer(currentKey, v);
							stack.push(v); 
						} else if (name.equalsIgnoreCase(PListConstants.TAG_PLIST_ARRAY)) {
							ArrayList<Object> c = new ArrayList<Object>();
							pushObjectToTopContainer(currentKey, c);
							stack.push(c); 
						} else if (name.equalsIgnoreCase(PListConstants.TAG_KEY)) {
							// no need to push this, here just fetch next
							currentKey = xmlParser.nextText();
						} else if (name.equalsIgnoreCase(PListConstants.TAG_INTEGER)) {
							String value = xmlParser.nextText();
							// Text outside the int range throws NumberFormatException and ends the
							// parse. The text is trimmed, as for <real>.
							pushObjectToTopContainer(currentKey, new Integer(value.trim()));
						} else if (name.equalsIgnoreCase(PListConstants.TAG_STRING)) {
							String value = xmlParser.nextText();
							pushObjectToTopContainer(currentKey, value);
						} else if (name.equalsIgnoreCase(PListConstants.TAG_BOOL_FALSE)) { 
							pushObjectToTopContainer(currentKey, false);
						} else if (name.equalsIgnoreCase(PListConstants.TAG_BOOL_TRUE)) {
							pushObjectToTopContainer(currentKey, true);
						} else if (name.equalsIgnoreCase(PListConstants.TAG_DATA)) {
							String value = xmlParser.nextText();
							// The Base-64 text is decoded into its binary bytes.
							pushObjectToTopContainer(currentKey, Base64.decode(value,
									Base64.DEFAULT));
						} else if (name.equalsIgnoreCase(PListConstants.TAG_DATE)) {
							String value = xmlParser.nextText();
							// Date.parse rejects some strings with IllegalArgumentException, which
							// ends the parse.
							pushObjectToTopContainer(currentKey,
									new Date(Date.parse(value)));
						} else if (name.equalsIgnoreCase(PListConstants.TAG_REAL)) {
							String value = xmlParser.nextText();
							pushObjectToTopContainer(currentKey, new Float(
									Float.parseFloat(value.trim())));
						}  
						// The first container becomes root. If the first element is a scalar, the
						// stack is empty and peek throws, so root must be a dict or array.
						if(root == null) {
							root = stack.peek(); 
						}
					}  
					break;
				case XmlPullParser.END_TAG:
					name = xmlParser.getName(); 
					if (name.equalsIgnoreCase(PListConstants.TAG_DICT) || name.equalsIgnoreCase(PListConstants.TAG_PLIST_ARRAY)) {
						if(!stack.empty()) {
							stack.pop();
						}
					} else if (name.equalsIgnoreCase(PListConstants.TAG_PLIST)) {
						// Elements after </plist> are never read.
						end = true;
					}
					break;
				default:
					break;
				}
				eventType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			xmlParser.close();
		}

	}

	/**
	 * Insert into Array or Hashmap.
	 * 
	 * @param key
	 * @param value
	 */
	private void pushObjectToTopContainer(String key, Object value ) {
		// Matches the exact class, so only containers created here count. With an empty stack the
		// value is dropped. In a dict, a repeated key replaces the earlier value, and a value that
		// comes before any key is stored under null.
		if(!stack.empty()) {
			Object top = stack.peek();
			if(top != null) {
				if(top.getClass() == ArrayList.class) {
					((ArrayList<Object>) top).add(value);
				} else if (top.getClass() == HashMap.class){
					((HashMap<Object,Object>) top).put(key, value);
				}
			}

		}
	}
}
