/*
 * Shows a bottom dialog where the user picks a display language and a distance unit, and saves
 * both as strings in preferences. initView sets up the top buttons and radio drawables, then
 * checks the radio whose tag equals each stored value. Taps on radios or their text labels go
 * through onClick, which only records pending choices in language and units. The done button saves
 * the pending values (or keeps the stored ones), notifies the host activity through
 * OnChangeListener, then dismisses; the back button dismisses without saving. The companion's
 * accessors use the same "setting" preference keys, so other code can read the choices without
 * opening the dialog.
 */
package com.wellaza.grounznewyork.dashboard.setting.lang

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.util.FadeOutImageButton
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.view.GrounzDialog
import com.wellaza.grounznewyork.view.GrounzTopFragment
import com.ixlalix.util.PreferenceUtil

class LangUnitSelectDialog : GrounzDialog(), View.OnClickListener {

    /**
     * Set in onCreate from the host activity, so it is only usable after onCreate has run.
     */
    private lateinit var listener : OnChangeListener

    /**
     * Pending choices: both stay null until the user taps a radio in that group, and null means
     * "keep the stored value" when done is pressed.
     */
    private var language : String? = null
    private var units : String? = null

    private var english : RadioButton? = null
    private var japanese : RadioButton? = null
    private var korean : RadioButton? = null
    private var mile : RadioButton? = null
    private var meter : RadioButton? = null
    companion object {
        val TAG = javaClass.simpleName

        const val LANG_EN = "en"
        const val LANG_JA = "ja"
        const val LANG_KO = "ko"

        const val UNIT_MILE = "mile"
        const val UNIT_METER = "meter"

        /**
         * Takes no arguments, so the dialog always starts from the stored preferences rather than
         * a bundle.
         */
        fun newInstance(): LangUnitSelectDialog {
            val fragment = LangUnitSelectDialog()

            return fragment
        }

        fun setLanguage(context: Context, language: String?) {
            PreferenceUtil.setString(context, "setting", "lang", language)
        }

        /**
         * Passes LANG_EN as the fallback value, so code reading the setting gets "en" when nothing
         * has been saved yet.
         */
        fun getLanguage(context: Context): String {
            return PreferenceUtil.getString(context, "setting", "lang", LANG_EN)
        }

        fun setUnits(context: Context, units: String?) {
            PreferenceUtil.setString(context, "setting", "units", units)
        }

        /**
         * Passes UNIT_METER as the fallback value, so meters are the unit when nothing has been
         * saved yet.
         */
        fun getUnits(context: Context): String {
            return PreferenceUtil.getString(context, "setting", "units", UNIT_METER)
        }

    }

    interface OnChangeListener {
        fun changeSetting()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The host activity must implement OnChangeListener; if it does not, this cast throws
        // ClassCastException and the dialog fails to open.
        listener = activity as OnChangeListener

    }

    override val layoutResource: Int get() {
        return R.layout.dialog_select_lang_unit
    }

    override fun initView(view: View) {

        val buttonBack = view.findViewById<FadeOutImageButton>(R.id.TOP_LEFT_BUTTON)
        buttonBack.setImageDrawable(
            SVGUtil.setSelectorForClick(
                requireContext(),
                R.raw.top_close_icon,
                GrounzTopFragment.ReleaseStyle(),
                GrounzTopFragment.PressedStyle(),
                getDimen(R.dimen.icon_size_in_top_bar)
            )
        )

        buttonBack.setOnClickListener(this)

        val buttonDone = view.findViewById<FadeOutImageButton>(R.id.TOP_RIGHT_BUTTON)
        buttonDone.setImageDrawable(
            SVGUtil.setSelectorForClick(
                requireContext(),
                R.raw.setting_ordering_done,
                GrounzTopFragment.ReleaseStyle(),
                GrounzTopFragment.PressedStyle(),
                getDimen(R.dimen.icon_size_in_top_bar)
            )
        )

        buttonDone.setOnClickListener(this)


        val langRadios = view.findViewById<RadioGroup>(R.id.languageGroup)
        val unitRadios = view.findViewById<RadioGroup>(R.id.unitGroup)

        english = langRadios.findViewById(R.id.english)
        korean = langRadios.findViewById(R.id.korean)
        japanese = langRadios.findViewById(R.id.japanese)

        mile = unitRadios.findViewById(R.id.mile)
        meter = unitRadios.findViewById(R.id.meter)

        val radioSize = resources.getDimensionPixelSize(R.dimen.check_size)

        english!!.buttonDrawable =
            SVGUtil.setSelectorForChecked(
                requireContext(),
                R.raw.radio1,
                R.raw.radio2,
                radioSize
            )
        korean!!.buttonDrawable =
            SVGUtil.setSelectorForChecked(
                requireContext(),
                R.raw.radio1,
                R.raw.radio2,
                radioSize
            )
        japanese!!.buttonDrawable =
            SVGUtil.setSelectorForChecked(
                requireContext(),
                R.raw.radio1,
                R.raw.radio2,
                radioSize
            )

        mile!!.buttonDrawable =
            SVGUtil.setSelectorForChecked(
                requireContext(),
                R.raw.radio1,
                R.raw.radio2,
                radioSize
            )
        meter!!.buttonDrawable =
            SVGUtil.setSelectorForChecked(
                requireContext(),
                R.raw.radio1,
                R.raw.radio2,
                radioSize
            )

        // All five radios share this dialog as their click listener, so onClick is the only place
        // a selection is recorded.
        english!!.setOnClickListener(this)
        korean!!.setOnClickListener(this)
        japanese!!.setOnClickListener(this)
        mile!!.setOnClickListener(this)
        meter!!.setOnClickListener(this)


        // Check the radio whose tag matches the saved language
        langRadios.run {
            // The loop reads a child, then stops once index reaches childCount. With three
            // children, index goes 0, 1, 2; after child 2 it is 3 and the loop ends. If no tag
            // matches, no radio in the group is checked.
            if (childCount > 0) {
                var index = 0
                while (true) {
                    val radio = getChildAt(index++) as RadioButton
                    // The tag is compared with equals, so only a tag whose value equals the saved
                    // string (for example "ko") gets checked.
                    if (radio.tag == getLanguage(requireContext())) {
                        radio.isChecked = true
                        break
                    }

                    if (index >= childCount) {
                        break
                    }
                }
            }
        }

        // Check the radio whose tag matches the saved units
        unitRadios.run {
            if (childCount > 0) {
                var index = 0
                while (true) {
                    val radio = getChildAt(index++) as RadioButton
                    if (radio.tag == getUnits(requireContext())) {
                        radio.isChecked = true
                        break
                    }

                    if (index >= childCount) {
                        break
                    }
                }
            }
        }


        // Labels are clickable too, and onClick forwards them to their radio.
        view.findViewById<View>(R.id.english_text).setOnClickListener(this)
        view.findViewById<View>(R.id.japanese_text).setOnClickListener(this)
        view.findViewById<View>(R.id.korean_text).setOnClickListener(this)

        view.findViewById<View>(R.id.mile_text).setOnClickListener(this)
        view.findViewById<View>(R.id.meter_text).setOnClickListener(this)

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.english -> {
                language = v.tag.toString()
            }

            R.id.korean -> {
                language = v.tag.toString()
            }

            R.id.japanese -> {
                language = v.tag.toString()
            }

            R.id.english_text -> {
                // performClick runs the radio's own click listener, which calls onClick again with
                // the radio's id. That is how a label tap both checks the radio and updates
                // language or units.
                english!!.performClick()
            }

            R.id.korean_text -> {
                korean!!.performClick()
            }


            R.id.japanese_text -> {
                japanese!!.performClick()
            }

            R.id.mile_text -> {
                mile!!.performClick()
            }

            R.id.meter_text -> {
                meter!!.performClick()
            }

            R.id.mile -> {
                units = v.tag.toString()
            }

            R.id.meter -> {
                units = v.tag.toString()
            }

            R.id.TOP_LEFT_BUTTON -> {
                // Closing here drops any pending choices, because only the done branch writes
                // preferences.
                dismiss()
            }

            R.id.TOP_RIGHT_BUTTON -> {
                // Saving runs before changeSetting, so the listener reads the new values. Example:
                // user changed only the unit to mile; language is still null, so the stored
                // language is written back unchanged and units becomes "mile".
                setLanguage(requireContext(), language ?: getLanguage(requireContext()))
                setUnits(requireContext(), units ?: getUnits(requireContext()))

                listener.changeSetting()

                dismiss()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // dialog can be null here, for example when the fragment is not shown as a dialog; let
        // then skips the window styling.
        dialog?.window?.let { window ->
            window.setGravity(Gravity.BOTTOM)
            // Full width and content height, together with bottom gravity, make the dialog sit
            // along the bottom edge of the screen.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            window.setBackgroundDrawableResource(android.R.color.transparent)
            window.setWindowAnimations(R.style.SlideBottomAnimation)
        }
    }
}
