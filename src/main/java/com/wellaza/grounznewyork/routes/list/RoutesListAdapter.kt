/*
 * Binds a route-results list in which adapter position 0 is a header for the route in item, and
 * each later position shows one route from the inherited items list. For each route row it sets an
 * alert notice, the duration and the arrival time, then paints a new bitmap strip of step icons
 * joined by dashed lines, with inner walking steps dropped first. When secondRoutes is non-empty,
 * row n also appends the steps of secondRoutes[n] and shows the combined duration with the second
 * route's arrival. setConnecting switches the header's refresh animation by rebinding every row,
 * and the drag callbacks refuse all moves.
 */
package com.wellaza.grounznewyork.routes.list

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.os.Build
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.routes.RoutesViewHolder
import com.wellaza.grounznewyork.util.GrounzAdapter
import com.wellaza.grounznewyork.util.MapUtil
import com.wellaza.grounznewyork.util.OnItemEventListener
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.util.TimeUtil
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder
import com.ixlalix.IdLog
import com.ixlalix.util.StringUtil

/**
 * item feeds only the header row. secondRoutes, when non-empty, must hold an entry for every index
 * of items, because row n reads secondRoutes[n] directly.
 */
class RoutesListAdapter(context: Context, listener: OnItemEventListener,
                        private val item: HashMap<Any, Any>, private val secondRoutes: ArrayList<HashMap<Any, Any>>?) : GrounzAdapter(context, listener) {

    companion object {
        /**
         * Used as the log tag when rail line icons are resolved in cell.
         */
        val TAG = "RoutesListAdapter"
    }

    /**
     * Read only by header to decide whether the refresh button gets the rolling_ccw animation.
     */
    private var isConnecting: Boolean = false

    /**
     * Rebinds all rows, including the header, so the new connecting state reaches the refresh
     * button right away.
     */
    fun setConnecting(connecting: Boolean) {
        isConnecting = connecting
        notifyDataSetChanged()
    }

    //draggable interface
    override fun onCheckCanStartDrag(holder: AbstractDraggableItemViewHolder, position: Int, x: Int, y: Int) : Boolean { return false }
    /**
     * The drag stubs refuse starts and drops and give no range, so rows keep their order. The
     * start and finish hooks only rebind everything.
     */
    override fun onItemDragStarted(position: Int) { notifyDataSetChanged() }
    override fun onCheckCanDrop(draggingPosition: Int, dropPosition: Int): Boolean { return false }
    override fun onGetItemDraggableRange(holder: AbstractDraggableItemViewHolder, position: Int): ItemDraggableRange? { return null }
    override fun onMoveItem(fromPosition: Int, toPosition: Int) {}
    override fun onItemDragFinished(fromPosition: Int, toPosition: Int, result: Boolean) { notifyDataSetChanged() }

    /**
     * The extra slot is the header at position 0. With an empty items list the adapter still shows
     * the header alone.
     */
    override fun getItemCount(): Int {
        return items.size + 1
    }

    /**
     * View type 0 marks the header and 1 marks a route cell. onCreateViewHolder switches on the
     * same two values.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) 0 else 1
    }



    /**
     * Any type other than 0 falls through to a route cell holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractDraggableItemViewHolder {
        return when (viewType) {
            0 -> {
                RouteListHeaderViewHolder.newInstance(parent)
            }
            else -> {
                RoutesListCellViewHolder.newInstance(parent)
            }
        }
    }

    /**
     * Cell positions are shifted by one to skip the header. Adapter position 3 binds items[2] and
     * reports index 2 to the click listener and to the secondRoutes lookup.
     */
    override fun onBindViewHolder(holder: AbstractDraggableItemViewHolder, position: Int) {
        when (holder) {
            is RouteListHeaderViewHolder -> header(holder, item, position)
            else -> cell(holder as RoutesListCellViewHolder, items[position-1], position-1)
        }
    }

    /**
     * Shares the inherited route binding with the cells. It then removes the click handlers and
     * the pressed background, so the header stays passive apart from its refresh button.
     */
    protected fun header(holder: RouteListHeaderViewHolder, item: HashMap<Any, Any>, position: Int) {
        super.route(holder as RoutesViewHolder, item, position)
        holder.cell.setOnClickListener(null)
        holder.cell.setOnLongClickListener(null)
        holder.cell.setBackgroundResource(R.color.white100)

        // The animation is attached while isConnecting is true and cleared otherwise. A rebind
        // after setConnecting(false) therefore stops it.
        holder.refreshBtn.animation = if (isConnecting)
                AnimationUtils.loadAnimation(context, R.anim.rolling_ccw) else null
        // Assumes the listener passed to the constructor is present, since the `!!` throws if it
        // is null.
        holder.refreshBtn.setOnClickListener { listener!!.refresh() }
    }

    /**
     * Fills one route row. The step list comes from the first leg only, plus, when paired, the
     * first leg of the matching second route. Drawing then depends on how many steps remain after
     * withOutWalking.
     */
    private fun cell(holder: RoutesListCellViewHolder, item: HashMap<Any, Any>, position: Int) {
        holder.cell.setOnClickListener { listener!!.click(item, position) }
        //alert
        if (StringUtil.isValidString(MapUtil.getString(item, "alert"))) {
            holder.notice.setText(R.string.train_delay)
        } else { holder.notice.text = "" }

        val legs = MapUtil.getArrayList(item, "legs")
        // A route without legs gets only its click handler and notice. Duration, arrival and image
        // are not touched in this bind.
        if (legs.isEmpty()) {
            return
        }
        // Copied so that appending the second route's steps does not change the list stored in the
        // route map.
        val steps = ArrayList(MapUtil.getArrayList(legs[0], "steps"))
        if (this.secondRoutes.isNullOrEmpty()) {
            val duration = MapUtil.getMap(legs[0], "duration")
            holder.duration.text = TimeUtil.getDurationSecond(context, MapUtil.getInt(duration, "value"))
            holder.arrivalTime.text = TimeUtil.getTimeText(MapUtil.getlong(MapUtil.getMap(legs[0], "arrival_time"), "value"))
        } else {
            // Uses the same zero-based index as items. A shorter secondRoutes list throws
            // IndexOutOfBoundsException here.
            val nextRoutes = secondRoutes!![position]
            val nextLegs = MapUtil.getArrayList(nextRoutes, "legs")
            if (nextLegs.isNotEmpty()) {
                val nextSteps = MapUtil.getArrayList(nextLegs[0], "steps")
                if (nextSteps.isNotEmpty()) {
                    steps.addAll(ArrayList(nextSteps))

                    // Both duration values are read as strings and parsed, so a non-numeric value
                    // throws. For example, 600 and 900 give 1500, which is passed to
                    // getDurationSecond.
                    val firstDuration = MapUtil.getString(MapUtil.getMap(legs[0], "duration"), "value").toInt()
                    val secondDuration = MapUtil.getString(MapUtil.getMap(nextLegs[0], "duration"), "value").toInt()
                    holder.duration.text = TimeUtil.getDurationSecond(context, firstDuration + secondDuration)
                    // Arrival comes from the second route, since it ends the combined trip.
                    holder.arrivalTime.text = TimeUtil.getTimeText(MapUtil.getlong(MapUtil.getMap(nextLegs[0], "arrival_time"), "value"))
                }
            }
        }

        // From here on, only first, last and non-walking steps are drawn.
        val stepsArr = withOutWalking(steps)
        val deviceWidth = context.resources.displayMetrics.widthPixels
        val mainIconHeight = getDimen(R.dimen.routes_image_height)
        val mainIconLeftMargin = getDimen(R.dimen.routes_image_left_margin)
        val verticalMargin = getDimen(R.dimen.routes_image_top_times)
        val middleWalkMargin = getDimen(R.dimen.routes_image_icon_space)
        // Spacing between icons shrinks in two stages: past 4 steps it uses icon_space_2, and past
        // 5 steps it uses icon_space_3.
        val iconSpace = if (stepsArr.size > 4) getDimen(R.dimen.routes_image_icon_space_2) else middleWalkMargin
        val marginSpace = if (stepsArr.size > 5) getDimen(R.dimen.routes_image_icon_space_3) else iconSpace    //축소 간격
        // The strip spans the full screen width. Its height leaves verticalMargin above the icons,
        // where drawRoundRect puts its labels, and the same amount below.
        val img3 = Bitmap.createBitmap(deviceWidth, mainIconHeight + verticalMargin*2, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(img3)

        val boundRadius =  getDimen(R.dimen.routes_image_top_text_box_round)
        // The dash and gap lengths equal the stroke width, so each connector is a row of evenly
        // spaced segments in translucent black.
        val boundEffect = DashPathEffect(floatArrayOf(boundRadius.toFloat(), boundRadius.toFloat()), 0f)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = boundRadius.toFloat()
        paint.color = Color.parseColor("#33000000")
        paint.pathEffect = boundEffect

        // A trip that reduces to one walking step is drawn as walk icon, dashed line with a
        // distance pill, and a second walk icon, instead of the per-step layout.
        if (stepsArr.size == 1 && MapUtil.getString(stepsArr[0], "travel_mode") == "WALKING") {
            val map = stepsArr[0]
            val dsitance = MapUtil.getString(MapUtil.getMap(map, "distance"), "text")
            val bound = Paint(Paint.ANTI_ALIAS_FLAG)
            bound.color = getColor(R.color.routes_image_walking_text_box)
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            textPaint.color = Color.WHITE
            textPaint.textSize = getDimen(R.dimen.routes_image_walking_text_size).toFloat()
            val bounds = Rect()
            textPaint.getTextBounds(dsitance, 0, dsitance.length, bounds)

            val boxOffset = getDimen(R.dimen.routes_image_walking_text_box_offset)
            val boxRound = getDimen(R.dimen.routes_image_walking_text_box_round)
            val boxWidth = boxOffset*2 + bounds.width()
            val boxHeight = getDimen(R.dimen.routes_image_walking_text_box_height)

            // The pill starts one middleWalkMargin right of the first icon's right edge. Since the
            // dash ends one margin past the pill, the pill sits centred on the line.
            val boxLeft = mainIconHeight + mainIconLeftMargin + middleWalkMargin
            // Centres the pill vertically on the icon row, the same height the dash is drawn at.
            val boxTop = verticalMargin + mainIconHeight/2 - boxHeight/2

            //draw dash
            val graphPath = Path()
            graphPath.moveTo((mainIconHeight + mainIconLeftMargin).toFloat(), (verticalMargin + mainIconHeight/2).toFloat())
            // The end x equals the left edge of the second walk icon drawn below, so the dash
            // meets that icon exactly.
            graphPath.lineTo(( mainIconHeight + mainIconLeftMargin + middleWalkMargin*2 + boxWidth).toFloat(), (verticalMargin + + mainIconHeight/2).toFloat())
            canvas.drawPath(graphPath, paint)
            val walkBmp = SVGUtil.getBitmapFromSVG(context, R.raw.walk_icon, mainIconHeight)!!
            canvas.drawBitmap(walkBmp, mainIconLeftMargin.toFloat(), verticalMargin.toFloat(), null)

            //text background
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The float-coordinate drawRoundRect overload needs API 21. Older devices build
                // the same shape from four corner circles and two overlapping rectangles.
                canvas.drawRoundRect((boxLeft).toFloat(), (boxTop).toFloat(), (boxLeft + boxWidth).toFloat(), (boxTop + boxHeight).toFloat(), boxRound.toFloat(), boxRound.toFloat(), bound)
            } else {
                canvas.drawCircle((boxLeft + boxRound).toFloat(), (boxTop + boxRound).toFloat(), boxRound.toFloat(), bound)  //left top
                canvas.drawCircle((boxLeft + boxWidth - boxRound).toFloat(), (boxTop + boxRound).toFloat(), boxRound.toFloat(), bound)  //right top
                canvas.drawCircle((boxLeft + boxRound).toFloat(), (boxTop + boxHeight - boxRound).toFloat(), boxRound.toFloat(), bound)   //left bottom
                canvas.drawCircle((boxLeft + boxWidth - boxRound).toFloat(), (boxTop + boxHeight - boxRound).toFloat(), boxRound.toFloat(), bound)  //right bottom
                canvas.drawRect(
                    (boxLeft + boxRound).toFloat(),
                    boxTop.toFloat(),
                    (boxLeft + boxWidth - boxRound).toFloat(),
                    (boxTop + boxHeight).toFloat(), bound
                )   //center
                // This rectangle spans the full width between the corner rows, filling the side
                // edges that the narrower centre rectangle leaves open.
                canvas.drawRect(
                    (boxLeft).toFloat(),
                    (boxTop + boxRound).toFloat(),
                    (boxLeft + boxWidth).toFloat(),
                    (boxTop + boxHeight - boxRound).toFloat(), bound
                )
            }
            // ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // down to centre the glyphs on boxTop + boxHeight/2.
            canvas.drawText(dsitance, boxLeft + boxOffset.toFloat(), ((boxTop + boxHeight / 2) - (textPaint.descent() + textPaint.ascent()) / 2), textPaint)

            val exitBmp = SVGUtil.getBitmapFromSVG(context, R.raw.walk_icon, mainIconHeight)!!
            canvas.drawBitmap(exitBmp, (mainIconHeight + mainIconLeftMargin + middleWalkMargin*2 + boxWidth).toFloat(),  verticalMargin.toFloat(), null)
        } else {
            val stepSize = stepsArr.size
            // With more than 5 steps the loop runs from the last index down to 0. Lower-index
            // steps are then painted last and cover higher-index ones wherever the reduced spacing
            // makes them overlap.
            val isDecrease = stepSize > 5
            val startPosition = if (isDecrease) stepSize-1 else 0
            val endPosition = if (isDecrease) 0 else stepSize
            var offsetX: Int
            var i = startPosition
            // Covers indices stepSize-1 down to 0 when decreasing, and 0 up to stepSize-1
            // otherwise. With no steps it does not run, leaving a blank strip.
            while(if (isDecrease) i >= endPosition else i < endPosition) {
                val step = stepsArr[i]
                val mode = MapUtil.getString(step, "travel_mode")
                val duration = MapUtil.getString(MapUtil.getMap(step, "duration"), "text")

                // Each slot is one icon plus one gap wide. With an icon height of 60 and
                // marginSpace of 20, step 2 starts 160 pixels right of the left margin.
                offsetX = (mainIconHeight*i + marginSpace*i).toInt()

                //draw dash
                if (i < stepSize-1) {
                    val graphPath = Path()
                    graphPath.moveTo((mainIconHeight + mainIconLeftMargin + offsetX).toFloat(), (verticalMargin + mainIconHeight/2).toFloat())
                    graphPath.lineTo((mainIconHeight + mainIconLeftMargin + offsetX + marginSpace).toFloat(), (verticalMargin + mainIconHeight/2).toFloat())
                    canvas.drawPath(graphPath, paint)
                }

                // Travel modes other than WALKING and TRANSIT get only their connector, with no
                // icon.
                when (mode) {
                    "WALKING" -> {
                        val walkBmp = SVGUtil.getBitmapFromSVG(context, R.raw.walk_icon, mainIconHeight)!!
                        canvas.drawBitmap(walkBmp, (mainIconLeftMargin + offsetX).toFloat(), verticalMargin.toFloat(), null)
                        // Walking steps show their duration text in a grey pill with white text
                        // above the icon.
                        drawRoundRect(canvas, duration, offsetX, "#a8a9a9", "#ffffff")
                    }
                    "TRANSIT" -> {
                        val transitDetails = MapUtil.getMap(step, "transit_details")
                        // Missing transit_details or line data leaves the slot with only its
                        // connector.
                        if (transitDetails != null) {
                            val line = MapUtil.getMap(transitDetails, "line")
                            if (line != null) {
                                val vehicle = MapUtil.getMap(line, "vehicle")
                                val vehicleType = MapUtil.getString(vehicle, "type")
                                val shortName = MapUtil.getString(line, "short_name")
                                when (vehicleType) {
                                    "SUBWAY" -> {
                                        // Looks up a raw resource named from the short name, for
                                        // example "A" becomes line_a. getIdentifier returns 0 when
                                        // no such resource exists, which selects the generic
                                        // train_mark icon.
                                        val resId = context.resources.getIdentifier("line_${shortName.lowercase()}", "raw", context.packageName)
                                        if (resId > 0) {
                                            val bmp = SVGUtil.getBitmapFromSVG(context, resId, mainIconHeight)!!
                                            canvas.drawBitmap(bmp, (offsetX + mainIconLeftMargin).toFloat(), verticalMargin.toFloat(), null)
                                        } else {
                                            val bmp = SVGUtil.getBitmapFromSVG(context,
                                                R.raw.train_mark, mainIconHeight
                                            )!!
                                            canvas.drawBitmap(bmp, (offsetX + mainIconLeftMargin).toFloat(), verticalMargin.toFloat(), null)
                                        }
                                    }
                                    "HIGH_SPEED_TRAIN", "RAIL", "METRO_RAIL", "MONORAIL", "COMMUTER_TRAIN", "HEAVY_RAIL" -> {
                                        // Unlike SUBWAY, rail types check the short name first and
                                        // use train_mark directly when it is not valid.
                                        if (StringUtil.isValidString(shortName)) {
                                            val resId = context.resources.getIdentifier("line_${shortName.lowercase()}", "raw", context.packageName)
                                            IdLog.d(TAG, "short_name: $shortName, resId: $resId")
                                            if (resId > 0) {
                                                val bmp = SVGUtil.getBitmapFromSVG(context, resId, mainIconHeight)!!
                                                canvas.drawBitmap(bmp, (offsetX + mainIconLeftMargin).toFloat(), verticalMargin.toFloat(), null)
                                            } else {
                                                val bmp = SVGUtil.getBitmapFromSVG(context,
                                                    R.raw.train_mark, mainIconHeight
                                                )!!
                                                canvas.drawBitmap(bmp, (offsetX + mainIconLeftMargin).toFloat(), verticalMargin.toFloat(), null)
                                            }
                                        } else {
                                            val bmp = SVGUtil.getBitmapFromSVG(context,
                                                R.raw.train_mark, mainIconHeight
                                            )!!
                                            canvas.drawBitmap(bmp, (offsetX + mainIconLeftMargin).toFloat(), verticalMargin.toFloat(), null)
                                        }
                                    }
                                    "TRAM" -> {
                                        // Every tram uses the single line_t resource, whatever its
                                        // short name.
                                        val resId = context.resources.getIdentifier("line_t", "raw", context.packageName)
                                        val bmp = SVGUtil.getBitmapFromSVG(context, resId, mainIconHeight)!!
                                        canvas.drawBitmap(bmp, (offsetX + mainIconLeftMargin).toFloat(), verticalMargin.toFloat(), null)
                                    }
                                    "BUS", "INTERCITY_BUS", "TROLLEYBUS" -> {
                                        val icon = SVGUtil.getBitmapFromSVG(context, R.raw.bus_icon, mainIconHeight)!!
                                        canvas.drawBitmap(icon, (mainIconLeftMargin + offsetX).toFloat(), verticalMargin.toFloat(), null)
                                        // Bus steps also get a pill with the line's short name in
                                        // the line's own colours. drawRoundRect skips the pill
                                        // when the short name is not valid.
                                        drawRoundRect(canvas, shortName, offsetX, MapUtil.getString(line, "color"), MapUtil.getString(line, "text_color"))
                                    }
                                    "FERRY" -> {
                                        val icon = SVGUtil.getBitmapFromSVG(context, R.raw.line_ferry, mainIconHeight)!!
                                        canvas.drawBitmap(icon, (offsetX + mainIconLeftMargin).toFloat(), verticalMargin.toFloat(), null)
                                    }
                                    else -> {
                                        // Any other vehicle type falls back to the notice_bullet
                                        // icon.
                                        val icon = SVGUtil.getBitmapFromSVG(context, R.raw.notice_bullet, mainIconHeight)!!
                                        canvas.drawBitmap(icon, (offsetX + mainIconLeftMargin).toFloat(), verticalMargin.toFloat(), null)
                                    }
                                }
                            }
                        }
                    }
                }

                if (isDecrease) {
                    i--
                } else i++
            }
        }
        // A new bitmap is built and set on every bind. Nothing is cached between rows.
        holder.routeImage.setImageBitmap(img3)
    }

    /**
     * Keeps the first and last steps whatever their mode, and drops walking steps between them.
     * For example, WALK, SUBWAY, WALK, BUS, WALK becomes WALK, SUBWAY, BUS, WALK. A one-step list
     * is kept, and an empty list gives an empty result because the range 0..-1 is empty.
     */
    private fun withOutWalking(steps: ArrayList<HashMap<Any, Any>>): ArrayList<HashMap<Any, Any>> {
        val temp = ArrayList<HashMap<Any, Any>>()
        for (i in 0..steps.size-1) {
            val item = steps[i]
            if (i == 0 || i == steps.size-1 || MapUtil.getString(item, "travel_mode") != "WALKING") {
                temp.add(item)
            }
        }
        return temp
    }

    /**
     * Draws a label pill at the top of the strip, centred over the icon slot that starts at x.
     * Empty colour strings fall back to a white pill and black text.
     */
    private fun drawRoundRect(c: Canvas, text: String, x: Int, color: String, textColor: String) {
        if (!StringUtil.isValidString(text)) return

        val bound = Paint(Paint.ANTI_ALIAS_FLAG)
        bound.color = Color.parseColor(if (color.isNotEmpty()) color else "#ffffff")

        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        textPaint.color = Color.parseColor(if (textColor.isNotEmpty()) textColor else "#000000")
        textPaint.textSize = getDimen(R.dimen.routes_image_top_text_size).toFloat()
        val bounds = Rect()
        textPaint.getTextBounds(text, 0, text.length, bounds)

        val boxHeight = getDimen(R.dimen.routes_image_top_text_box_height)
        val boxOffset = getDimen(R.dimen.routes_image_top_text_box_offset)
        // Centres the text over the icon. With an icon height of 60 and text 30 wide, startX is x
        // plus the left margin plus 15.
        val startX = x + getDimen(R.dimen.routes_image_left_margin) + (getDimen(R.dimen.routes_image_height)/2 - bounds.width()/2)
        val boxRound = getDimen(R.dimen.routes_image_top_text_box_round)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The pill extends boxOffset beyond the text on each side and spans y from 0 to
            // boxHeight. Pre-Lollipop uses the same circle and rectangle method as the walking
            // pill.
            c.drawRoundRect((startX-boxOffset).toFloat(), 0f, (startX + bounds.width() + boxOffset).toFloat(), boxHeight.toFloat(), boxRound.toFloat(), boxRound.toFloat(), bound)
        } else {
            c.drawCircle((startX - boxOffset + boxRound).toFloat(), boxRound.toFloat(), boxRound.toFloat(), bound)  //left top
            c.drawCircle((startX + bounds.width() + boxOffset - boxRound).toFloat(), boxRound.toFloat(), boxRound.toFloat(), bound)  //right top
            c.drawCircle((startX - boxOffset + boxRound).toFloat(), (boxHeight - boxRound).toFloat(), boxRound.toFloat(), bound)   //left bottom
            c.drawCircle((startX + bounds.width() + boxOffset - boxRound).toFloat(), (boxHeight - boxRound).toFloat(), boxRound.toFloat(), bound)  //right bottom
            c.drawRect((startX - boxOffset + boxRound).toFloat(), 0f, (startX + bounds.width() + boxOffset - boxRound).toFloat(), boxHeight.toFloat(), bound)   //center
            c.drawRect((startX - boxOffset).toFloat(), boxRound.toFloat(), (startX + bounds.width() + boxOffset).toFloat(), (boxHeight - boxRound).toFloat(), bound)
        }
        // The baseline is offset the same way as the walking pill, so the text is centred
        // vertically at boxHeight/2.
        c.drawText(text, startX.toFloat(), (boxHeight/2 - (textPaint.descent() + textPaint.ascent()) / 2), textPaint)
    }
}
