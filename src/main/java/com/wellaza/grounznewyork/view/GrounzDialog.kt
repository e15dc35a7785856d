/*
 * onCreateView inflates the subclass's layout without attaching it to the container, then calls
 * initView before returning it.
 */
package com.wellaza.grounznewyork.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

/**
 * A dialog that inflates the subclass's layout and hands the view to initView.
 */
abstract class GrounzDialog : DialogFragment() {

    abstract val layoutResource: Int

    abstract fun initView(view: View)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(layoutResource, container, false)
        initView(view)
        return view
    }

    /**
     * Rounds the dimension to whole pixels; resources throws if the dialog is not attached to a
     * context.
     */
    fun getDimen(resId: Int): Int {
        return resources.getDimensionPixelSize(resId)
    }
}
