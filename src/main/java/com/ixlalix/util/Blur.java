/*
 * Blurs a copy of a bitmap and returns it, leaving the input untouched. Above Jelly Bean, the
 * RenderScript blur intrinsic does the work. Older platforms run a two-pass stack blur in Java:
 * each row is blurred into separate red, green and blue arrays, then each column of those arrays
 * is blurred back into the pixel buffer. Neighbours are weighted in a triangle, so the centre
 * counts radius+1 times and the outermost pixel once.
 */
package com.ixlalix.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Allocation.MipmapControl;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

public class Blur {
	private static final String TAG = "Blur";

	@SuppressLint("NewApi")
	public static Bitmap fastblur(Context context, Bitmap sentBitmap, float radius) {

		// Above JELLY_BEAN means API 17 or later, where ScriptIntrinsicBlur exists; the intrinsic
		// accepts radii above 0 up to 25 and throws otherwise.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {

			Bitmap bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);

			final RenderScript rs = RenderScript.create(context);
			// Input wraps the original bitmap and output takes its type; the result lands in the
			// mutable copy, and all RenderScript objects are destroyed before returning.
			final Allocation input = Allocation.createFromBitmap(rs, sentBitmap, MipmapControl.MIPMAP_NONE,
					Allocation.USAGE_SCRIPT);
			final Allocation output = Allocation.createTyped(rs, input.getType());
			final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
			script.setRadius(radius /* e.g. 3.f */);
			script.setInput(input);
			script.forEach(output);
			output.copyTo(bitmap);
			script.destroy();
			input.destroy();
			output.destroy();
			rs.destroy();

			return bitmap;
		}

		// Stack blur fallback for platforms without ScriptIntrinsicBlur
		int redSum;
		int greenSum;
		int blueSum;
		Bitmap bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);

		int radius10 = (int) radius;

		// Only this fallback path rejects radii below 1 by returning null; fractional radii are
		// truncated, so 2.7 blurs like 2.
		if (radius < 1) {
			return (null);
		}

		int width = bitmap.getWidth();

		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];

		Log.e("pix", width + " " + height + " " + pixels.length);

		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		int wm = width - 1;
		int hm = height - 1;
		int widthSpan = width * height;

		int div = radius10 + radius10 + 1;

		int[] r = new int[widthSpan];
		int[] g = new int[widthSpan];
		int[] b = new int[widthSpan];
		int tmp;
		int[] vMin = new int[Math.max(width, height)];

		// divSum is the total of the triangular weights, (radius+1) squared; for radius 2, div is
		// 5, weights 1,2,3,2,1 sum to 9, and dv turns any weighted sum up to 255*9 into its
		// average by lookup.
		int divSum = (div + 1) >> 1;
		divSum *= divSum;
		int[] dv = new int[256 * divSum];
		for (tmp = 0; tmp < 256 * divSum; tmp++) {
			dv[tmp] = (tmp / divSum);
		}

		// Circular buffer of the div pixels under the window, with stackPointer marking the centre
		// slot.
		int[][] stack = new int[div][3];
		int stackPointer;
		int stackStart;
		int[] sir;
		int rbs;
		int r1 = radius10 + 1;
		int yi = 0;
		int yw = 0;

		// Horizontal pass: blur each row into r, g, b
		for (int y = 0; y < height; y++) {
			redSum = greenSum = blueSum = 0;
			
			int rInSum = 0; int gInSum = 0; int bInSum = 0;
			int rOutSum = 0; int gOutSum = 0; int bOutSum = 0;
			// Prime the window at the row start: indices before 0 repeat the first pixel, outSum
			// gathers the left half and centre, inSum the right half.
			for(int i = -radius10; i<=radius10; i++) {
				int p = pixels[yi + Math.min(wm, Math.max(i, 0))];
				int[] stackElement = stack[i+radius10];
				stackElement[0] = (p & 0xff0000) >> 16;
				stackElement[1] = (p & 0x00ff00) >> 8;
				stackElement[2] =  p & 0x0000ff;
				
				int rbs1 = r1 - Math.abs(i);
				redSum += stackElement[0] * rbs1;
				greenSum += stackElement[1] * rbs1;
				blueSum += stackElement[2] * rbs1;
				
				if(i > 0) {
					rInSum += stackElement[0];
					gInSum += stackElement[1];
					bInSum += stackElement[2];
				} else {
					rOutSum += stackElement[0];
					gOutSum += stackElement[1];
					bOutSum += stackElement[2];
				}
			}
			stackPointer = radius10;

			// Each step drops the left half from the sum, evicts the oldest slot, refills it with
			// the pixel radius+1 to the right, adds the right half, then moves the new centre from
			// inSum to outSum.
			for (int x = 0; x < width; x++) {

				r[yi] = dv[redSum];
				g[yi] = dv[greenSum];
				b[yi] = dv[blueSum];
				
				redSum -= rOutSum;
				greenSum -= gOutSum;
				blueSum -= bOutSum;
				
				stackStart = stackPointer - radius10 + div;
				sir = stack[stackStart % div];
				
				rOutSum -= sir[0];
				gOutSum -= sir[1];
				bOutSum -= sir[2];

				// Incoming column indices, clamped to the last column, are identical for every
				// row, so the first row computes them once.
				if (y == 0) {
					vMin[x] = Math.min(x + r1, wm);
				}
				int p = pixels[yw + vMin[x]];

				sir[0] = (p & 0xff0000) >> 16;
				sir[1] = (p & 0x00ff00) >> 8;
				sir[2] = (p & 0x0000ff);

				rInSum += sir[0];
				gInSum += sir[1];
				bInSum += sir[2];

				redSum += rInSum;
				greenSum += gInSum;
				blueSum += bInSum;
				

				stackPointer = (stackPointer + 1) % div;
				sir = stack[(stackPointer) % div];

				rOutSum += sir[0];
				gOutSum += sir[1];
				bOutSum += sir[2];
				
				rInSum -= sir[0];
				gInSum -= sir[1];
				bInSum -= sir[2];

				yi++;
			}
			yw += width;
		}

		// Vertical pass: blur each column and write back into pixels
		for (int x = 0; x < width; x++) {
			redSum = greenSum = blueSum = 0;
			int rInSum = 0; int gInSum = 0; int bInSum = 0;
			int rOutSum = 0; int gOutSum = 0; int bOutSum = 0;
			// tmp walks row offsets starting radius rows above; Math.max clamps to the top row,
			// and the i < hm test holds it at the bottom row for short images.
			tmp = -radius10 * width;
			for (int i = -radius10; i <= radius10; i++) {
				yi = Math.max(0, tmp) + x;

				sir = stack[(int) (i + radius)];

				sir[0] = r[yi];
				sir[1] = g[yi];
				sir[2] = b[yi];

				rbs = r1 - Math.abs(i);

				redSum += r[yi] * rbs;
				greenSum += g[yi] * rbs;
				blueSum += b[yi] * rbs;

				if (i > 0) {
					rInSum += sir[0];
					gInSum += sir[1];
					bInSum += sir[2];
				} else {
					rOutSum += sir[0];
					gOutSum += sir[1];
					bOutSum += sir[2];
				}

				if (i < hm) {
					tmp += width;
				}
			}

			yi = x;
			stackPointer = radius10;
			for (int y = 0; y < height; y++) {
				// Preserve alpha channel: ( 0xff000000 & pix[yi] )
				pixels[yi] = (0xff000000 & pixels[yi]) | (dv[redSum] << 16) | (dv[greenSum] << 8) | dv[blueSum];

				redSum -= rOutSum;
				greenSum -= gOutSum;
				blueSum -= bOutSum;

				stackStart = stackPointer - radius10 + div;
				sir = stack[stackStart % div];

				rOutSum -= sir[0];
				gOutSum -= sir[1];
				bOutSum -= sir[2];

				if (x == 0) {
					// Here vMin holds row offsets already multiplied by width, reusing the array
					// sized to the larger dimension.
					vMin[y] = Math.min(y + r1, hm) * width;
				}

				int p = x + vMin[y];

				sir[0] = r[p];
				sir[1] = g[p];
				sir[2] = b[p];

				rInSum += sir[0];
				gInSum += sir[1];
				bInSum += sir[2];

				redSum += rInSum;
				greenSum += gInSum;
				blueSum += bInSum;

				stackPointer = (stackPointer + 1) % div;
				sir = stack[stackPointer];

				rOutSum += sir[0];
				gOutSum += sir[1];
				bOutSum += sir[2];

				rInSum -= sir[0];
				gInSum -= sir[1];
				bInSum -= sir[2];

				yi += width;
			}
		}

		Log.e("pix", width + " " + height + " " + pixels.length);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

		return (bitmap);
	}

}
