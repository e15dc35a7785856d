/*
 * Looks up app resources by name instead of by generated id and loads them, so names held as
 * strings can select strings, layouts, colors, drawables and xml files at runtime. Each loader
 * first turns the name into an id through getResourceId, where 0 means no match. It then returns a
 * fallback instead of throwing: an empty string, null, or white. Load failures from the resource
 * system are logged with the exception before the fallback is returned.
 */
package com.ixlalix.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlalix.IdLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * Get resource Id from string.
 */
public final class ResourceUtil {

    /**
     * Log tag used with every logged failure.
     */
    private static final String TAG = "ResourceUtil";

    public static String getString(Context context, int id) {
        // An id of 0 comes from a failed name lookup, so it yields an empty string without
        // querying resources.
        if (id == 0) {
            return "";
        }
        String name = "";
        try {
            name = context.getString(id);
        } catch (Resources.NotFoundException e) {
            IdLog.e(TAG, e.toString(), e);
            // Marks a string whose id resolved but could not be loaded, which keeps it apart from
            // the empty result of an unknown name.
            name = "Not Defined String";
        }
        return name;
    }

    public static String getString(Context context, String name) {
        int id = getResourceId(context, name, "string");
        return getString(context, id);
    }

    /**
     * Fills the string's format placeholders from args, so a resource Hello %1$s with the argument
     * Ann gives Hello Ann.
     */
    public static String getString(Context context, String name, Object... args) {
        int id = getResourceId(context, name, "string");
        if (id == 0) {
            return "";
        }
        String string = "";
        try {
            string = context.getString(id, args);
        } catch (Resources.NotFoundException e) {
            IdLog.e(TAG, e.toString(), e);
            string = "Not Defined String";
        }
        return string;
    }

    public static int getDrawableId(Context context, String name) {
        return getResourceId(context, name, "drawable");
    }

    public static View getLayout(Context context, String name) {
        int id = getResourceId(context, name, "layout");
        if (id == 0) {
            return null;
        }
        View view = null;
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            // A null root means the view gets no layout parameters from a parent and is not
            // attached anywhere.
            view = inflater.inflate(id, null);
        } catch (InflateException e) {
            IdLog.e(TAG, e.toString(), e);
        }
        return view;
    }

    public static View getLayout(Context context, String name, ViewGroup root, boolean attachToRoot) {
        int id = getResourceId(context, name, "layout");
        if (id == 0) {
            return null;
        }
        View view = null;
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            // With attachToRoot true and a non-null root, the inflater adds the view to root and
            // returns root instead of the new view.
            view = inflater.inflate(id, root, attachToRoot);
        } catch (InflateException e) {
            IdLog.e(TAG, e.toString(), e);
        }
        return view;
    }

    public static int getColor(Context context, String name) {
        int id = getResourceId(context, name, "color");
        if (id == 0) {
            // White is the fallback for an unknown name as well as for a failed load.
            return Color.WHITE;
        }
        int color = Color.WHITE;
        try {
            color = context.getResources().getColor(id);
        } catch (Resources.NotFoundException e) {
            IdLog.e(TAG, e.toString(), e);
        }
        return color;
    }

    public static Drawable getDrawable(Context context, String name) {
        int id = getResourceId(context, name, "drawable");
        if (id == 0) {
            return null;
        }
        Drawable drawable = null;
        try {
            drawable = context.getResources().getDrawable(id);
        } catch (Resources.NotFoundException e) {
            IdLog.e(TAG, e.toString(), e);
        }
        return drawable;
    }

    /**
     * The caller owns the returned parser and closes it after reading.
     */
    public static XmlResourceParser getXml(Context context, String name) {
        int id = getResourceId(context, name, "xml");
        if (id == 0) {
            return null;
        }
        XmlResourceParser xml = null;
        try {
            xml = context.getResources().getXml(id);
        } catch (Resources.NotFoundException e) {
            IdLog.e(TAG, e.toString(), e);
        }
        return xml;
    }

    public static InputStream openAsset(Context context, String fileName) {

        // A null context gives null rather than an exception; a missing asset file is logged and
        // also gives null.
        if (context == null) {
            return null;
        }

        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
        } catch (IOException e) {
            IdLog.e(TAG, e.toString(), e);
        }
        return in;
    }

    /**
     * Returns 0 for a null context, an empty name or an empty type. Otherwise it returns whatever
     * getIdentifier gives, which is also 0 when no resource has that name and type in this
     * package.
     */
    public static int getResourceId(Context context, String name, String resourceDir) {

        if (context == null || TextUtils.isEmpty(name) || TextUtils.isEmpty(resourceDir)) {
            return 0;
        }
        return context.getResources().getIdentifier(name, resourceDir, context.getPackageName());
    }
}
