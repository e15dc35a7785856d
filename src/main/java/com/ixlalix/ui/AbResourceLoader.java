/*
 * Base for loaders whose subclass supplies the ClassLoader used to open named resources as
 * streams. The final getters ignore it and return fixed values: opaque white (0xFFFFFFFF) for the
 * color, and null for the drawable and the string.
 */
package com.ixlalix.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

public abstract class AbResourceLoader {

    private final Context context;

    protected AbResourceLoader(final Context context) {
        this.context = context;
    }

    private final InputStream getResourceAsStream(String name) {
        return getClassLoader().getResourceAsStream(name);
    }

    protected abstract ClassLoader getClassLoader();

    public final int getColor() {
        return 0xFFFFFFFF;
    }

    public final Drawable getDrawable() {
        return null;
    }

    public final String getString() {
        return null;
    }
}
