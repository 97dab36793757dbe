/*
 * Downloads one video over HTTP with OkHttp into an app cache folder, resuming a partial file with
 * a Range request, then publishes it to the shared Downloads/Qdownloader folder and records each
 * stage in the database. startDownload runs the transfer on a single-thread executor. Meanwhile a
 * ProgressTracker polls the growing file's length once a second on a separate HandlerThread and
 * turns it into database progress, a notification bar and onProgress calls. pauseDownload and
 * cancelDownload stop that polling and interrupt the worker; the paused flag tells the worker's
 * catch blocks whether a failure is a pause. Listener callbacks are posted to the main thread, and
 * videoStatus is set to 1 at start, 4 on pause, 3 on failure and 2 once published.
 */
package app.download.task

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.MediaStore
import android.text.format.Formatter
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.app.NotificationCompat
import com.selrelio.justvideodownload.R
import com.selrelio.justvideodownload.db.MainDataBase
import com.selrelio.justvideodownload.db.download.DownloadDao
import com.selrelio.justvideodownload.utils.DownloadActionReceiver
import com.selrelio.justvideodownload.utils.UriUtils
import com.selrelio.justvideodownload.utils.videoDownload.VideoModel
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.nio.channels.FileChannel
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlin.math.min

/**
 * One instance serves one VideoModel. The constructor opens the database, starts a HandlerThread
 * and, on Android 8 and later, registers the notification channel.
 */
class DownloadTask(
    private val context: Context,
    private val videoItem: VideoModel,
    private val listener: DownloadListener,
    private val showNotification: Boolean
) {

    /**
     * Callbacks for one download. This class posts every one of them through mainHandler, so they
     * run on the main thread, never on the download worker.
     */
    interface DownloadListener {
        fun onProgress(videoModel: VideoModel, progress: Int)
        fun onError(videoModel: VideoModel, error: String)
        fun onStart(videoModel: VideoModel)
        fun onComplete(videoModel: VideoModel)
    }

    private var notificationBuilder: NotificationCompat.Builder? = null
    /**
     * The same ID names the channel created in init and the builder in buildNotification; on
     * Android 8 and later a notification shows only on a registered channel.
     */
    private val CHANNEL_ID = "556235"
    /**
     * Set by pauseDownload before it interrupts the worker and read in the worker's catch blocks
     * to tell a pause from a failure; startDownload clears it again.
     */
    private var paused: Boolean = false
    /**
     * Handle of the task last submitted by startDownload; pause and cancel use it to interrupt the
     * worker and to check whether the task has finished.
     */
    private var downloadFuture: Future<*>? = null

    /**
     * One worker thread per instance, so a second startDownload call queues behind a running one
     * instead of running beside it.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val dao: DownloadDao = MainDataBase
        .Companion.getDatabase(context)!!
        .downloadDao
    private val notificationManager: NotificationManager
    /**
     * Created once the total size is known, either from the stored size or from the response.
     */
    private var progressTracker: ProgressTracker? = null
    /**
     * Runs on the HandlerThread made in init and carries only the repeating ProgressTracker posts,
     * so removeCallbacksAndMessages(null) on it stops progress polling.
     */
    private val workHandler: Handler
    val mainHandler: Handler = Handler(Looper.getMainLooper())


    /**
     * Stops polling and interrupts the transfer without changing videoStatus. Before any
     * startDownload call there is no future, so nothing is cancelled and the notification stays.
     */
    fun cancelDownload() {
        Log.d("TEST", "deleteCall")
        workHandler.removeCallbacksAndMessages(null)
        // Check if a download is in progress before attempting to cancel
        downloadFuture?.let {
            it.cancel(true) // Interrupt if running
            notificationManager.cancel(videoItem.taskId)
        }
    }

    init {
        Log.d("TEST", "videoName::"+videoItem.name)
        val workThread = HandlerThread("downloadStartedThread")
        workThread.start()
        // The looper exists only after start(), so the thread is started before the Handler is
        // built on it.
        workHandler = Handler(workThread.looper)
        // notification build
        notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "Download Notification",
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
            notificationManager.getNotificationChannel(CHANNEL_ID)
        }
    }

    fun startDownload() {
        // Cleared so that failures in a resumed run are again marked as failures by the catch
        // blocks.
        paused = false
        downloadFuture = executor.submit {
            // Drops any tracker still posted from an earlier run, so only this run's tracker
            // ticks.
            workHandler.removeCallbacksAndMessages(null)
            try {
                // Set the connection parameters and establish the connection
                val request = Request.Builder()
                val client = OkHttpClient.Builder().build()
                val downloadFileName = videoItem.name + "." + videoItem.type
                val filePath = getCacheDownloadDir(context)
                // Goes on when the cache path exists or one of the create calls succeeds; when all
                // three return false the body is skipped with no status change and no callback.
                if (filePath.exists() || filePath.mkdir() || (filePath.createNewFile())) {
                    // Writes to the database only when the status actually changes.
                    if (videoItem.videoStatus != 1) {
                        videoItem.videoStatus = 1
                        dao.update(videoItem)
                    }

                    val totalBytesStr = videoItem.size
                    val totalBytes: Long =
                        if (totalBytesStr == null || totalBytesStr.isEmpty()) 0 else totalBytesStr.toLong()
                    var downloadedBytes: Long = 0
                    // Open streams and handle file operations
                    val downloadFile = fileInsideDir(filePath, downloadFileName)
                    // The tracker's first run happens here on the worker thread; each later tick
                    // runs on workHandler.
                    if (totalBytes > 0) {
                        progressTracker = ProgressTracker(downloadFile, totalBytes)
                        progressTracker?.run()
                    }
                    mainHandler.post{
                        listener.onStart(videoItem)
                    }
                    // The builder must exist before updateActionNotification below, which returns
                    // early without it.
                    buildNotification()
                    if (downloadFile.exists()) {
                        downloadedBytes = downloadFile.length()
                        // An existing partial file is resumed. For example, 1000 bytes on disk
                        // sends "Range: bytes=1000-", and the body is appended when the server
                        // answers 206 Partial Content; a server that ignores the range sends the
                        // whole file, which then replaces the part.
                        request.header("Range", "bytes=$downloadedBytes-")
                    } else {
                        // For a fresh download the cache path is stored on the item; a resumed
                        // file keeps whatever path the item already holds.
                        videoItem.filePath = downloadFile.absolutePath
                    }
                    val safeUrl = videoItem.link.toString()
                    request.url(safeUrl)

                    // execute() blocks the worker until headers arrive; an interrupt from pause or
                    // cancel during this wait lands in the outer catch.
                    val response = client.newCall(request.build()).execute()
                    // An error answer (404, 500...) carries no file; the outer catch marks it failed.
                    if (!response.isSuccessful) {
                        response.close()
                        throw IOException("HTTP ${response.code}")
                    }
                    val body = response.body
                    // With no stored size, the size is taken from this response. OkHttp's
                    // contentLength() is -1 when the server sends no length; then no size is
                    // stored and progress is not tracked.
                    if (totalBytes <= 0 && body != null && body.contentLength() > 0) {
                        val remaining = body.contentLength()
                        videoItem.size = remaining.toString()
                        dao.update(videoItem)
                        progressTracker = ProgressTracker(downloadFile, remaining)
                        progressTracker?.run()
                    }
                    // Shows the pause and cancel buttons once the response has been accepted.
                    updateActionNotification(videoItem)
                    val source = body!!.source()
                    val bufferedInputStream = BufferedInputStream(body.byteStream())
                    // Appends only on 206 Partial Content; any other success code truncates the
                    // file and writes the body from its first byte.
                    val outputStream = FileOutputStream(downloadFile, response.code == HttpURLConnection.HTTP_PARTIAL)
                    // Copies the body in 1,024-byte chunks; the tracker measures progress from the
                    // file length, not from these reads.
                    val dataBuffer = ByteArray(1024)
                    var bytesRead: Int
                    try {
                        // Read bytes from the stream and write them to the file
                        while (bufferedInputStream.read(dataBuffer).also { bytesRead = it } != -1) {
                            outputStream.write(dataBuffer, 0, bytesRead)
                        }
                        // Close the streams and release resources
                        bufferedInputStream.close()
                        outputStream.flush()
                        outputStream.close()

                        // Polling stops before publishing, so no progress tick runs after the
                        // completion update.
                        workHandler.removeCallbacksAndMessages(null)

                        // Publishes the finished cache file and marks the item complete; an
                        // exception thrown here also reaches the catch below.
                        saveToMediaStore(downloadFile)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        workHandler.removeCallbacksAndMessages(null)
                        // A pause keeps its status 4 and its resume notification; any other
                        // failure is marked and reported by the outer catch.
                        if (!paused) throw e
                    } finally {
                        // Also releases both streams when the read loop throws, as it does on a
                        // pause.
                        bufferedInputStream.close()
                        outputStream.close()
                    }
                }
            } catch (e: java.lang.Exception) {
                Log.d("TEST", "Exception")
                e.printStackTrace()
                workHandler.removeCallbacksAndMessages(null)
                // The notification is removed on any failure that reaches this catch. A pause
                // whose interrupt lands outside the read loop arrives here too: it keeps status 4
                // but still posts onError.
                notificationManager.cancel(videoItem.taskId)
                if (!paused) {
                    videoItem.videoStatus = 3
                    dao.update(videoItem)
                }
                mainHandler.post{
                    listener.onError(videoItem, e.toString())
                }
            }
        }
    }

    /**
     * Resolves fileName inside baseDir and rejects any result outside it. With base
     * /cache/Qdownloader, "clip.mp4" gives /cache/Qdownloader/clip.mp4, while "../clip.mp4"
     * canonicalizes to /cache/clip.mp4 and throws. The trailing separator in the check also
     * rejects a sibling such as /cache/Qdownloader2/clip.mp4.
     */
    private fun fileInsideDir(baseDir: File, fileName: String): File {
        val file = File(baseDir, fileName)
        val basePath = baseDir.canonicalPath
        if (!file.canonicalPath.startsWith(basePath + File.separator)) {
            throw IOException("Invalid download file name: $fileName")
        }
        return file
    }

    fun pauseDownload() {
        Log.d("TEST", "pauseCall")
        workHandler.removeCallbacksAndMessages(null)
        // Nothing is marked paused unless a task submitted by startDownload is still running, so a
        // finished or failed download keeps its status when every task is paused.
        if (downloadFuture != null && !downloadFuture!!.isDone) {
            // paused must be true before cancel(true) interrupts the worker, because the worker's
            // catch blocks read it to keep status 4 instead of writing 3.
            paused = true
            videoItem.videoStatus = 4
            dao.update(videoItem)
            // Rebuilds the notification so its first button reads resume and sends the resume
            // action.
            updateActionNotification(videoItem)
            downloadFuture!!.cancel(true)
        }
    }

    /**
     * Called by saveToMediaStore below Android 10. It copies the cache file into the public
     * Downloads/Qdownloader folder through a channel transfer, then completes the item with the
     * same fields as the MediaStore path: both paths, progress 100 and status 2.
     */
    fun copyToDownloads(file: File) {
        val copyFile: File = File(
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
            ).toString() + "/Qdownloader", file.name
        )
        // mkdir creates only the Qdownloader level, not any missing parent.
        if (copyFile.parentFile != null) {
            if (copyFile.parentFile != null && !copyFile.parentFile!!.exists()) {
                copyFile.parentFile?.mkdir()
            }
        }
        val channelOfFileFrom: FileChannel = FileInputStream(file).channel
        // FileOutputStream creates or truncates the target, so an earlier copy with the same name
        // is overwritten.
        val channelOfFileTo: FileChannel = FileOutputStream(copyFile).channel
        try {
            channelOfFileFrom.transferTo(0, channelOfFileFrom.size(), channelOfFileTo)
        } finally {
            channelOfFileFrom.close()
            channelOfFileTo.close()
        }
        // This runs only after a copy that did not throw, with both channels closed.
        val intent = Intent(
            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE
        )
        // Asks the media scanner to index the copy so it appears in MediaStore queries.
        intent.data = Uri.fromFile(copyFile)
        context.sendBroadcast(intent)
        videoItem.filePath = copyFile.absolutePath
        videoItem.fileLocation = copyFile.absolutePath
        videoItem.progress = 100
        videoItem.videoStatus = 2
        dao.update(videoItem)
        notificationManager.cancel(videoItem.taskId)
        mainHandler.post {
            listener.onComplete(videoItem)
        }
    }

    /**
     * On Android 10 and later inserts a row into MediaStore.Downloads under Downloads/Qdownloader
     * and streams the cache file into it through the content resolver.
     */
    private fun saveToMediaStore(downloadedFile: File) {
        val contentResolver = context.contentResolver
        var filePath = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, downloadedFile.name)
                // The type comes from the file extension, so clip.mp4 gives video/mp4; an unknown
                // extension leaves the column null.
                put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(downloadedFile.path))
                put(MediaStore.MediaColumns.SIZE, downloadedFile.length())
                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + File.separator + "Qdownloader"
                )
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }

            val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
            var uriStr: String? = null

            // When insert returns null this block is skipped, so the item is not marked complete
            // and no callback is posted.
            uri?.let {
                var outputStream: OutputStream? = null
                try {
                    outputStream = contentResolver.openOutputStream(it)

                    val buffer = ByteArray(1024)
                    var count: Int
                    val fileInputStream = BufferedInputStream(FileInputStream(downloadedFile.absoluteFile))
                    try {
                        while ((fileInputStream.read(buffer, 0, buffer.size)).also { count = it } != -1) {
                            outputStream?.write(buffer, 0, count)
                        }
                        outputStream?.flush()
                    } finally {
                        fileInputStream.close()
                    }

                    // The path built from UriUtils is what gets stored on the item and sent to the
                    // media scanner.
                    uriStr = UriUtils.getPath(context, it).toString()

                    val intent = Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE
                    )
                    intent.data = Uri.fromFile(File(uriStr))
                    context.sendBroadcast(intent)
                    if (uriStr != null) {
                        filePath = uriStr
                    }
                    // Completion is recorded only after the whole file has been copied into the
                    // new row.
                    videoItem.filePath = filePath
                    videoItem.fileLocation = filePath
                    videoItem.progress = 100
                    videoItem.videoStatus = 2
                    dao.update(videoItem)
                    notificationManager.cancel(videoItem.taskId)
                    mainHandler.post {
                        listener.onComplete(videoItem)
                    }

                } catch (e: IOException) {
                    throw e
                } finally {
                    outputStream?.close()
                }
            }
        } else {
            // For older versions, use traditional file operations
            copyToDownloads(downloadedFile)

        }
    }

    companion object FileHelper {
        private fun getCacheDownloadDir(context: Context): File {
            // Path under the app's external cache folder; startDownload creates the folder when it
            // is missing.
            val filePath = File("${context.externalCacheDir?.absolutePath}/Qdownloader")
            if (filePath.exists()) {
                filePath.mkdir()
            }
            return filePath
        }

        var executor: ThreadPoolExecutor = ThreadPoolExecutor(10, 128, 1, TimeUnit.SECONDS,
            LinkedBlockingQueue())

        /**
         * Maps a path's extension to a MIME type through the platform table and returns null when
         * the extension has no known type.
         */
        fun getMimeType(url: String?): String? {
            var type: String? = null
            val extension = MimeTypeMap.getFileExtensionFromUrl(url)
            if (extension != null) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            }
            return type
        }
    }


    /**
     * Creates the builder for this run without showing anything yet; updateActionNotification and
     * updateProgressNotification post it. setOnlyAlertOnce keeps the once-a-second updates from
     * alerting again, and setOngoing keeps the notification from being swiped away.
     */
    private fun buildNotification() {
        if (!showNotification) {
            return
        }
        notificationBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
        notificationBuilder!!.setContentTitle(videoItem.name + "." + videoItem.type)
        notificationBuilder!!.setSmallIcon(R.mipmap.ic_launcher_round)
        notificationBuilder!!.setOngoing(true)
        notificationBuilder!!.setOnlyAlertOnce(true)
    }

    /**
     * Rebuilds the buttons from the current status: status 4 offers resume, any other status
     * offers pause, plus a cancel that sends delete. mActions is restricted API, hence the
     * suppression, and clearing it keeps repeated calls from stacking buttons. Request codes 11 +
     * taskId and 22 + taskId keep the two PendingIntents apart (taskId 5 gives 16 and 27).
     * FLAG_UPDATE_CURRENT replaces the extras of an existing intent, so the action string
     * switches.
     */
    @SuppressLint("RestrictedApi")
    private fun updateActionNotification(videoModel: VideoModel) {
        // A pause can come before buildNotification has created the builder.
        if (!showNotification || notificationBuilder == null) {
            return
        }
        val resumeIntent = Intent(context, DownloadActionReceiver::class.java)
        resumeIntent.putExtra("videoData", videoModel)
        resumeIntent.putExtra("action", if ((videoModel.videoStatus == 4)) "resume" else "pause")

        val deleteIntent = Intent(context, DownloadActionReceiver::class.java)
        deleteIntent.putExtra("videoData", videoModel)
        deleteIntent.putExtra("action", "delete")
        notificationBuilder!!.mActions.clear()
        val resumependingIntent = PendingIntent.getBroadcast(
            context, 11 + videoModel.taskId,
            resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val deletePendingIntent = PendingIntent.getBroadcast(
            context, 22 + videoModel.taskId,
            deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        notificationBuilder!!.addAction(
            R.mipmap.ic_launcher_foreground,
            context.resources.getString(if ((videoModel.videoStatus == 4)) R.string.resume else R.string.pause),
            resumependingIntent
        )
        notificationBuilder!!.addAction(
            R.mipmap.ic_launcher_foreground,
            context.resources.getString(R.string.cancel),
            deletePendingIntent
        )
        // The task ID also serves as the notification ID, which the cancel calls in this class
        // use.
        notificationManager.notify(videoModel.taskId, notificationBuilder!!.build())
    }

    /**
     * Shows text such as "2.5 MB/10 MB   25%" and a determinate bar out of 100; the percent is
     * read from the item, which ProgressTracker sets just before calling.
     */
    private fun updateProgressNotification(videoModel: VideoModel, existingLength: String, newLength: String) {
        if (!showNotification) {
            return
        }
        if (notificationBuilder == null) {
            return
        }
        notificationBuilder!!.setContentText("$existingLength/$newLength   ${videoModel.progress}%")
        notificationBuilder!!.setContentInfo("$existingLength/$newLength   ${videoModel.progress}%")
        notificationBuilder!!.setProgress(100, videoModel.progress, false)
        notificationManager.notify(videoModel.taskId, notificationBuilder!!.build())
    }

    /**
     * Polls the download file's size against totalBytes instead of counting bytes read, so the
     * existing part of a resumed file counts too. The first run is called directly, and each run
     * then reposts itself on workHandler every 1000 ms until removeCallbacksAndMessages(null)
     * clears it.
     */
    private inner class ProgressTracker(private val downloadFile: File, private var totalBytes: Long) : Runnable {
        /**
         * Starts at 0.0, so a 0% reading produces no update.
         */
        private var lastPercent: Double = 0.0
        override fun run() {
            val currentFileSize = downloadFile.length()
            // Rounds up and caps at 100: 2,501 of 10,000 bytes gives 25.01 and so 26, and a file
            // larger than totalBytes still gives 100.
            val percent = min(ceil(((currentFileSize / totalBytes.toDouble()) * 100)), 100.0)
            // Only a changed percent writes the database, refreshes the notification and calls
            // onProgress, so ticks in between cost just one file-length read.
            if (lastPercent != percent) {
                lastPercent = percent
                videoItem.progress = lastPercent.toInt()
                dao.update(videoItem)
                val downloaded = Formatter.formatFileSize(context, downloadFile.length())
                val total = Formatter.formatFileSize(context, totalBytes)
                updateProgressNotification(videoItem, downloaded, total)
                // Copied into a local value because lastPercent may change on a later tick before
                // the main thread runs the post.
                val reportedPercent = lastPercent
                mainHandler.post{
                    listener.onProgress(videoItem, reportedPercent.toInt())
                }
            }
            // Reschedules even when nothing changed, so polling goes on until a remove call clears
            // it.
            workHandler.postDelayed(this, 1000)
        }
    }

}
