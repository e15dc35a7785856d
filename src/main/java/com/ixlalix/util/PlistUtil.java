/*
 * Reads an XML resource laid out like a property list and turns it into a list of maps, one per
 * dict element, each pairing a key with the string that follows it. Two flags track whether a key
 * tag and then a string tag have been opened, and the last key text is held until its string text
 * arrives. Each closing dict moves the current map into the result. Parse errors are logged, and
 * the entries gathered so far are returned.
 */
package com.ixlalix.util;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.ixlalix.IdLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parse products from Plist.
 */
public final class PlistUtil {

    private static String TAG = PlistUtil.class.getSimpleName();

    /**
     * Holds only static helpers, so no instances are made.
     */
    private PlistUtil() {
    }

    /**
     * Create a List containing the products. Wherein the products are stored in <HashMap>
     */
    public static List<HashMap<String, String>> getProductsPlistValues(Context context, final String assetName) {
        final String XML_PARSE_KEY = "key";
        final String XML_PARSE_STRING = "string";
        final String XML_PARSE_DICT = "dict";
        boolean key = false;
        boolean string = false;
        XmlResourceParser xmlResourceParser = null;
        // Looks the asset name up as a resource of type xml in the app's own package, so the name
        // must match a file among the xml resources.
        int resourceId = ResourceUtil.getResourceId(context, assetName, "xml");
        xmlResourceParser = context.getResources().getXml(resourceId);
        // Map being filled for the dict currently open; it is replaced after each closing dict.
        HashMap<String, String> productAttributes = new HashMap<String, String>();
        List<HashMap<String, String>> productList = new ArrayList<HashMap<String, String>>();
        String mkey = null;
        try {
            int eventType = xmlResourceParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Opening a key clears the string flag so the next text is read as a key
                        // name.
                        if (xmlResourceParser.getName().equals(XML_PARSE_KEY)) {
                            key = true;
                            string = false;
                        }
                        if (xmlResourceParser.getName().equals(XML_PARSE_STRING)) {
                            string = true;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (xmlResourceParser.getName().equals(XML_PARSE_DICT)) {
                            System.out.println("end tag");
                            // Every closing dict, an enclosing one included, appends the current
                            // map, even when it is empty; for a dict holding key name and string
                            // Gold, the list gains one map name=Gold.
                            productList.add(productAttributes);
                            System.out.println(productList.size() + "size");
                            productAttributes = new HashMap<String, String>();
                        }
                        break;
                    case XmlPullParser.TEXT:
                        if (key && !string) {
                            mkey = xmlResourceParser.getText();
                        }
                        // Only text inside string tags is stored as a value; both flags are then
                        // cleared so the next pair starts from a key.
                        if (string && key) {
                            productAttributes.put(mkey, xmlResourceParser.getText());
                            key = false;
                            string = false;
                        }
                        break;
                    default:
                        break;
                }
                eventType = xmlResourceParser.next();
            }
        } catch (XmlPullParserException e) {
            IdLog.d(TAG, "getProductsPlistValues XmlPullParserException :  " + e.getMessage());
        } catch (IOException e) {
            IdLog.d(TAG, "getProductsPlistValues IOException :  " + e.getMessage());
        } finally {
            // Runs on both success and failure so the parser is always released.
            xmlResourceParser.close();
        }
        return productList;
    }
}
