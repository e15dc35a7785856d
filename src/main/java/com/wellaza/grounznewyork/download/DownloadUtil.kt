/*
 * Wraps the system DownloadManager to fetch a file over Wi-Fi into the app's external files
 * directory and report its progress. init must run with a Context before getInstance returns
 * anything but null. startDownload enqueues the request and keeps the id in latestId. It then
 * polls that id inside a block handed to ThreadPoolManager.run, passing byte counts to working and
 * calling finish on success. stopDownload removes the last enqueued download.
 */
package com.wellaza.grounznewyork.download

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import com.wellaza.grounznewyork.R
import com.ixlalix.IdLog
import com.ixlalix.common.ThreadPoolManager

class DownloadUtil private constructor(mContext: Context) {
    private val mContext: Context = mContext
    private var downloadManager: DownloadManager?=null
    /**
     * A second startDownload overwrites this id, so stopDownload and any poll loop still running
     * switch to the newer download.
     */
    private var latestId: Long=0

    interface DoWorkInterface{
        fun working(bytes_downloaded: Int, bytes_total: Int)
        fun finish()
    }

    fun startDownload(url: String, workInterface: DoWorkInterface) {
        DownloadUtil.workInterface=workInterface
        val requestNew = DownloadManager.Request(Uri.parse(url))
        val pathSegments = Uri.parse(url).pathSegments
        IdLog.d(TAG, "$pathSegments")
        requestNew.setTitle(mContext.getText(R.string.app_name))
        requestNew.setDescription(mContext.resources.getString(R.string.download_description))
        // Without Wi-Fi the download waits and the poll loop keeps running.
        requestNew.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
        // The saved file takes the URL's last path segment, so a path /files/map.zip gives
        // map.zip; the URL needs at least one path segment.
        requestNew.setDestinationInExternalFilesDir(mContext, null, pathSegments[pathSegments.size - 1])
        requestNew.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
        downloadManager = mContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadManager?.run {
            latestId= enqueue(requestNew)
        }
        // Poll the download's progress until it has succeeded or failed; finish follows a success
        ThreadPoolManager.run {
            var running=true
            var status=0
            while (running) {
                val query = DownloadManager.Query()
                query.setFilterById(latestId)
                val cursor = downloadManager!!.query(query)
                if (cursor.moveToFirst()) {
                    val bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    // Success or failure ends the loop after this pass, so working still receives
                    // the final byte counts.
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        running=false
                    }
                    workInterface.working(bytesDownloaded, bytesTotal)
                } else {
                    // The row is gone, for example after stopDownload removed it, so polling ends
                    // without calling finish.
                    running=false
                }
                cursor.close()
            }
            if (status == DownloadManager.STATUS_SUCCESSFUL) workInterface.finish()
        }
    }

    fun stopDownload() {
        downloadManager?.remove(latestId)
    }

    companion object {
        val TAG = "DownloadUtil"
        private var instance: DownloadUtil? = null
        lateinit var workInterface: DoWorkInterface

        fun getInstance(): DownloadUtil? {
            return instance
        }

        fun init(context: Context) {
            if (instance == null) {
                instance = DownloadUtil(context)
            }
        }
    }
}
