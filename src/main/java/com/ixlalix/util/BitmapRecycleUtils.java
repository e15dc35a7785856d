/*
 * Recycles bitmaps and skips nulls; the list overload dereferences each weak reference and
 * recycles whatever bitmap is still reachable, so cleared references are passed over.
 */
package com.ixlalix.util;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.List;

public class BitmapRecycleUtils {
	private BitmapRecycleUtils(){}
	
	public static void recursiveRecycle(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		} else {
			bitmap.recycle();
		}
	}
	
	public static void recursiveRecycle(List<WeakReference<Bitmap>> bitmaps) {
		for(WeakReference<Bitmap> bitmap : bitmaps) {
			Bitmap b = bitmap.get();
			recursiveRecycle(b);
		}
	}
}
