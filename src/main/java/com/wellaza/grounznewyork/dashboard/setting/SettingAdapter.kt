/*
 * Shows a settings list of 14 rows: a dashboard header, six dashboard entries that can be
 * reordered and hidden, an "others" header, and six further settings rows. The `order` list maps
 * each dashboard slot to a dashboard constant, and `hide` holds the constants the user has
 * unchecked, as strings. Both lists are loaded from preferences in `init`. Ticking a row writes
 * `hide` to preferences straight away. A drag only changes `order` in memory. `order` is written
 * to preferences when the header's sort button switches reordering off.
 */
package com.wellaza.grounznewyork.dashboard.setting

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.view.View
import android.view.ViewGroup
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.dashboard.setting.lang.LangUnitSelectDialog
import com.wellaza.grounznewyork.dashboard.setting.viewholder.SettingDashboardViewHolder
import com.wellaza.grounznewyork.dashboard.setting.viewholder.SettingEtcViewHolder
import com.wellaza.grounznewyork.dashboard.setting.viewholder.SettingTitleDividerViewHolder
import com.wellaza.grounznewyork.util.GrounzAdapter
import com.wellaza.grounznewyork.util.SVGUtil
import com.caverock.androidsvg.SVGStyle
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder
import com.ixlalix.util.PreferenceUtil
import com.ixlalix.util.StringUtil
import java.util.Collections

/**
 * Adapter positions are fixed: 0 and 7 are headers, 1..6 are dashboard rows backed by
 * `order[position - 1]`, and 8..13 are other settings rows.
 */
class SettingAdapter(context: Context, val onSettingListItemClickListener: OnSettingListItemClickListener) :
    GrounzAdapter(context, null) {

    /**
     * Slot-to-constant mapping for positions 1..6. Every binding indexes it by `position - 1`, so
     * it must hold six entries.
     */
    private val order = ArrayList<Int>()
    /**
     * Dashboard constants that are hidden, stored as their decimal strings, such as "3".
     */
    private val hide = ArrayList<String>()
    private val langString: String
    /**
     * Check images decoded once in `init`: `check1` marks a hidden entry and `check2` a shown one.
     */
    private val check1: Bitmap?
    private val check2: Bitmap?

    override fun getItemId(position: Int): Long {
        // Dashboard rows get ids from the constant they show, not from their slot, so an id
        // follows its entry when it moves. The ids are 1..6, one more than the constants 0..5, and
        // as a permutation of 1..6 they never clash with the plain position ids 0 and 7..13.
        return (if (1 <= position && position <= 6) order[position - 1] + 1 else position).toLong()
    }

    /**
     * Positions are shifted by one to index `order`. For example, with `order` [0,1,2,3,4,5],
     * moving from 2 to 4 rotates subList(1,4) = [1,2,3] left to [2,3,1], giving [0,2,3,1,4,5].
     */
    override fun onMoveItem(fromPosition: Int, toPosition: Int) {
        if (fromPosition < toPosition) {
            Collections.rotate(order.subList(fromPosition - 1, toPosition), -1)
        } else if (fromPosition > toPosition) {
            // A move upward rotates right instead: moving from 4 to 2 turns [1,2,3] into [3,1,2].
            Collections.rotate(order.subList(toPosition - 1, fromPosition), 1)
        }
    }

    override fun onCheckCanDrop(draggingPosition: Int, dropPosition: Int): Boolean {
        // Drops are accepted anywhere only while reordering mode is on.
        return ordering
    }

    override fun onItemDragStarted(position: Int) {
        // Rebinding during a drag keeps dividers and handles in step with the current positions.
        notifyDataSetChanged()
    }

    override fun onItemDragFinished(
        fromPosition: Int,
        toPosition: Int,
        result: Boolean
    ) {
        // The last dashboard slot hides its divider, so the rows are rebound after a move. The new
        // order is not saved here; it is saved when the sort button ends reordering.
        notifyDataSetChanged()
    }

    override fun onCheckCanStartDrag(
        holder: AbstractDraggableItemViewHolder,
        position: Int,
        x: Int,
        y: Int
    ): Boolean {
        // Dragging can only begin in reordering mode, and only from a dashboard row's handle.
        if (!ordering) {
            return false
        }

        when (holder) {
            is SettingDashboardViewHolder -> {
                val containerView: View = holder.cell
                val dragHandleView: View = holder.handle
                // Converts the touch point into the cell's own coordinates. The cell's translation
                // is rounded to the nearest pixel by adding 0.5 before truncating.
                val offsetX =
                    containerView.left + (containerView.translationX + 0.5f).toInt()
                val offsetY =
                    containerView.top + (containerView.translationY + 0.5f).toInt()
                return hitTest(dragHandleView, x - offsetX, y - offsetY)
            }
        }

        // Headers and other settings rows cannot start a drag.
        return false
    }

    override fun onGetItemDraggableRange(
        holder: AbstractDraggableItemViewHolder,
        position: Int
    ): ItemDraggableRange {
        // Drags stay within positions 1..6, so `onMoveItem` never indexes `order` outside 0..5.
        return ItemDraggableRange(1, 6)
    }

    /**
     * Each view type from `getItemViewType` creates its own holder class; any unknown type falls
     * back to the other-settings holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractDraggableItemViewHolder {
        return when (viewType) {
            VIEW_TYPE_TITLE_DIVIDER -> SettingTitleDividerViewHolder.newInstance(parent)
            VIEW_TYPE_MENU -> SettingDashboardViewHolder.newInstance(parent)
            else -> SettingEtcViewHolder.newInstance(parent)
        }
    }

    override fun onBindViewHolder(holder: AbstractDraggableItemViewHolder, position: Int) {
        when (holder) {
            is SettingTitleDividerViewHolder -> {
                titleDivider(holder, position)
            }
            is SettingDashboardViewHolder -> {
                dashboard(holder, position)
            }
            is SettingEtcViewHolder -> {
                etc(holder, position)
            }
        }
    }

    /**
     * Position 0 is the dashboard header and has the sort toggle; the other header, at position 7,
     * has its button hidden and its listener cleared, because holders are reused.
     */
    private fun titleDivider(holder: SettingTitleDividerViewHolder, position: Int) {
        if (position == 0) {
            holder.title.setText(R.string.main_menu_dashboard_button_name)
            holder.sortBtn.visibility = View.VISIBLE
            // The icon shows a "done" image while reordering and the ordering image otherwise,
            // using a white tint at 0.7 alpha normally and 1 when pressed.
            holder.sortBtn.setImageDrawable(SVGUtil.setSelectorForClick(context,
                if (ordering) {
                    R.raw.setting_ordering_done
                } else {
                    R.raw.top_ordering_icon
                }, SVGStyle("#FFFFFF", 0.7f), SVGStyle("#FFFFFF", 1f), getDimen(R.dimen.icon_size_in_top_bar)))

            holder.sortBtn.setOnClickListener {
                // Leaving ordering mode persists the current order
                if (ordering) {
                    // Saves `order` as a comma-separated string, such as "0,2,3,1,4,5", in the
                    // same form `init` parses.
                    val builder = StringBuilder()
                    for (i in order) {
                        if (builder.isNotEmpty()) {
                            builder.append(",")
                        }
                        builder.append(i)
                    }
                    PreferenceUtil.setString(context, "dashboard", "sort", builder.toString())
                }

                ordering = !ordering

                // Rebinding all rows shows or hides the drag handles and swaps the header icon.
                this.notifyDataSetChanged()
            }
        } else {
            holder.title.setText(R.string.others)
            holder.sortBtn.visibility = View.GONE
            holder.sortBtn.setOnClickListener(null)
        }
    }

    private fun dashboard(holder: SettingDashboardViewHolder, position: Int) {
        // Slot 6 is the last dashboard row, so it has no divider below it.
        holder.divider.visibility = if (position == 6) {
            View.GONE
        } else {
            View.VISIBLE
        }

        // The label and checkbox depend on the constant in this slot, not on the slot itself.
        val o = order[position - 1]
        when(o) {
            ARRIVAL_INFO -> holder.name.setText(R.string.arrival_info_bookmark)
            NEARBY -> holder.name.setText(R.string.nearby_stations)
            ROUTES -> holder.name.setText(R.string.routes_bookmark)
            STATIONS -> holder.name.setText(R.string.stations_bookmark)
            MY_PLACES -> holder.name.setText(R.string.my_places)
            PLACES -> holder.name.setText(R.string.places)
        }

        holder.checkBox.setImageBitmap(if (hide.contains(o.toString())) check1 else check2)

        // The listener captures this slot's constant, so tapping toggles that entry's hidden
        // state, saves it at once, and redraws the checkbox.
        holder.cell.setOnClickListener {
            if (hide.contains(o.toString())) {
                hide.remove(o.toString())
            } else {
                hide.add(o.toString())
            }
            save()
            this.notifyDataSetChanged()
        }

        // Handles are visible only in reordering mode, where `onCheckCanStartDrag` hit-tests them.
        holder.handle.visibility = if (ordering) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private fun etc(holder: SettingEtcViewHolder, position: Int) {
        // Position 13 is the last row in the list, so it draws no divider.
        holder.divider.visibility = if (position == 13) {
            View.GONE
        } else {
            View.VISIBLE
        }

        // On API 21 and above the platform switch `aSwitch` is used; below that `aSwitchCompat` is
        // used. The unused one is hidden first.
        if (21 <= Build.VERSION.SDK_INT) {
            holder.aSwitch.visibility = View.GONE
        } else {
            holder.aSwitchCompat.visibility = View.GONE
        }

        // Each row from 8 to 13 sets its own text, colour, background and click action, because
        // holders are recycled between positions.
        when (position) {
            8 -> {
                holder.name.setText(R.string.language_unit)
                holder.name.setTextColor(getColor(R.color.list_cell_text_selector))
                holder.unit.text = LangUnitSelectDialog.getUnits(context)
                holder.unit.visibility = View.VISIBLE
                holder.cell.setBackgroundResource(R.drawable.list_cell_selector)
                holder.cell.setOnClickListener { onSettingListItemClickListener.changeUnit() }
            }
            // The "start with dashboard" row is not clickable; only its switch changes anything.
            // The switch reads and writes the dashboard "start" preference, which defaults to
            // true.
            9 -> {
                holder.name.setText(R.string.start_with_dashboard)
                // A fixed colour of 0x99 alpha black replaces the selector, because this row has
                // no pressed state.
                holder.name.setTextColor(0x99000000.toInt())
                holder.unit.visibility = View.GONE
                holder.cell.setBackgroundResource(android.R.color.white)
                holder.cell.setOnClickListener(null)

                if (21 <= Build.VERSION.SDK_INT) {
                    holder.aSwitch.visibility = View.VISIBLE
                    holder.aSwitch.isChecked = PreferenceUtil.getBoolean(
                        context,
                        "dashboard",
                        "start",
                        true
                    )
                    holder.aSwitch.setOnCheckedChangeListener { _, isChecked ->
                        PreferenceUtil.setBoolean(
                            context,
                            "dashboard",
                            "start",
                            isChecked
                        )
                    }
                } else {
                    holder.aSwitchCompat.visibility = View.VISIBLE
                    holder.aSwitchCompat.isChecked =
                        PreferenceUtil.getBoolean(context, "dashboard", "start", true)
                    holder.aSwitchCompat.setOnCheckedChangeListener { _, isChecked ->
                        PreferenceUtil.setBoolean(
                            context,
                            "dashboard",
                            "start",
                            isChecked
                        )
                    }
                }
            }
            10 -> {
                holder.name.setText(R.string.remove_recommended_app_module)
                holder.name.setTextColor(getColor(R.color.list_cell_text_selector))
                holder.unit.visibility = View.GONE
                holder.cell.setBackgroundResource(R.drawable.list_cell_selector)
                holder.cell.setOnClickListener { onSettingListItemClickListener.adRemover() }
            }
            11 -> {
                holder.name.setText(R.string.restore_purchases_include_old_version)
                holder.name.setTextColor(getColor(R.color.list_cell_text_selector))
                holder.unit.visibility = View.GONE
                holder.cell.setBackgroundResource(R.drawable.list_cell_selector)
                holder.cell.setOnClickListener { onSettingListItemClickListener.restore() }
            }
            12 -> {
                holder.name.setText(R.string.rate_mtro_nyc)
                holder.name.setTextColor(getColor(R.color.list_cell_text_selector))
                holder.unit.visibility = View.GONE
                holder.cell.setBackgroundResource(R.drawable.list_cell_selector)
                holder.cell.setOnClickListener { onSettingListItemClickListener.rating() }
            }
            13 -> {
                holder.name.setText(R.string.license)
                holder.name.setTextColor(getColor(R.color.list_cell_text_selector))
                holder.unit.visibility = View.GONE
                holder.cell.setBackgroundResource(R.drawable.list_cell_selector)
                holder.cell.setOnClickListener { onSettingListItemClickListener.license() }
            }
        }
    }

    /**
     * Writes `hide` as a comma-separated string. When nothing is hidden, an empty string is
     * written, and `init` then skips loading it.
     */
    fun save() {
        val builder: StringBuilder = StringBuilder()
        for (i in hide) {
            if (builder.isNotEmpty()) {
                builder.append(",")
            }
            builder.append(i)
        }
        PreferenceUtil.setString(context, "dashboard", "hide", builder.toString())
    }

    override fun getItemCount(): Int {
        // Fixed length: 2 headers, 6 dashboard rows and 6 other rows.
        return 14
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> VIEW_TYPE_TITLE_DIVIDER
            // Position 7 reuses the header type, and `titleDivider` tells it apart from position 0
            // by position.
            7 -> VIEW_TYPE_TITLE_DIVIDER
            in 1..6 -> VIEW_TYPE_MENU
            else -> VIEW_TYPE_ETC
        }
    }

    companion object {
        private const val TAG = "SettingAdapter"

        private const val VIEW_TYPE_TITLE_DIVIDER = 1000
        private const val VIEW_TYPE_MENU = 1001
        private const val VIEW_TYPE_ETC = 1002

        /**
         * Dashboard entry constants. These are the values stored in `order`, and their string
         * forms are stored in `hide`.
         */
        val ARRIVAL_INFO = 0
        val NEARBY = 1
        val ROUTES = 2
        val STATIONS = 3
        val MY_PLACES = 4
        val PLACES = 5
    }

    init {
        val l = LangUnitSelectDialog.getLanguage(context)
        langString = if (l == "ja") {
            getString(R.string.japanese)
        } else if (l == "ko") {
            getString(R.string.korean)
        } else {
            getString(R.string.english)
        }

        // Stable ids are enabled here, before the adapter is attached, because `getItemId` ties
        // ids to dashboard entries.
        setHasStableIds(true)

        // When no order has been saved, the default is the constants in their natural order.
        val sort = PreferenceUtil.getString(context, "dashboard", "sort", "0,1,2,3,4,5")
        // Trailing empty pieces are dropped before parsing. Any other piece that is not a number
        // makes `parseInt` throw.
        val split = sort.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (i in split) {
            order.add(Integer.parseInt(i))
        }

        // `hide` is filled only when a saved value exists and passes `isValidString`, so an empty
        // saved value leaves every entry shown.
        if (PreferenceUtil.contains(context, "dashboard", "hide") &&
            StringUtil.isValidString(PreferenceUtil.getString(context, "dashboard", "hide", ""))) {
            val hide = PreferenceUtil.getString(context, "dashboard", "hide", "")
            val split = hide.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            this.hide.addAll(split)
        }

        // Both check bitmaps are rendered at the `check_size` dimension.
        check1 = SVGUtil.getBitmapFromSVG(context, R.raw.check1, context.resources.getDimensionPixelSize(R.dimen.check_size))
        check2 = SVGUtil.getBitmapFromSVG(context, R.raw.check2, context.resources.getDimensionPixelSize(R.dimen.check_size))
    }
}
