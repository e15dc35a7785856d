/*
 * Names a custom place at the map's current camera target and saves it, either creating a new
 * place or editing one passed in. newInstance stores the optional item map in the arguments,
 * onCreate reads it back, and its presence switches initView to edit mode and the done button to
 * the update path. The text watcher enables or disables the done button from the title, and the
 * bookmark button's Boolean tag carries the bookmark choice to the create path. On done the place
 * goes to the places and bookmark stores, the host CustomPlaceActivity is notified, and
 * CreatedCustomPlaceOptionDialog is shown on top of this one.
 */
package com.wellaza.grounznewyork.routes.custom

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.bookmark.BookmarkStore
import com.wellaza.grounznewyork.places.PlacesStore
import com.wellaza.grounznewyork.util.FadeOutImageButton
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.NoneFrameDialog
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.view.GrounzTopFragment
import java.util.Locale

class CreateCustomPlaceDialog : NoneFrameDialog(), View.OnClickListener, TextWatcher {
    /**
     * The place map being edited, or null when creating; the done button adds "new ..." keys to
     * this same map in place.
     */
    private var item: HashMap<Any, Any>? = null
    private var manager: InputMethodManager? = null

    private var inputTitle: EditText? = null
    private var bookmarkBtn: FadeOutImageButton? = null
    private var doneBtn: FadeOutImageButton? = null
    private var addressTextView: TextView? = null

    /**
     * bookmarkOn is a plain bitmap and bookmarkOff a click selector drawable; the bookmark click
     * swaps the button between them.
     */
    private var bookmarkOn: Bitmap? = null
    private var bookmarkOff: Drawable? = null


    override val layoutResource: Int get() {
        return R.layout.dialog_create_custom_place
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Kept for onDismiss, which hides the keyboard through it.
        manager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        if (arguments != null) {
            val bundle = arguments
            // Without an "item" key the dialog stays in create mode.
            if (bundle!!.containsKey("item")) {
                @Suppress("UNCHECKED_CAST")
                item = bundle.getSerializable("item") as HashMap<Any, Any>
            }
        }
    }


    override fun initView(view: View) {
        val closeButton = view.findViewById<FadeOutImageButton>(R.id.close_button)

        bookmarkBtn = view.findViewById(R.id.bookmark_button)

        closeButton.setImageDrawable(
            SVGUtil.setSelectorForClick(requireContext(),
                R.raw.top_close_icon,
                GrounzTopFragment.ReleaseStyle(0.6f),
                GrounzTopFragment.PressedStyle(),
                getDimen(R.dimen.icon_size_in_top_bar)
            )
        )

        bookmarkOn = SVGUtil.getBitmapFromSVG(requireContext(),
            R.raw.top_bookmark_on_icon,
            GrounzTopFragment.PressedStyle(1.0f),
            getDimen(R.dimen.icon_size_in_top_bar)
        )

        // A new place starts bookmarked. The button's tag, set below, holds that on/off state as a
        // Boolean, and the bookmark click and the create path both read it.
        bookmarkBtn!!.setImageBitmap(bookmarkOn)

        bookmarkOff = SVGUtil.setSelectorForClick(requireContext(),
            R.raw.top_bookmark_icon,
            GrounzTopFragment.ReleaseStyle(0.6f),
            GrounzTopFragment.PressedStyle(),
            getDimen(R.dimen.icon_size_in_top_bar)
        )

        closeButton.setOnClickListener(this)
        bookmarkBtn!!.setOnClickListener(this)
        bookmarkBtn!!.tag = true

        inputTitle = view.findViewById(R.id.input_title)
        // The watcher is attached before the title is prefilled in the item branch below, so that
        // setText runs onTextChanged, and doneBtn must already be assigned by then.
        inputTitle!!.addTextChangedListener(this)

        addressTextView = view.findViewById(R.id.address)
        // The address shown and later saved is copied from the host activity's address view; the
        // cast assumes the host is a CustomPlaceActivity.
        addressTextView!!.text = (activity as CustomPlaceActivity).addressView.getText()

        doneBtn = view.findViewById(R.id.done_button)
        doneBtn!!.setImageDrawable(
            SVGUtil.setSelectorForClick(
                requireContext(), R.raw.input_done,
                GrounzTopFragment.ReleaseStyle(0.3f), GrounzTopFragment.ReleaseStyle(0.9f),
                GrounzTopFragment.PressedStyle(), getDimen(R.dimen.input_done_size))
        )
        doneBtn!!.setOnClickListener(this)
        // Starts disabled; in edit mode, prefilling a non-empty name re-enables it through
        // onTextChanged.
        doneBtn!!.isEnabled = false


        val clearInputButton = view.findViewById<ImageButton>(R.id.clear_input_button)
        clearInputButton.setImageDrawable(
            SVGUtil.setSelectorForClick(requireContext(),
                R.raw.clear_button_released,
                R.raw.clear_button_pressed,
                getDimen(R.dimen.clear_button_size)
            )
        )

        clearInputButton.setOnClickListener(this)


        // Edit mode: prefill the current name and retitle the dialog.
        if (item != null) {
            inputTitle!!.setText(MapUtil.getString(item, "name"))

            val title = view.findViewById<TextView>(R.id.title)
            title.setText(R.string.edit_custom_place)
        }


        // Raises the keyboard after 500 ms; if the fragment is no longer attached to a
        // CustomPlaceActivity by then, the lambda returns without doing anything.
        inputTitle!!.postDelayed( {
                    val activity = (activity as? CustomPlaceActivity) ?: return@postDelayed
                    activity.showKeyboard(inputTitle!!)
                }, 500)
    }


    /**
     * Tells the host activity first, then hides the keyboard using the title field's window token;
     * both steps are skipped for any other host.
     */
    override fun onDismiss(dialog: DialogInterface) {
        if (activity is CustomPlaceActivity) {
            val activity = activity as CustomPlaceActivity
            activity.dismissDialog()

            manager!!.hideSoftInputFromWindow(inputTitle!!.windowToken, InputMethodManager.HIDE_IMPLICIT_ONLY)
        }

        super.onDismiss(dialog)
    }


    override fun onClick(v: View) {
        when (v.id) {
            R.id.close_button -> {
                dismiss()
            }
            R.id.done_button -> {
                // Activity is null once detached, and the casts below need it.
                if (activity == null) {
                    return
                }

                // A null or empty map takes the create path.
                if (item != null && item!!.isNotEmpty()) {
                    // The old "name" and "address" stay in the map while the edited values and
                    // camera target go under "new ..." keys, so the store update and the bookmark
                    // lookup below still see the old values.
                    item!!["new name"] = inputTitle!!.getText().toString()
                    item!!["new address"] = addressTextView!!.getText().toString()
                    item!!["new lat"] = (activity as CustomPlaceActivity?)!!.map.cameraPosition.target.latitude
                    item!!["new lon"] = (activity as CustomPlaceActivity?)!!.map.cameraPosition.target.longitude

                    PlacesStore.getInstance(requireContext(), "myPlaces").update(item!!)

                    val bookmarkStore = BookmarkStore.getInstance(requireContext(), "places")

                    // Only an existing bookmark is rewritten.
                    if (bookmarkStore.has(item!!)) {
                        // The bookmark keeps its own ordinal; the item's update_time is the places
                        // store's time.
                        item!!["update_time"] = bookmarkStore.all.first { it["name"] == item!!["name"] && it["address"] == item!!["address"] }["update_time"]!!
                        BookmarkStore.getInstance(requireContext(), "places").update(item!!)
                    }

                    (activity as CustomPlaceActivity?)!!.editedMyPlace(item!!)
                }
                else {
                    val place = HashMap<Any, Any>()
                    // Create path: a fresh map with the title, address, device language and camera
                    // target.
                    place["lang"] = Locale.getDefault().language
                    place["name"] = inputTitle!!.getText().toString()
                    place["address"] = addressTextView!!.getText().toString()
                    place["place_id"] = ""
                    place["lat"] = (activity as CustomPlaceActivity?)!!.map.cameraPosition.target.latitude
                    place["lon"] = (activity as CustomPlaceActivity?)!!.map.cameraPosition.target.longitude

                    PlacesStore.getInstance(requireContext(), "myPlaces").put(place)

                    // 해당 장소가 북마크 했으면 북마크리스트에도 추가
                    if (bookmarkBtn!!.tag == true) {
                        val bookmarkStore = BookmarkStore.getInstance(requireContext(), "places")
                        bookmarkStore.put(place)
                    }

                    (activity as CustomPlaceActivity?)!!.addNewMyPlace(place)
                }

                // Runs after either path; this dialog stays open beneath it, and the option
                // dialog's buttons later dismiss it by TAG.
                if (fragmentManager != null) {
                    val dialog = CreatedCustomPlaceOptionDialog.newInstance()
                    dialog.show(fragmentManager!!, CreatedCustomPlaceOptionDialog.Companion.TAG)
                }
            }
            R.id.bookmark_button -> {
                // Flips the stored state and swaps the icon to match.
                val bookmarked = v.tag as Boolean
                v.tag = !bookmarked

                if ((v.tag as Boolean)) {
                    (v as FadeOutImageButton).setImageBitmap(bookmarkOn)
                }
                else {
                    (v as FadeOutImageButton).setImageDrawable(bookmarkOff)
                }
            }
            R.id.clear_input_button -> {
                // Clearing fires onTextChanged, which disables done in create mode.
                inputTitle!!.getText().clear()
            }
            else -> {}
        }
    }


    /**
     * Required by TextWatcher; only onTextChanged acts.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun afterTextChanged(s: Editable) {}


    /**
     * In edit mode, done is enabled when characters were just inserted or the title differs from
     * the stored name. With name "Home", deleting the "e" inserts nothing (count 0), but "Hom"
     * differs, so done is enabled; typing "e" back inserts one character, so done stays enabled
     * although the title matches again. In create mode done is enabled only while the title is
     * non-empty.
     */
    override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
        if (item != null) {
            doneBtn!!.isEnabled = count > 0 || MapUtil.getString(item, "name") != inputTitle!!.getText().toString()
        }
        else {
            doneBtn!!.isEnabled = text.isNotEmpty()
        }
    }


    companion object {
        val TAG = "CreateCustomPlaceDialog"

        /**
         * JvmOverloads adds a no-argument overload for Java; a null item leaves the bundle empty
         * and the dialog in create mode.
         */
        @JvmOverloads
        fun newInstance(item: HashMap<Any, Any>? = null): DialogFragment {
            val bundle = Bundle()

            if (item != null) {
                bundle.putSerializable("item", item)
            }

            val dialog = CreateCustomPlaceDialog()
            dialog.arguments = bundle

            return dialog
        }
    }
}
