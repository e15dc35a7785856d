/*
 * Queries EGL for a pbuffer width limit and logs it next to the larger side of a ViewTouchImage's
 * map image. After logging, that view is given a hardware layer. maximumTextureSize opens the
 * default display and lists every configuration. It takes the first positive EGL_MAX_PBUFFER_WIDTH
 * and then terminates the display. Any exception leaves the result at 0. The surface callbacks are
 * registered in init but have empty bodies.
 */
package com.wellaza.grounznewyork.util

import android.content.Context
import android.os.Build
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import com.wellaza.grounznewyork.view.ViewTouchImage
import com.ixlalix.IdLog
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext

class GetMaxtextureSizeSurfaceView(context: Context) : SurfaceView(context), SurfaceHolder.Callback {
    private val TAG: String = javaClass.simpleName

    init {
        holder.addCallback(this)
    }

    /**
     * Each read repeats the whole initialise, query and terminate cycle; nothing is cached between
     * reads.
     */
    val maximumTextureSize: Int
        get() {
            var maximumTextureSize = 0
            try {
                val egl = EGLContext.getEGL() as EGL10

                val display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY)

                // Initialise
                val version = IntArray(2)
                egl.eglInitialize(display, version)

                // Query total number of configurations
                val totalConfigurations = IntArray(1)
                // The first call passes a null array only to learn the count, which then sizes the
                // array for the second call.
                egl.eglGetConfigs(display, null, 0, totalConfigurations)

                // Query actual list configurations
                val configurationsList = arrayOfNulls<EGLConfig>(totalConfigurations[0])
                egl.eglGetConfigs(display, configurationsList, totalConfigurations[0], totalConfigurations)

                val textureSize = IntArray(1)

                // Iterate through the configurations until one reports a pbuffer width
                for (i in 0..totalConfigurations[0] - 1) {
                    egl.eglGetConfigAttrib(
                        display, configurationsList[i], EGL10.EGL_MAX_PBUFFER_WIDTH, textureSize
                    )

                    // Take the first positive size
                    if (maximumTextureSize < textureSize[0]) {
                        maximumTextureSize = textureSize[0]
                        break
                    }

                    IdLog.i(TAG, textureSize[0].toString())
                }

                // Release
                egl.eglTerminate(display)
                IdLog.i(TAG, "Maximum GL texture size: " + maximumTextureSize)
            } catch (e: Exception) {
                // The stack trace is printed and the property falls through to return 0.
                e.printStackTrace()
            }

            return maximumTextureSize
        }

    fun CheckHardwareAccelerator(view: ViewTouchImage) {
        // setLayerType exists only from API 11, so older devices skip the whole method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                val maxtexturesize = maximumTextureSize
                // Both sizes are used only in the log below and do not affect whether the layer is
                // set.
                val map = Math.max(view.mapImage.width, view.mapImage.height)

                IdLog.i(TAG, "gl maximum texture size " + maxtexturesize + " map size " + map)
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                IdLog.i(TAG, "LAYER_TYPE_HARDWARE")
            } catch (e: Exception) {
                // A failure while reading sizes or setting the layer is logged, leaving the view's
                // layer type as it was.
                IdLog.e(TAG, "Check hardware accelerator error", e)
            }

        }
    }

    /**
     * These empty overrides satisfy the SurfaceHolder.Callback registered in init.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

    }

    override fun surfaceCreated(holder: SurfaceHolder) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
    }

    companion object {
        /**
         * Builds a new view on each call; no instance is shared.
         */
        fun getInstance(context: Context): GetMaxtextureSizeSurfaceView {
            val gl = GetMaxtextureSizeSurfaceView(context)
            return gl
        }
    }
}
