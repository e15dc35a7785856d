/*
 * A SurfaceView that shows a large map bitmap the user can drag and pinch-zoom, and turns taps
 * into nearby stop rows from the database. A TouchMapThread, started in surfaceCreated, loops on
 * locking the holder's canvas and calling onDraw, while onTouchEvent on the UI thread writes the
 * mapX, mapY, zoom and current fields that onDraw reads. Each frame, when idle, eases the map back
 * inside the view. It then draws the whole bitmap scaled, and above 1x zoom overlays a 4x4 grid of
 * sharper tiles rendered through ThreadPoolManager, then the pins. clickPoint maps a tap to map
 * units, queries the stops table and hands the hits, with their routes, to callBack.
 */
package com.wellaza.grounznewyork.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.util.LineUtil
import com.wellaza.grounznewyork.util.SVGUtil
import com.ixlalix.IdLog
import com.ixlalix.common.ThreadPoolManager
import com.ixlalix.util.DatabaseUtil
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap

class ViewTouchImage : SurfaceView, SurfaceHolder.Callback {
    internal var tag = javaClass.simpleName


    /**
     * One entry per cell of a 4x4 grid: num is the cell index, bitmap is the rendered tile or
     * null, has marks that rendering was started, and dsc is the screen rect reused while drawing.
     */
    private val tileMaps = ArrayList<HashMap<Any,Any?>>()

    private var options: BitmapFactory.Options? = null
    private var originalBitmap: Bitmap? = null
    private var originalMapWidth: Int = 0
    private var originalMapHeight: Int = 0
    /**
     * Size of the map at the current zoom, recomputed from the original size in reloadMap and in
     * every onDraw.
     */
    private var mapWidth: Int = 0
    private var mapHeight: Int = 0
    /**
     * Set in surfaceChanged and zero until then.
     */
    private var canvasWidth: Float = 0.toFloat()
    private var canvasHeight: Float = 0.toFloat()
    private var src: Rect? = null
    private var tileSrc: Rect? = null
    private val dst = RectF()
    /**
     * Screen position of the map's top-left corner. It is at or below 0 while the map covers the
     * view.
     */
    private var mapX: Float = 0.toFloat()
    private var mapY: Float = 0.toFloat()
    private var pointerDown: Float = 0.toFloat()

    /**
     * Finger position minus map position at ACTION_DOWN, so a drag keeps the map at the same
     * offset under the finger.
     */
    private var firstX: Float = 0.toFloat()
    private var firstY: Float = 0.toFloat()
    private var white: Paint? = null
    private var current = state.IDLE
    internal var oldDist: Float = 0.toFloat()

    private var zoom = 1.0f

    /**
     * The map's own scale, from the original height: zoom is applied where mapScale is used. The
     * integer division happens before the float conversion. A 5380 px map height gives 2, and any
     * height under 2690 gives 0.
     */
    private val mapScale: Float
        get() = (originalMapHeight / 2690).toFloat()

    companion object {
        const val MAP_FILE = "maps/newyork_en_4000.png"
    }

    enum class state {
        IDLE, DRAG, SINGLE, DOUBLE, ZOOM
    }

    private var mThread: TouchMapThread? = null

    /**
     * Only the constructor that takes a callback sets this. With the other constructors it must be
     * assigned before the first drag or tap, or reading it throws.
     */
    lateinit var callBack: OnTouchCallBack

    interface OnTouchCallBack {
        fun onGetStationDataAtSingleTouch(out: ArrayList<HashMap<Any,Any>>)
        fun onScrollORZoomingImageView()
        fun onImageStateChange()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init()
    }


    constructor(context: Context, callBack: OnTouchCallBack) : super(context) {
        this.callBack = callBack
        init()
    }

    private fun init() {
        holder.addCallback(this)
        mThread = TouchMapThread(holder, this)
        for (i in 0..15) {
            val map = HashMap<Any,Any?>()
            map["num"] = i
            map["bitmap"] = null
            map["has"] = false
            map["dsc"] = RectF()
            tileMaps.add(map)

        }
        options = BitmapFactory.Options()
        this.options!!.inScaled = true
        this.options!!.inPreferQualityOverSpeed = false
        this.options!!.inDither = true

        reloadMap()
        white = Paint()
        white!!.isAntiAlias = true
    }

    /**
     * Reads the map image that a data update unpacked into filesDir, or the one in the assets.
     */
    fun reloadMap() {
        // A copy with the same file name in filesDir takes precedence over the asset.
        val file = File(context.filesDir, File(MAP_FILE).name)
        try {
            originalBitmap = (if (file.exists()) file.inputStream() else context.assets.open(MAP_FILE)).use { BitmapFactory.decodeStream(it, Rect(0, 0, 0, 0), this.options) }
            originalMapWidth = originalBitmap!!.width
            originalMapHeight = originalBitmap!!.height
        } catch (e: IOException) {
            e.printStackTrace()
        }
        src = Rect(0,0,originalMapWidth,originalMapHeight)
        mapWidth = (originalMapWidth * zoom).toInt()
        mapHeight = (originalMapHeight * zoom).toInt()
        // Drops every tile so that the tiles are rendered again from the new bitmap.
        tileMaps.forEach { it["bitmap"] = null; it["has"] = false }
    }

    val mapImage: Bitmap
        get() = originalBitmap!!

    /** The from, via and to stops, each a stops row with pointx and pointy. */
    private val pins = HashMap<String, HashMap<Any, Any>>()

    val isVia: Boolean
        get() = pins.containsKey("via")

    /**
     * Replaces any earlier pin of the same type. drawPins reads the map every frame.
     */
    fun setPin(type: String, item: HashMap<Any, Any>) {
        pins[type] = item
    }

    fun getStopItem(type: String): HashMap<Any, Any>? = pins[type]

    fun getStopName(type: String): String? = pins[type]?.get("stop_name")?.toString()

    fun removeAllPins() {
        pins.clear()
    }

    /**
     * Shifts the map directly. If the result lies outside the bounds, onDraw eases it back while
     * the state is IDLE.
     */
    fun setMoveXpoint(x: Float) {
        mapX += x
    }

    fun setMoveYpoint(y: Float) {
        mapY += y
    }


    /**
     * Always returns true, so this view receives the whole gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {

        val action = event.action
        when (action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                firstX = event.x - this.mapX
                firstY = event.y-this.mapY

            }

            MotionEvent.ACTION_POINTER_DOWN -> {

                // A second finger switches to ZOOM. The spacing at this moment, over the zoom so
                // far, is the baseline that later spacings are divided by.
                current = state.ZOOM
                oldDist = spacing(event) / zoom
            }

            MotionEvent.ACTION_POINTER_UP -> {
                pointerDown = 0f
                current = state.DRAG
            }

            // A tap counts only when the gesture saw no ACTION_MOVE and no second finger, since
            // either of those changes current away from IDLE.
            MotionEvent.ACTION_UP -> {
                if (current == state.IDLE) {
                    this.clickPoint(event.x, event.y)
                }
                current = state.IDLE
            }

            MotionEvent.ACTION_MOVE -> {
                if (current == state.ZOOM) {
                    // zoom goes on from the zoom at pointer-down. Fingers going from 200 px apart
                    // to 300 px give 1.5 times that.
                    zoom = spacing(event) / oldDist


                    IdLog.d(tag, String.format("zoom: %f", zoom))

                } else {
                    // A drag is recomputed from firstX and firstY each event, so the damping below
                    // never compounds.
                    current = state.DRAG
                    //현재 움직이는 위치 갱신
                    this.mapX = event.x - firstX
                    this.mapY = event.y - firstY
                    // absCanvasW is the lowest mapX that still covers the view. Overshoot past
                    // either edge is cut to a third. With canvasWidth 1000 and mapWidth 4000 it is
                    // -3000, and a finger asking for -3300 gives -3000 - 300 / 3 = -3100.
                    var absCanvasW = canvasWidth-mapWidth
                    var absCanvasH = canvasHeight-mapHeight
                    if(mapX>0f){
                        mapX /= 3f
                    }else if(mapX<absCanvasW){
                        mapX = absCanvasW - (absCanvasW - mapX)/3f
                    }
                    if(mapY>0f){
                        mapY /= 3f
                    }else if(mapY<absCanvasH){
                        mapY = absCanvasH - (absCanvasH - mapY)/3
                    }

                    callBack.onScrollORZoomingImageView()

                }


            }
        }

        return true
    }


    /**
     * 두 손가락 사이의 간격을 계산하여 리턴한다.
     *
     * @param event 이벤트
     */
    private fun spacing(event: MotionEvent): Float {
        // Uses only the first two pointers.
        val x = event.getX(0) - event.getX(1)
        val y = event.getY(0) - event.getY(1)
        return Math.sqrt((x * x + y * y).toDouble()).toFloat()
    }

    /**
     * Called from TouchMapThread with the surface canvas, not from the view's own drawing pass.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas!!.drawColor(Color.GRAY)

        mapWidth = (originalMapWidth * zoom).toInt()
        mapHeight = (originalMapHeight * zoom).toInt()


        // While idle, each frame moves the map 23.4% of its overshoot back, and it snaps to the
        // edge once within 0.1 px. A mapX of 100 becomes 76.6, then 58.7, and so on.
        when (current) {
            state.IDLE -> {
                if (mapX > 0f) {
                    if(mapX>0.1f){
                        mapX -= 0.234f * mapX
                    }else{
                        mapX = 0f
                    }
                } else if (mapX < canvasWidth - mapWidth) {
                    if(mapX<canvasWidth-mapWidth-0.1f){
                        mapX += (canvasWidth - mapWidth - mapX) * 0.234f
                    }else{
                        mapX  = canvasWidth-mapWidth
                    }


                }
                if (mapY > 0f) {
                    if(mapY>0.1f){
                        mapY -= 0.234f * mapY
                    }else{
                        mapY = 0f
                    }
                } else if (mapY < canvasHeight - mapHeight) {
                    if(mapY<canvasHeight-mapHeight-0.1f){
                        mapY += (canvasHeight - mapHeight - mapY) * 0.234f
                    }else{
                        mapY = canvasHeight-mapHeight
                    }
                }

            }
            else -> {}
        }

        // The whole bitmap is scaled into this rect as the base layer under any tiles.
        dst.set(mapX, mapY, mapX + mapWidth, mapY + mapHeight)



        canvas.drawBitmap(originalBitmap!!, src, dst, white)

        // Spans a quarter of the current zoomed size, the size a tile bitmap gets when it is
        // rendered.
        if(tileSrc == null){
            tileSrc = Rect(0,0,mapWidth/4,mapHeight/4)
        }else{
            tileSrc!!.right=mapWidth/4
            tileSrc!!.bottom = mapHeight/4
        }

        val dscWidth:Int = mapWidth/4
        val dscHeight:Int = mapHeight/4
        if(zoom>1f) {
            var dsct: RectF

            loop@ for (index in 0..15) {
                // Index 6, for example, is column 2 of row 1.
                val indexColum: Int = index % 4
                val indexRow: Int = index / 4

                val datas = tileMaps[index]

                // 화면에 보이는 타일만 그리고, 벗어난 타일은 비트맵을 해제한다.
                if(mapY <=canvasHeight+ (-dscHeight*indexRow) &&
                        mapY >= -dscHeight*(indexRow+1) && current != state.ZOOM){
                    if(mapX <= canvasWidth+(-dscWidth*indexColum) &&
                            mapX >= -dscWidth*(indexColum+1)){

                        // has is set at once so each tile is requested once. The tile is skipped
                        // until the background job stores its bitmap.
                        if(datas["has"] == false){
                            makeSvgTileMap(datas)
                            datas["has"] = true
                        }

                        if(datas["bitmap"]!=null) {
                            dsct = datas["dsc"] as RectF
                            dsct.left = mapX + (dscWidth * indexColum)

                            dsct.top = mapY + (dscHeight * indexRow)

                            dsct.right = mapX + dscWidth + (dscWidth * indexColum)

                            dsct.bottom = mapY + dscHeight + (dscHeight * indexRow)

                            canvas.drawBitmap(datas["bitmap"] as Bitmap, tileSrc, dsct, white)

                            datas["dsc"] = dsct
                        }

                        continue@loop
                    }
                }
                // Tiles off screen, or any tile during ZOOM, lose their bitmap and has is reset so
                // they can be rendered again.
                if(datas["bitmap"]!=null) {
                    datas["bitmap"] = null
                    datas["has"] = false
                }

            }
        }

        drawPins(canvas)
    }

    /**
     * pointx and pointy must be Int values, or the casts throw. The pin is green for from, blue
     * for via and red for any other type.
     */
    private fun drawPins(canvas: Canvas) {
        for ((type, item) in pins) {
            val point = getScreenPointForStation(PointF((item["pointx"] as Int).toFloat(), (item["pointy"] as Int).toFloat()))
            pinPaint.color = when (type) { "from" -> Color.GREEN; "via" -> Color.BLUE; else -> Color.RED }
            canvas.drawCircle(point.x, point.y, 12f, pinPaint)
        }
    }

    private val pinPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private fun makeSvgTileMap(map:HashMap<Any,Any?>){
        ThreadPoolManager.run {
            //Bitmap 생성
            val bm = Bitmap.createBitmap(mapWidth / 4, mapHeight / 4, Bitmap.Config.RGB_565)
            //생성된 bitmap을 canvas 위에 생성
            val c = Canvas(bm)
            //배경색 채우기
            c.drawColor(Color.WHITE)
            //svg bitmap을 생성해서 canvas 위에 밑그림 생성
            val num = map["num"] as Int
            // Crops one sixteenth of the original bitmap. num 5 is column 1 and row 1, from a
            // quarter to half of the width and height. The crop is scaled to a quarter of the
            // zoomed size on a white RGB_565 bitmap.
            val part = Rect(num % 4 * originalMapWidth / 4, num / 4 * originalMapHeight / 4, (num % 4 + 1) * originalMapWidth / 4, (num / 4 + 1) * originalMapHeight / 4)
            c.drawBitmap(originalBitmap!!, part, Rect(0, 0, mapWidth / 4, mapHeight / 4), white)

            //attribute set
            map["bitmap"] = bm
        }
    }

    /**
     * A new thread each time, since a finished Thread cannot be started again.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        mThread = TouchMapThread(holder, this)
        mThread!!.setRunning(true)
        mThread!!.start()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        canvasWidth = width.toFloat()
        canvasHeight = height.toFloat()
    }

    /**
     * Stops the loop, then joins, retrying if the join throws, so drawing has ended when this
     * returns.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        var retry = true
        mThread!!.setRunning(false)
        while (retry) {
            try {
                mThread!!.join()
                retry = false
            } catch (e: Exception) {
            }

        }

    }


    /**
     * With mapScale 2, zoom 1.5 and mapX -500, station x 100 lands at 100 * 2 * 2 * 1.5 - 500 =
     * 100 px.
     */
    fun getScreenPointForStation(pointF: PointF): PointF {
        val x = pointF.x
        val y = pointF.y
        // This is the inverse of the mapping in clickPoint. The station coordinate is scaled by
        // 2*mapScale*zoom and then offset by the map position.
        val pointX = x * mapScale * 2 * zoom + mapX
        val pointY = y * mapScale * 2 * zoom + mapY
        return PointF(pointX, pointY)
    }

    /**
     * Keeps drawing as long as _run is true. The canvas is posted in finally even if onDraw
     * throws.
     */
    inner class TouchMapThread(private val mHolder: SurfaceHolder, private val mapView: ViewTouchImage) : Thread() {
        @Volatile
        private var _run = false

        fun setRunning(run: Boolean) {
            _run = run
        }

        override fun run() {
            while (_run) {
                var c: Canvas? = null
                try {
                    c = mHolder.lockCanvas()
                    synchronized(mHolder) {
                        mapView.onDraw(c)
                    }
                } finally {
                    if (c != null) {
                        mHolder.unlockCanvasAndPost(c)
                    }
                }
            }

        }
    }

    fun clickPoint(xPoint: Float, yPoint: Float) {
        val statusBarHeight: Int
        // On SDK 19 and up the offset is 0. Below that, the window frame top is subtracted when
        // the SDK is above 11.
        if (Build.VERSION.SDK_INT >= 19) statusBarHeight = 0
        else {
            val rect = Rect()
            getWindowVisibleDisplayFrame(rect)
            statusBarHeight = rect.top // status bar height
        }
        val yPoint = if (Build.VERSION.SDK_INT > 11) yPoint - statusBarHeight else yPoint

        //drag 시동안 변화된 gap 값을 적용한다.
        val gapX = ((mapX / zoom - xPoint / zoom) / 2).toFloat()
        val gapY = ((mapY / zoom - yPoint / zoom) / 2).toFloat()


        val mapRealX = -(gapX / mapScale).toInt()
        val mapRealY = -(gapY / mapScale).toInt()


        val data = ArrayList<HashMap<Any, Any>>()
        // Takes every stop within 6 map units either way, with BETWEEN bounds inclusive.
        val query = String.format("select * from stops where (pointx between %d and  %d) and (pointy between %d and %d)", mapRealX - 6, mapRealX + 6, mapRealY - 6, mapRealY + 6)
        DatabaseUtil.getInstance().query(GrounzNewYork.NEWYORK_DB, query, data)
        IdLog.d(tag, query+":"+data)

        //routh point 에 해당하는 값을 추출한다.
        data.forEach {

            // Each returned row needs a stop_id, or this throws.
            val stopId = it["stop_id"]!!.toString()
            //해당 stop_id 에 해당하는 루트 리스트를 가져온다.
            val routes = LineUtil.getRouteIdSameStopId(stopId)

            it["stations"] = routes
        }

        // The callback fires only when at least one stop was hit.
        if (!data.isEmpty()) {
            callBack.onGetStationDataAtSingleTouch(data)
        }


    }


}
