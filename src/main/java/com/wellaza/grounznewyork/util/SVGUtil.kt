/*
 * Renders SVG images from raw resources, assets or an input stream into bitmaps with AndroidSVG,
 * and wraps them as drawables for view states. Every path ends in a getBitmapFromSVG overload. It
 * parses the SVG, draws it onto a new bitmap of the requested width and height, and can recolour
 * it through the CSS rule built by renderOptions. The asset and raw-resource versions return null
 * when parsing fails. The selector builders call those overloads once per entry, so each state
 * gets its own freshly rendered bitmap. Each selector's entry order decides which drawable a given
 * view state picks. The size overloads pass size as both width and height.
 */
package com.wellaza.grounznewyork.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.TransitionDrawable

import com.caverock.androidsvg.RenderOptions
import com.caverock.androidsvg.SVG
import com.caverock.androidsvg.SVGParseException
import com.caverock.androidsvg.SVGStyle

import java.io.IOException
import java.io.InputStream

object SVGUtil {
    private val TAG = SVGUtil::class.java.simpleName

    fun setSelectorForClick(context: Context, rawId: Int, rawPressId: Int, size: Int): StateListDrawable {
        return setSelectorForClick(context, rawId, rawPressId, size, size)
    }

    /**
     * StateListDrawable uses the first entry whose states all match, so selected and pressed must
     * come before the empty set, which matches any state and has to stay last. Both active states
     * show the rawPressId image. Every other state shows a transition drawable that rests on the
     * rawId image. Four bitmaps are rendered per call.
     */
    fun setSelectorForClick(context: Context, rawId: Int, rawPressId: Int, width: Int, height: Int): StateListDrawable {
        val selector = StateListDrawable()

        // 체크케이스 및 누름 케이스
        selector.addState(intArrayOf(android.R.attr.state_selected), getDrawableFromSVG(context, rawPressId, width, height))
        selector.addState(intArrayOf(android.R.attr.state_pressed), getDrawableFromSVG(context, rawPressId, width, height))

        // 기본값
        selector.addState(intArrayOf(), getTransitionDrawable(context, rawId, rawPressId, width, height))

        return selector
    }

    fun setSelectorForClick(context: Context, rawId: Int, releaseStyle: SVGStyle, pressedStyle: SVGStyle, size: Int): StateListDrawable {
        return setSelectorForClick(context, rawId, releaseStyle, pressedStyle, size, size)
    }

    /**
     * One SVG serves every state, told apart only by style: checked, selected and pressed all get
     * pressedStyle. A null style renders the SVG's own colours.
     */
    fun setSelectorForClick(context: Context, rawId: Int, releaseStyle: SVGStyle?, pressedStyle: SVGStyle?, width: Int, height: Int): StateListDrawable {
        val selector = StateListDrawable()

        // 체크케이스 및 누름 케이스
        selector.addState(intArrayOf(android.R.attr.state_checked), getDrawableFromSVG(context, rawId, width, height, pressedStyle))
        selector.addState(intArrayOf(android.R.attr.state_selected), getDrawableFromSVG(context, rawId, width, height, pressedStyle))
        selector.addState(intArrayOf(android.R.attr.state_pressed), getDrawableFromSVG(context, rawId, width, height, pressedStyle))

        // 기본값
        selector.addState(intArrayOf(), getTransitionDrawable(context, rawId, releaseStyle, pressedStyle, width, height))

        // Gives the selector bounds of the rendered size and turns dithering on for it.
        selector.setBounds(0, 0, width, height)
        selector.setDither(true)

        return selector
    }


    fun setSelectorForClick(context: Context, rawId: Int, disableStyle: SVGStyle?, releaseStyle: SVGStyle?, pressedStyle: SVGStyle?, size: Int): StateListDrawable {
        return setSelectorForClick(context, rawId, disableStyle, releaseStyle, pressedStyle, size, size)
    }

    /**
     * A negative attribute means that state must be absent. An enabled, unpressed view matches the
     * first entry. An enabled, pressed view fails the first entry on its -state_pressed and
     * matches the second. A disabled, unpressed view lacks state_enabled and reaches the third. A
     * disabled but pressed view matches the pressed entry first, so it shows pressedStyle.
     */
    fun setSelectorForClick(context: Context, rawId: Int, disableStyle: SVGStyle?, releaseStyle: SVGStyle?, pressedStyle: SVGStyle?, width: Int, height: Int): StateListDrawable {
        val selector = StateListDrawable()
        // 기본값
        selector.addState(intArrayOf(android.R.attr.state_enabled, -android.R.attr.state_pressed), getTransitionDrawable(context, rawId, releaseStyle, pressedStyle, width, height))

        // 누름 케이스 및 비활성 케이스
        selector.addState(intArrayOf(android.R.attr.state_pressed), getDrawableFromSVG(context, rawId, width, height, pressedStyle))
        selector.addState(intArrayOf(-android.R.attr.state_enabled), getDrawableFromSVG(context, rawId, width, height, disableStyle))

        selector.setBounds(0, 0, width, height)
        selector.setDither(true)

        return selector
    }

    fun setSelectorForChecked(context: Context, rawIdUncheck: Int, rawIdChecked: Int, size: Int): StateListDrawable {
        return setSelectorForChecked(context, rawIdUncheck, rawIdChecked, size, size)
    }

    /**
     * The two state sets exclude each other, so every view state matches exactly one entry. A null
     * bitmap from a failed render is passed straight into BitmapDrawable.
     */
    fun setSelectorForChecked(
        context: Context,
        rawIdUncheck: Int,
        rawIdChecked: Int,
        width: Int,
        height: Int
    ): StateListDrawable {
        val selector = StateListDrawable()

        val bmpChecked = getBitmapFromSVG(context, rawIdChecked, width, height)

        val checked = BitmapDrawable(context.resources, bmpChecked)
        selector.addState(intArrayOf(android.R.attr.state_checked), checked)

        val bmpUnChecked = getBitmapFromSVG(context, rawIdUncheck, width, height)
        val unchecked = BitmapDrawable(context.resources, bmpUnChecked)
        selector.addState(intArrayOf(-android.R.attr.state_checked), unchecked)

        return selector
    }

    /**
     * Takes any drawable resource ids rather than SVGs. They are loaded through
     * Resources.getDrawable without a theme.
     */
    fun setSelectorForClick(context: Context, listRelease: Int, listPress: Int): StateListDrawable {
        val selector = StateListDrawable()

        selector.addState(intArrayOf(android.R.attr.state_pressed), context.resources.getDrawable(listPress))

        selector.addState(intArrayOf(-android.R.attr.state_pressed), context.resources.getDrawable(listRelease))
        return selector
    }

    /**
     * Wraps bitmaps that are already rendered, so no SVG parsing happens here. The press and
     * release sets cover every pressed state.
     */
    fun setSelectorForClick(context: Context, release: Bitmap, press: Bitmap): StateListDrawable {
        val selector = StateListDrawable()

        selector.addState(intArrayOf(android.R.attr.state_pressed), BitmapDrawable(context.resources, press))

        selector.addState(intArrayOf(-android.R.attr.state_pressed), BitmapDrawable(context.resources, release))
        return selector
    }

    fun setSelectorForChecked(context: Context, unchecked: Bitmap, checked: Bitmap): StateListDrawable {
        val selector = StateListDrawable()

        selector.addState(intArrayOf(android.R.attr.state_checked), BitmapDrawable(context.resources, checked))

        selector.addState(intArrayOf(-android.R.attr.state_checked), BitmapDrawable(context.resources, unchecked))
        return selector
    }

    fun setSelectorForClick(context: Context, release: String, pressed: String, size: Int): StateListDrawable {
        return setSelectorForClick(context, release, pressed, size, size)
    }

    fun setSelectorForChecked(context: Context, unchecked: String, checked: String, size: Int): StateListDrawable {
        return setSelectorForChecked(context, unchecked, checked, size, size)
    }

    /**
     * Paths are relative to the app's assets. Despite its name, bmpChecked holds the pressed-state
     * bitmap.
     */
    fun setSelectorForClick(
        context: Context,
        release: String,
        pressed: String,
        width: Int,
        height: Int
    ): StateListDrawable {
        val selector = StateListDrawable()

        val bmpChecked = getBitmapFromSVG(context, pressed, width, height)
        val checked = BitmapDrawable(context.resources, bmpChecked)
        selector.addState(intArrayOf(android.R.attr.state_pressed), checked)

        val bmpUnChecked = getBitmapFromSVG(context, release, width, height)
        val unchecked = BitmapDrawable(context.resources, bmpUnChecked)
        selector.addState(intArrayOf(-android.R.attr.state_pressed), unchecked)
        return selector
    }


    fun setSelectorForChecked(
        context: Context,
        unchecked: String,
        checked: String,
        width: Int,
        height: Int
    ): StateListDrawable {
        val selector = StateListDrawable()

        val bmpChecked = getBitmapFromSVG(context, checked, width, height)
        val checkedDrawable = BitmapDrawable(context.resources, bmpChecked)
        selector.addState(intArrayOf(android.R.attr.state_checked), checkedDrawable)

        val bmpUnChecked = getBitmapFromSVG(context, unchecked, width, height)
        val uncheckedDrawable = BitmapDrawable(context.resources, bmpUnChecked)
        selector.addState(intArrayOf(-android.R.attr.state_checked), uncheckedDrawable)
        return selector
    }

    fun getBackgroundTilePattern(context : Context, rawId : Int, size : Int):BitmapDrawable{
        return getBackgroundTilePattern(context, rawId, size, size)
    }

    /**
     * Renders one width by height tile. With REPEAT on both axes, the bitmap repeats to fill
     * whatever bounds the drawable gets: a 32 by 32 tile in a 320 by 64 background draws as 10 by
     * 2 copies. mutate() gives this drawable its own state before the tile mode changes.
     */
    fun getBackgroundTilePattern(context : Context, rawId : Int, width: Int, height: Int):BitmapDrawable{
        return BitmapDrawable(context.resources, getBitmapFromSVG(context, rawId, width, height)).apply{
            mutate()
            setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        }
    }

    @JvmOverloads
    fun getDrawableFromSVG(context : Context, rawId : Int, width : Int, height : Int, style : SVGStyle? = null) : Drawable{
        val bmp = getBitmapFromSVG(context, rawId, style, width, height, Bitmap.Config.ARGB_8888)
        val drawable = BitmapDrawable(context.resources, bmp)
        return drawable
    }

    /**
     * Layer 0 is the pressed look and layer 1 the released look. startTransition(0) fades to layer
     * 1 with no duration, so the drawable rests on the released image. Cross-fade also fades layer
     * 0 out; without it, layer 0 stays fully drawn under layer 1 and shows through its transparent
     * parts.
     */
    fun getTransitionDrawable(context: Context, rawId: Int, releaseStyle: SVGStyle?, pressedStyle: SVGStyle?, width: Int, height: Int): TransitionDrawable {
        val transitionDrawable = TransitionDrawable(arrayOf<Drawable>(
            getDrawableFromSVG(context, rawId, width, height, pressedStyle),
            getDrawableFromSVG(context, rawId, width, height, releaseStyle)
        ))
        transitionDrawable.startTransition(0)
        transitionDrawable.setCrossFadeEnabled(true)
        return transitionDrawable
    }

    /**
     * Uses the same layering as the style version, but takes two different raw SVGs instead of one
     * SVG in two styles.
     */
    fun getTransitionDrawable(context : Context, rawId : Int, rawPressId : Int, width : Int, height : Int):TransitionDrawable{
        val transitionDrawable = TransitionDrawable(arrayOf<Drawable>(
            getDrawableFromSVG(context, rawPressId, width, height),
            getDrawableFromSVG(context, rawId, width, height)
        ))
        transitionDrawable.startTransition(0)
        transitionDrawable.setCrossFadeEnabled(true)
        return transitionDrawable
    }

    // ---------------------------------- Bitmap ----------------------------------- //

    fun getBitmapFromSVG(context : Context, assetFilePath : String, size : Int): Bitmap? {
        return getBitmapFromSVG(context, assetFilePath, null, size, size)
    }

    fun getBitmapFromSVG(context : Context, assetFilePath : String, width: Int, height: Int): Bitmap? {
        return getBitmapFromSVG(context, assetFilePath, null, width, height)
    }

    /**
     * Each call reads and parses the asset anew. Parse errors and IO errors, such as a missing
     * file, are printed and give null. Bitmap.createBitmap throws when width or height is zero or
     * less, and that exception is not caught here.
     */
    fun getBitmapFromSVG(context: Context, assetFilePath: String, style: SVGStyle?, width: Int, height: Int): Bitmap? {
        try{
            val svg = SVG.getFromAsset(context.assets, assetFilePath)
            val bmp : Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            c.drawColor(Color.TRANSPARENT)
            svg.renderToCanvas(c, renderOptions(style))
            return bmp
        }catch(e : SVGParseException){
            e.printStackTrace()
        }catch(e : IOException){
            e.printStackTrace()
        }
        return null
    }


    fun getBitmapFromSVG(context: Context, rawId : Int, size: Int): Bitmap? {
        return getBitmapFromSVG(context, rawId, null, size, size, Bitmap.Config.ARGB_8888)
    }

    fun getBitmapFromSVG(context: Context, rawId : Int, width: Int, height: Int): Bitmap? {
        return getBitmapFromSVG(context, rawId, null, width, height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Takes a non-null style and relies on the config default to get ARGB_8888.
     */
    fun getBitmapFromSVG(context: Context, rawId : Int, style: SVGStyle, size: Int): Bitmap? {
        return getBitmapFromSVG(context, rawId, style, size, size )
    }

    fun getBitmapFromSVG(context: Context, rawId : Int, width: Int, height: Int, config : Bitmap.Config): Bitmap? {
        return getBitmapFromSVG(context, rawId, null, width, height, config)
    }

    @JvmOverloads
    fun getBitmapFromSVG(context: Context, rawId : Int, style: SVGStyle?, width: Int, height: Int, config: Bitmap.Config = Bitmap.Config.ARGB_8888): Bitmap? {
        try{
            val svg = SVG.getFromResource(context, rawId)
            // The return inside run leaves the whole function with the bitmap. The final null is
            // reached only when getFromResource yields null or parsing fails.
            svg?.run {
                val bmp : Bitmap = Bitmap.createBitmap(width, height, config)
                val c = Canvas(bmp)
                // RGB_565 has no alpha channel, so the background is painted white to give
                // transparent parts of the SVG a defined colour. Other configs keep transparency.
                c.drawColor( if(config == Bitmap.Config.RGB_565) Color.WHITE else Color.TRANSPARENT)
                svg.renderToCanvas(c, renderOptions(style))
                return bmp
            }
        }catch(e : SVGParseException){
            e.printStackTrace()
        }
        return null
    }

    /**
     * The style's fill colour and opacity as CSS over every element; null keeps the SVG's own look.
     */
    private fun renderOptions(style: SVGStyle?): RenderOptions {
        val options = RenderOptions.create()
        // The * selector hits every element, so a multicoloured SVG becomes one flat fill colour
        // while strokes keep theirs. color and opacity are written in as their string forms: if
        // they read #FF0000 and 0.5, the rule is "* { fill: #FF0000; fill-opacity: 0.5 }".
        if (style != null) options.css("* { fill: ${style.color}; fill-opacity: ${style.opacity} }")
        return options
    }

    /**
     * InputStream -> SVGFile -> bitmap
     */
    fun getBitmapFromSVG(inputStream: InputStream, width: Int, height: Int): Bitmap? {
        // bmp is a var outside run because the block assigns it instead of returning, and it stays
        // null when parsing fails. The output is always RGB_565 on white, so transparency is lost,
        // and no style or render options apply.
        var bmp: Bitmap? = null
        try {
            val svg = SVG.getFromInputStream(inputStream)
            svg?.run {
                bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
                val c = Canvas(bmp!!)
                c.drawColor(Color.WHITE)
                renderToCanvas(c)
            }
        } catch (e: SVGParseException) {
            e.printStackTrace()
        }
        return bmp
    }
}
