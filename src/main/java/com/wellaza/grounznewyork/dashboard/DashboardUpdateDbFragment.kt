/*
 * Shows whether a newer database or map is available and runs the update when the user taps a
 * round button. setInit compares version strings stored in preferences and decides which view to
 * show. Each tap or permission grant calls executeOrder, which runs one step per call and keeps a
 * shared step counter: download the database archive, download the map archive, rebuild the map,
 * then finish. Each download callback calls executeOrder again when it ends, so the steps run one
 * after another. Progress across both archives is summed into one percentage, which is drawn onto
 * the button over two ring bitmaps made once in onCreate.
 */
package com.wellaza.grounznewyork.dashboard

import android.Manifest
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.wellaza.grounznewyork.GrounzNewYork
import com.wellaza.grounznewyork.MainActivity
import com.wellaza.grounznewyork.R
import com.wellaza.grounznewyork.download.DownloadUtil
import com.wellaza.grounznewyork.util.SVGUtil
import com.wellaza.grounznewyork.view.GrounzFragment
import com.ixlalix.IdLog
import com.ixlalix.common.UiThreadManager
import com.ixlalix.util.DatabaseUtil
import com.ixlalix.util.PreferenceUtil
import com.ixlalix.util.StringUtil

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * Only one download runs at a time, because the next step starts only from the previous step's
 * finish callback or skip branch.
 */
class DashboardUpdateDbFragment : GrounzFragment() {
    private lateinit var cell: View
    private lateinit var comment: TextView

    /**
     * Shows the combined download size in MB and the online version below it.
     */
    private lateinit var file_info: TextView
    /**
     * Last percentage computed by the download callback; it is copied into now_progress inside a
     * UI-thread post.
     */
    private var progress = 0

    /**
     * Idle button background: a translucent white disc whose inner disc is redrawn much fainter by
     * the SRC_IN paint.
     */
    private lateinit var baseBitmap: Bitmap
    /**
     * Opaque ring with a transparent centre; makeUpdateButton uses it as a mask so the progress
     * arc appears as a ring segment.
     */
    private lateinit var progressBitmap: Bitmap
    /**
     * Sum of the stored file_size values of the archives that still need downloading; it is the
     * denominator for progress.
     */
    private var total_file_size = 0
    /**
     * Bytes already finished before the current download; it is set to the database size once that
     * archive is done.
     */
    private var completedBytes = 0
    /**
     * Registered in onCreate and unregistered in onDestroy on the same activity; the two calls
     * must stay paired.
     */
    private val completeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }
    /**
     * Percentage currently drawn, used to redraw the button when the user taps it.
     */
    private var now_progress = 0
    /**
     * Step index read by executeOrder: 0 is the database, 1 the map, 2 map rebuild, 3 or more
     * finish. It is never reset, so the sequence runs once per fragment instance.
     */
    private var order = 0
    lateinit var updateButton: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered with requireActivity(), so onDestroy must unregister it from the activity as
        // well.
        requireActivity().registerReceiver(completeReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        // Both bitmaps are square with this side. Half of it is the centre and outer radius. For
        // example, 270 px gives an outer radius of 135 and an inner radius of 100 (270 / 2.7).
        val updateButtonSize = getDimen(R.dimen.update_button_size)
        baseBitmap = Bitmap.createBitmap(updateButtonSize, updateButtonSize, Bitmap.Config.ARGB_8888)
        var canvas = Canvas(baseBitmap)
        val baseCirclePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x33FFFFFF }
        val crossPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x33000000
            // SRC_IN keeps the source colour at the alpha already on the canvas, so the inner disc
            // only alters pixels the outer disc painted.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        }
        canvas.drawCircle((updateButtonSize / 2).toFloat(), (updateButtonSize / 2).toFloat(), (updateButtonSize / 2).toFloat(), baseCirclePaint)
        canvas.drawCircle((updateButtonSize / 2).toFloat(), (updateButtonSize / 2).toFloat(), updateButtonSize / 2.7f, crossPaint)
        progressBitmap = Bitmap.createBitmap(updateButtonSize, updateButtonSize, Bitmap.Config.ARGB_8888)
        val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xffccd0b0.toInt()
        }
        // Transparent with SRC_IN sets the inner disc's alpha to zero, cutting a hole in the ring
        // drawn next.
        crossPaint.color = Color.TRANSPARENT
        canvas = Canvas(progressBitmap)
        canvas.drawCircle((updateButtonSize / 2).toFloat(), (updateButtonSize / 2).toFloat(), (updateButtonSize / 2).toFloat(), progressPaint)
        canvas.drawCircle((updateButtonSize / 2).toFloat(), (updateButtonSize / 2).toFloat(), updateButtonSize / 2.7f, crossPaint)
    }

    override val layoutResource: Int get() {
        return R.layout.fragment_dashboard_update_db
    }

    override fun Initialize(view: View) {
        cell = view.findViewById(R.id.cell)
        comment = view.findViewById(R.id.comment)
        file_info = view.findViewById(R.id.file_information)
        updateButton = view.findViewById(R.id.circle_graphic)
        // API 16 and newer use the background property; older versions use the older setter with
        // the same drawable.
        if (Build.VERSION.SDK_INT >= 16) {
            updateButton.background = BitmapDrawable(resources, baseBitmap)
        } else {
            updateButton.setBackgroundDrawable(BitmapDrawable(resources, baseBitmap))
        }
        updateButton.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The permission request is made only when both permissions are denied; otherwise
                // the sequence starts at once.
                if (requireActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                        requireActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                ) {
                    //READ_EXTERNAL_STORAGE 권한 없음
                    requestPermissions(
                            arrayOf(
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ), 10
                    )
                } else {
                    // On the first tap now_progress is 0, so the button shows an empty ring and 0
                    // % until the first callback arrives.
                    updateButton.setImageBitmap(makeUpdateButton(now_progress.toFloat()))
                    executeOrder()
                }
            } else {
                updateButton.setImageBitmap(makeUpdateButton(now_progress.toFloat()))
                executeOrder()
            }
        }
        // Must run after the views above are assigned, since setInit writes to all of them.
        setInit()
    }

    fun setInit() {
        // Versions are stored as strings, and toLong throws NumberFormatException if one is not
        // numeric. The default "0" covers keys that are absent.
        val online_version = PreferenceUtil.getString(requireContext(), UPDATE, MAX_VERSION_NEW, "0").toLong()
        // Current version is the higher of the two archive versions. With database 3 and map 5
        // against online 5, no update is offered.
        val current_version = Math.max(PreferenceUtil.getString(requireContext(), UPDATE_DB, VERSION_OLD, "0").toLong(), PreferenceUtil.getString(requireContext(), UPDATE_SVG, VERSION_OLD, "0").toLong())
        // A test launch URI forces the update view even when versions match.
        if (current_version >= online_version && !checkTestUpdate()) {
            //current db version
            comment.text = getString(R.string.current_db_version, current_version.toString())
            file_info.visibility = View.GONE
            updateButton.visibility = View.GONE
            cell.layoutParams.height = getDimen(R.dimen.dashboard_update_db_height_2)
        } else {
            //new db available
            comment.setText(R.string.new_db_msg)
            // -1 selects the text label branch of makeUpdateButton.
            updateButton.setImageBitmap(makeUpdateButton(-1f))
            // Reset so repeated calls do not add the sizes twice.
            total_file_size = 0
            // An archive's size counts only when its new version is above its old one and a
            // file_size key exists.
            if (PreferenceUtil.getString(requireActivity(), UPDATE_DB, VERSION_NEW, "0").toLong() > PreferenceUtil.getString(requireActivity(), UPDATE_DB, VERSION_OLD, "0").toLong()) {
                if (PreferenceUtil.contains(requireContext(), UPDATE_DB, "file_size")) {
                    total_file_size += PreferenceUtil.getString(requireContext(), UPDATE_DB, "file_size").toInt()
                }
            }
            if (PreferenceUtil.getString(requireActivity(), UPDATE_SVG, VERSION_NEW, "0").toLong() > PreferenceUtil.getString(requireActivity(), UPDATE_SVG, VERSION_OLD, "0").toLong()) {
                if (PreferenceUtil.contains(requireContext(), UPDATE_SVG, "file_size")) {
                    total_file_size += PreferenceUtil.getString(requireContext(), UPDATE_SVG, "file_size").toInt()
                }
            }
            // Bytes are divided by 1024 as integers first, then as a float. 6,291,456 bytes gives
            // 6144, then 6.0, shown as 6.0MB.
            file_info.text = String.format("%.1fMB\n%s", (total_file_size / 1024).toFloat() / 1024, online_version.toString())
            file_info.visibility = View.VISIBLE
            updateButton.visibility = View.VISIBLE
            cell.layoutParams.height = getDimen(R.dimen.dashboard_update_db_height_1)
        }
    }

    override fun onDestroy() {
        // Unregistered before super so the activity is still reachable through requireActivity().
        requireActivity().unregisterReceiver(completeReceiver)
        super.onDestroy()
    }

    /**
     * True only when the launching intent's data URI has a host starting with "dalTest". A missing
     * activity, URI or host returns false.
     */
    private fun checkTestUpdate(): Boolean {
        val activity = activity
        activity?.let {
            if (it.intent != null) {
                val intent = it.intent
                if (intent.data != null) {
                    val data = it.intent.data
                    if (data != null && data.host != null) {
                        return data.host!!.startsWith("dalTest")
                    }
                }
            }
        }
        return false
    }

    /**
     * Each call posts one runnable that consumes one step. Follow-up steps call this again instead
     * of looping, so downloads can finish before the next step runs.
     */
    private fun executeOrder() {
        val runnable = Runnable {
            // Clearing the listener stops taps during the update from starting a second sequence.
            updateButton.setOnClickListener(null)
            // The value is read before the increment. For example, with the database current and
            // the map new: 0 skips, 1 downloads the map, its finish runs 2, then 3 finishes.
            when (order++) {
                0 -> if (PreferenceUtil.getString(requireActivity(), UPDATE_DB, VERSION_NEW, "0").toLong() > PreferenceUtil.getString(requireActivity(), UPDATE_DB, VERSION_OLD, "0").toLong()) {
                    //download NEWYORK_DB
                    IdLog.d(TAG, "download NEWYORK_DB")
                    downloadStart(UPDATE_DB)
                } else {
                    //NEWYORK_DB skip
                    IdLog.d(TAG, "download NEWYORK_DB skip")
                    // With order now 1, the next post checks the map.
                    executeOrder()
                }

                1 -> if (PreferenceUtil.getString(requireActivity(), UPDATE_SVG, VERSION_NEW, "0").toLong() > PreferenceUtil.getString(requireActivity(), UPDATE_SVG, VERSION_OLD, "0").toLong()) {
                    //download MAP
                    IdLog.d(TAG, "download MAP")
                    downloadStart(UPDATE_SVG)
                } else {
                    //MAP skip
                    IdLog.d(TAG, "download MAP skip")
                    // The extra increment skips the map rebuild step, so the next post reaches the
                    // finish branch directly.
                    order++
                    executeOrder()
                }

                2 -> {
                    //make svg
                    IdLog.d(TAG, "generate MAP")
                    (requireActivity() as MainActivity).RefreshMapFromFilesFolder()
                    executeOrder()
                }

                else -> {
                    IdLog.d(TAG, "download DONE")
                    initializeDatabase()
                    file_info.visibility = View.GONE
                    updateButton.visibility = View.GONE
                    cell.layoutParams.height = getDimen(R.dimen.dashboard_update_db_height_2)
                    // Copying the new maximum version into the old key records that the online
                    // version has been applied.
                    PreferenceUtil.setString(requireContext(), UPDATE, MAX_VERSION_OLD, PreferenceUtil.getString(requireContext(), UPDATE, MAX_VERSION_NEW))
                    // Only archives whose extraction succeeded had their old version raised in
                    // finish, so this may still show a lower version.
                    val current_version = Math.max(PreferenceUtil.getString(requireContext(), UPDATE_DB, VERSION_OLD, "0").toLong(), PreferenceUtil.getString(requireContext(), UPDATE_SVG, VERSION_OLD, "0").toLong())
                    comment.text = getString(R.string.current_db_version, current_version.toString())
                }
            }
        }
        // Download callbacks may arrive off the main thread, so each step runs its view work
        // through the UI thread manager.
        UiThreadManager.runOnUiThread(runnable)
    }

    /**
     * Reads the URL from the preference group given by name. An invalid URL skips straight to the
     * next step.
     */
    private fun downloadStart(name: String) {
        val url = PreferenceUtil.getString(requireContext(), name, "url")
        if (StringUtil.isValidString(url)) {
            val slice = url.split("/").dropLastWhile { it.isEmpty() }.toTypedArray()
            // getInstance() is asserted non-null and throws if it returns null.
            DownloadUtil.getInstance()!!.startDownload(url, object : DownloadUtil.DoWorkInterface {
                override fun working(bytes_downloaded: Int, bytes_total: Int) {
                    // Progress counts across both archives. completedBytes holds the database size
                    // once that archive is done, so the map download continues from there. With a
                    // 4 MB database and a 6 MB map, 3 MB into the map gives (3 + 4) * 100 / 10 =
                    // 70. The Long multiply keeps bytes * 100 from overflowing Int past about 21
                    // MB. Without a known size there is no progress to show.
                    if (total_file_size == 0) return
                    progress = ((bytes_downloaded + completedBytes) * 100.toLong() / total_file_size).toInt()
                    // Only the UI thread updates now_progress and the button image.
                    UiThreadManager.runOnUiThread {
                        now_progress = progress
                        updateButton.setImageBitmap(makeUpdateButton(now_progress.toFloat()))
                    }
                }

                override fun finish() {
                    //UNZIP
                    var dest: File
                    // A URL containing ".db." targets the app database file; any other URL is
                    // extracted into the files directory.
                    if (url.contains(".db.")) {
                        //database
                        dest = requireActivity().getDatabasePath(GrounzNewYork.NEWYORK_DB)
                    } else {
                        //folder
                        dest = requireActivity().filesDir
                    }
                    // The archive is looked up in the app's external files directory under the
                    // URL's last path segment.
                    val zipfile = File(requireActivity().getExternalFilesDir(null), slice[slice.size - 1])
                    // Any exception during extraction clears this flag, leaving the old version in
                    // place so a later run offers the archive again.
                    var unzipped = true
                    // An existing database file is replaced directly. Otherwise the target path is
                    // created as a directory first.
                    if (dest.isFile) {
                        try {
                            unzip(FileInputStream(zipfile), dest)
                        } catch (e: IOException) {
                            unzipped = false
                            e.printStackTrace()
                        } catch (e: Exception) {
                            unzipped = false
                            e.printStackTrace()
                        }
                    } else {
                        if (!dest.exists()) {
                            if (!dest.mkdirs()) {
                                IdLog.e(TAG, "create folder fail $dest")
                            }
                        }
                        try {
                            unzip(FileInputStream(zipfile), dest)
                        } catch (e: IOException) {
                            unzipped = false
                            e.printStackTrace()
                        } catch (e: Exception) {
                            unzipped = false
                            e.printStackTrace()
                        }
                    }
                    // The archive is deleted whether or not extraction succeeded.
                    if (zipfile.delete()) {
                        IdLog.d(TAG, "delete $zipfile")
                    }
                    when (name) {
                        // Later map progress adds the database size. This reads file_size without
                        // a default, unlike setInit.
                        UPDATE_DB -> completedBytes = PreferenceUtil.getString(requireContext(), name, "file_size").toInt()
                        UPDATE_SVG -> {
                        }
                    }
                    // Raising the old version to the new one marks the archive as applied for
                    // setInit and for the step checks.
                    if (unzipped) PreferenceUtil.setString(requireContext(), name, VERSION_OLD, PreferenceUtil.getString(requireContext(), name, VERSION_NEW))
                    executeOrder()
                }
            })
        } else {
            // Without a usable URL the step ends here and the sequence continues.
            executeOrder()
        }
    }

    //progress -1: update, 0~100 : downloading % , 101 if over 100 download complete
    fun makeUpdateButton(progress: Float): Bitmap {
        // Text sizes are multiplied by the scaled density, so 25.333334 at scale 3 gives about 76
        // px.
        val scale = resources.displayMetrics.scaledDensity
        val update_button_size = resources.getDimensionPixelSize(R.dimen.update_button_size)
        val ret = Bitmap.createBitmap(update_button_size, update_button_size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(ret)
        when {
            // Any value above 100 shows the check image, drawn at full button size from an SVG
            // resource.
            progress > 100 -> {
                //draw complete
                val checkMark = SVGUtil.getBitmapFromSVG(requireContext(), R.raw.defaultimage, update_button_size)!!
                canvas.drawBitmap(checkMark, 0f, 0f, null)
            }
            // Covers every value above -1 up to 100, so 0 shows an empty ring with "0 %".
            progress > -1 -> {
                val progressPaint2 = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN) }
                val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = 0xffccd0b0.toInt() }
                val percentPaint = Paint().apply {
                    isAntiAlias = true
                    color = Color.parseColor("#b271f2f7")
                    textAlign = Paint.Align.CENTER
                    textSize = 25.333334f * scale
                    this.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                }
                val percentSignPaint = Paint(percentPaint).apply {
                    textSize = 16f * scale
                    this.typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
                }

                // The sweep starts at the top (-90°) and runs clockwise. 70 % gives 252°.
                canvas.drawArc(RectF(0f, 0f, update_button_size.toFloat(), update_button_size.toFloat()), -90f, 360 * progress / 100, true, progressPaint)
                // Drawn with SRC_IN, the ring bitmap keeps only pixels under the arc and clears
                // the centre, leaving a ring segment.
                canvas.drawBitmap(progressBitmap, 0f, 0f, progressPaint2)
                // "%.0f" rounds to whole numbers, so 69.6 would show as 70. The baseline sits just
                // below the centre.
                canvas.drawText(String.format("%.0f", progress), (update_button_size / 2).toFloat(), (update_button_size / 2).toFloat() * 1.1f, percentPaint)
                // The percent sign is placed below the number, offset by 1.3 times its own text
                // size.
                canvas.drawText("%", (update_button_size / 2).toFloat(), (update_button_size / 2).toFloat() + percentSignPaint.textSize * 1.3f, percentSignPaint)
            }
            else -> {
                val textPaint = Paint().apply {
                    isAntiAlias = true
                    color = Color.parseColor("#b271f2f7")
                    textAlign = Paint.Align.CENTER
                    // The label baseline is lowered by a third of the text size so the text
                    // appears roughly centred.
                    textSize = 12.666667f * scale
                    this.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                }
                //draw text
                canvas.drawText(getString(R.string.update), (update_button_size / 2).toFloat(), (update_button_size / 2).toFloat() + textPaint.textSize / 3, textPaint)
            }
        }
        // A new bitmap is allocated on every call; callers replace the button image with it.
        return ret
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 10 matches the request code used in the click listener.
        if (requestCode == 10) {
            // Only the first result, for READ_EXTERNAL_STORAGE, is checked. An empty result array,
            // as from a cancelled request, stops here.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                return
            }
            executeOrder()
        }
    }

    companion object {
        /**
         * UPDATE holds the old and new maximum versions. UPDATE_DB and UPDATE_SVG each hold old
         * and new versions, url and file_size.
         */
        val UPDATE = "update"
        val UPDATE_DB = "updatedb"
        val UPDATE_SVG = "updatesvg"
        val VERSION_OLD = "old_version"
        val VERSION_NEW = "new_version"
        val MAX_VERSION_OLD = "old_max_version"
        val MAX_VERSION_NEW = "new_max_version"
        val TAG = "DashboardUpdateDbFragment"
        fun newInstance(): DashboardUpdateDbFragment {
            val fragment = DashboardUpdateDbFragment()
            return fragment
        }

        /**
         * Called after the update finishes so the replaced database gets its settings again.
         */
        fun initializeDatabase() {
            DatabaseUtil.getInstance().queryOnce(GrounzNewYork.NEWYORK_DB, "PRAGMA cache_size=6000", null)
            DatabaseUtil.getInstance().queryOnce(GrounzNewYork.NEWYORK_DB, "PRAGMA synchronous=OFF", null)
            DatabaseUtil.getInstance().queryOnce(GrounzNewYork.NEWYORK_DB, "PRAGMA count_changes=OFF", null)
            DatabaseUtil.getInstance().queryOnce(GrounzNewYork.NEWYORK_DB, "PRAGMA temp_store='memory'", null)
        }

        //folder면 해당 folder에 zip 내용을 압축 풀어놓음 ("__MAC" 포함 항목은 제외)
        //database면 zip 항목을 output database파일로 저장
        @Throws(IOException::class)
        fun unzip(zipFile: InputStream, output: File) {
            // Closing in finally also closes the FileInputStream passed in, even when an entry
            // fails.
            val zin = ZipInputStream(zipFile)
            try {
                var ze: ZipEntry?
                while (zin.nextEntry.also { ze = it } != null) {
                    // Safe to assert, because the loop condition has already checked the entry for
                    // null.
                    val name = ze!!.name
                    IdLog.d(TAG, "name: $name")
                    // Directory entries create nothing; only file entries are written.
                    if (ze!!.isDirectory) continue
                    if (name.contains("__MAC")) continue
                    // For a database target every file entry is written over the same output file, so
                    // the last entry in the archive is the one that remains. Each entry is written
                    // beside it first and replaces it only once whole.
                    if (output.absolutePath.contains("databases")) {
                        val part = File(output.path + ".part")
                        fileOutput(zin, part)
                        if (output.exists()) {
                            if (!output.delete()) {
                            }
                        }
                        part.renameTo(output)
                    } else {
                        // An entry named maps/a.svg resolves inside the output folder, while
                        // ../a.svg would fall outside it and be skipped.
                        val file = File(output, name)
                        // skip entries that would land outside the output folder
                        if (!file.canonicalPath.startsWith(output.canonicalPath + File.separator)) continue
                        // Any earlier copy is removed so the entry is written to an empty new
                        // file.
                        if (file.exists()) {
                            if (!file.delete()) {
                            }
                        }
                        // Content is written only when a new file was actually created.
                        if (!file.createNewFile()) {
                        } else {
                            fileOutput(zin, file)
                        }
                    }
                }
            } finally {
                zin.close()
            }
        }

        /**
         * Copies the rest of the current zip entry into the output file in 1 KB chunks.
         */
        @Throws(IOException::class)
        fun fileOutput(zin: ZipInputStream, output: File) {
            val buffer = ByteArray(1024)
            // false truncates any existing content, and use closes the file stream while leaving
            // the zip stream open for the next entry.
            FileOutputStream(output, false).use { fos ->
                var len = zin.read(buffer, 0, buffer.size)
                // ZipInputStream.read returns -1 at the end of the current entry, not at the end
                // of the archive.
                while (len != -1) {
                    fos.write(buffer, 0, len)
                    len = zin.read(buffer, 0, buffer.size)
                }
            }
        }
    }
}
