/*
 * Downloads videos one at a time inside a foreground service, saving each to the app's download
 * folder and recording status and progress through DownloadDao. Start commands and "videoUpdate"
 * broadcasts carry a serialized VideoModel that handleIntent reads on an IO coroutine. It either
 * pauses the running download or, while holding downloadLock, starts a new one. A plain file
 * streams over one HTTP connection and resumes with a Range header. A chunked video goes through
 * downloadVideo, which appends whole chunks and stores the count of finished chunks in a cache
 * file. While a download runs, a DownloadHandler re-posted every second on a fresh HandlerThread
 * writes its progress. When a download ends or pauses, the first unfinished download is fed back
 * into handleIntent; when none is left, shutdownDownload stops the service.
 */
package com.selrelio.justvideodownload.utils.videoDownload

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.selrelio.justvideodownload.AppController
import com.selrelio.justvideodownload.AppUtils
import com.selrelio.justvideodownload.R
import com.selrelio.justvideodownload.db.MainDataBase
import com.selrelio.justvideodownload.db.download.DownloadDao

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.ReadableByteChannel
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock
import kotlin.math.ceil
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Only one download is active at once, and the instance fields below describe that download; the
 * handler, tracker and connection it shares with other threads live in the companion object.
 */
@Suppress("NAME_SHADOWING")
class DownloaderService : Service() {
    /**
     * The declared byte count of the current plain download, parsed from the model's size; the
     * copy loop in handleIntent reads until the file reaches it. It is reset to 0 for chunked
     * downloads.
     */
    private var fileSize: Long = 0
    /**
     * Points at the current target file; DownloadHandler skips its update and stops re-posting
     * while this is null.
     */
    private var outputFile: File? = null
    /**
     * Assigned from MainDataBase on every handleIntent call; all DAO calls are null-safe, so any
     * call made before the first intent does nothing.
     */
    private var videoDao: DownloadDao? = null
    /**
     * A copy of the model's isChunked flag that picks the chunked or the single-stream path in
     * handleIntent.
     */
    private var segmented = false
    /**
     * Holds one whole chunk in memory, so that a chunk cut off by a pause or an IO error is never
     * written to the output file, and the file grows only by the chunks counted in the progress
     * file.
     */
    private var chunkBuffer: ByteArrayOutputStream? = null

    // Broadcast receiver to read signal to stop download.
    private val stopReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Unlike onStartCommand this never checks downloadLock, so a pause (status 4) reaches
        // handleIntent while a download runs; any other status waits on the lock until the current
        // download returns.
        override fun onReceive(context: Context, intent: Intent) {
            AppUtils.logMessage("TEST", "received stop broadcast")
            if (intent.hasExtra("videoData")) {
                GlobalScope.launch(Dispatchers.IO) {
                    handleIntent(intent)
                }
            }
        }
    }

    /**
     * Self-rescheduling progress tracker bound to the model of the running download; handleIntent
     * also reaches through it to set the paused status on that same model object.
     */
    inner class DownloadHandler(val videoModel: VideoModel) : Runnable {
        override fun run() {
            if (downloadDir != null && outputFile != null) {
                val fileLength = outputFile?.length()
                // A chunked download has no size to measure against; its progress is set when it finishes.
                val downloadProgress = if (fileSize > 0) min(ceil(fileLength!!.toDouble() / fileSize * 100).toInt(), 100) else 0
                videoModel.progress = downloadProgress
                AppUtils.logMessage("TEST", "progressUpdate")
                // The write runs in a coroutine so the handler thread is not held up; it stores
                // whatever progress the shared model holds when it runs.
                GlobalScope.launch {
                    withContext(Dispatchers.Default) {
                        videoDao?.update(videoModel)
                    }
                }

                // The next run is posted before the check, so at 100 % the callback posted just
                // now is removed again through the companion field.
                handler?.postDelayed(this, 1000)
                if (downloadProgress >= 100) {
                    if (downloadHandler != null && handler != null) handler!!.removeCallbacks(downloadHandler!!)
                }
            }
        }
    }

    /**
     * Marks the model finished and stops tracking, then chains to the next unfinished download.
     * Called from inside handleIntent's locked block, so the chained handleIntent, which runs on
     * another thread, waits on downloadLock until the caller returns.
     */
    private fun onDownloadFinished(videoModel: VideoModel) {
        downloadTask?.finish()
        if (downloadHandler != null && handler != null) handler!!.removeCallbacks(downloadHandler!!)
        // Set directly because the tracker's callbacks were just removed and chunked downloads
        // have no size to compute it from.
        videoModel.progress = 100
        videoModel.modifiedAt = AppUtils.getCurrentDateTime()
        videoModel.filePath = outputFile?.absolutePath.toString()
        // 2: finished
        videoModel.videoStatus = 2
        GlobalScope.launch {
            withContext(Dispatchers.Default) {
                videoDao?.update(videoModel)
            }
            // withContext suspends until the update block ends, so this query always runs after
            // the status is saved.
            val unfinishedDownloads = withContext(Dispatchers.Default) {
                videoDao?.getUnfinishedDownloads()
            }

            if (unfinishedDownloads != null && unfinishedDownloads.isNotEmpty()) {
                withContext(Dispatchers.Default) {
                    AppUtils.logMessage("TEST", "loadNewVideo")
                    // The app's shared download intent is reused and only its videoData extra is
                    // replaced; index 0 is the first row in the order the DAO returns them.
                    val notificationIntent = AppController.getInstance()?.downloadIntent
                    if (notificationIntent != null) {
                        notificationIntent.putExtra("videoData", unfinishedDownloads[0])
                        handleIntent(notificationIntent)
                    }
                }
            } else {
                shutdownDownload()
            }
        }
    }

    /**
     * Replaces any earlier tracker, so at most one DownloadHandler is posted at a time, and saves
     * the file path synchronously on the calling IO thread.
     */
    private fun startProgressTracking(videoModel: VideoModel) {
        // Run progress tracking thread.
        if (downloadHandler != null && handler != null) {
            handler!!.removeCallbacks(downloadHandler!!)
            downloadHandler = null
        }
        downloadHandler = DownloadHandler(videoModel)
        // Called directly rather than posted, so the first progress update happens at once and
        // this call schedules the following ones on handler.
        downloadHandler!!.run()
        videoModel.filePath = outputFile?.absolutePath.toString()
        videoDao?.update(videoModel)
    }

    /**
     * Only called for a model still in status 0, so a resumed download keeps its status.
     */
    private fun onDownloadStarted(videoModel: VideoModel) {
        videoModel.modifiedAt = AppUtils.getCurrentDateTime()
        // 1: started
        videoModel.videoStatus = 1
        GlobalScope.launch {
            withContext(Dispatchers.Default) {
                videoDao?.update(videoModel)
            }
        }
    }

    /**
     * Every "FRAGMENT" in the link becomes the 1-based chunk name, e.g. index 0 gives "frag(1)".
     * It never returns null, so such a download ends only when a fragment URL answers with
     * FileNotFoundException, or on a pause or other error.
     */
    private fun buildFragmentUrl(videoModel: VideoModel, chunkIndex: Long): String {
        val baseUrl = videoModel.link
        return baseUrl!!.replace("FRAGMENT".toRegex(), "frag(" + (chunkIndex + 1) + ")")
    }

    /**
     * Fetches the playlist text at the model's link again for every chunk and returns the URL of
     * the chunk at chunkIndex, or null when the playlist has no such line, which the caller treats
     * as the end of the download.
     */
    @Suppress("SameParameterValue")
    private fun readChunkUrl(videoModel: VideoModel, chunkIndex: Long): String? {
        var inputStream: InputStream? = null
        var inputStreamReader: InputStreamReader? = null
        var bufferedReader: BufferedReader? = null
        var linkRowContent: String? = null
        var downloadUrl: String? = null
        try {
            val inputUrl = URL(videoModel.link)
            inputStream = inputUrl.openConnection().getInputStream()
            inputStreamReader = InputStreamReader(inputStream)
            bufferedReader = BufferedReader(inputStreamReader)
            // Get content of first chunk link.
            while ((bufferedReader.readLine().also { linkRowContent = it }) != null) {
                // The first media line is the first one ending in ".ts" for two of the sites and
                // in ".mp4" for the third; for any other website the scan reads to the end and
                // leaves linkRowContent null.
                if (videoModel.website == "twitter.com" || videoModel.website == "myspace.com") {
                    if (linkRowContent!!.endsWith(".ts")) {
                        break
                    }
                }
                if (videoModel.website == "metacafe.com") {
                    if (linkRowContent!!.endsWith(".mp4")) {
                        break
                    }
                }
            }
            // Later chunk lines are taken as every second line after the first match. Example: for
            // chunkIndex 2 the loop runs twice and reads four lines, keeping the fourth; once the
            // text runs out readLine gives null and so does this method.
            if (linkRowContent != null) {
                var newIndex: Long = 1
                while (newIndex < chunkIndex + 1) {
                    bufferedReader.readLine()
                    linkRowContent = bufferedReader.readLine()
                    newIndex++
                }
            }
            bufferedReader.close()
            inputStreamReader.close()
            inputStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
            inputStream?.close()
            // A failed fetch is no end of the playlist: the caller stops the download to resume it later.
            throw e
        }
        // Playlist lines are completed into full URLs: one site gets a fixed host prefix, and the
        // others are resolved against the link's directory, so a link ending ".../dir/list" gives
        // the prefix ".../dir/".
        if (linkRowContent != null) {
            when (videoModel.website) {
                "twitter.com" -> {
                    Log.i("loremarTest","downloading chunk ${chunkIndex + 1}: https://video.twimg.com$linkRowContent")
                    downloadUrl = "https://video.twimg.com$linkRowContent"
                }
                "myspace.com" -> {
                    val keywordIndex = videoModel.link!!.lastIndexOf("/") + 1
                    val tempLink = videoModel.link!!.substring(0, keywordIndex)
                    Log.i("loremarTest","downloading chunk ${chunkIndex + 1}: $tempLink$linkRowContent")
                    downloadUrl = tempLink+linkRowContent
                }
                "metacafe.com" -> {
                    val keywordIndex = videoModel.link!!.lastIndexOf("/") + 1
                    val tempLink = videoModel.link!!.substring(0, keywordIndex)
                    Log.i("loremarTest","downloading chunk ${chunkIndex + 1}: $tempLink$linkRowContent")
                    downloadUrl = tempLink+linkRowContent
                }
            }
        }
        return downloadUrl
    }

    /**
     * Resolves name under baseDirectory and throws DownloadFailException when its canonical path
     * leaves that directory, e.g. for a name holding "../". The trailing separator on the prefix
     * keeps a sibling such as ".../dl2/x" from passing as inside ".../dl".
     */
    private fun fileInside(baseDirectory: File, name: String): File {
        val file = File(baseDirectory, name)
        val basePath = baseDirectory.canonicalPath
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        if (!file.canonicalPath.startsWith(prefix)) {
            throw DownloadFailException("Invalid file name for download.")
        }
        return file
    }

    /**
     * Same scheme as buildFragmentUrl: index 0 turns every "SEGMENT" in the link into "segment-1",
     * and a null result is never returned.
     */
    private fun buildSegmentUrl(videoModel: VideoModel, chunkIndex: Long): String {
        val baseUrl = videoModel.link
        return baseUrl!!.replace("SEGMENT".toRegex(), "segment-" + (chunkIndex + 1))
    }

    /**
     * Chunked download: resumes from the chunk count saved in a cache file, appends each chunk to
     * the output file, then rewrites the count. It ends by finishing, by pausing or by shutting
     * the service down; every failure is caught here.
     */
    private fun downloadVideo(videoModel: VideoModel) {
        try {
            // The task id in the name keeps two videos with the same name apart, both for the
            // progress file and for the output file.
            val fileName = videoModel.name + "_" + videoModel.taskId
            val fileType = videoModel.type
            val resultDirectory = downloadDirectory()
            // The trailing slash is added for callers of downloadDir; DownloadHandler also needs
            // this field to be non-null before it reports anything.
            downloadDir = if (!resultDirectory.absolutePath.endsWith("/")) {
                resultDirectory.absolutePath + "/"
            } else {
                resultDirectory.absolutePath
            }
            // Create directory for video.
            if (resultDirectory.exists() || resultDirectory.mkdir() || resultDirectory.createNewFile()) {
                // Create progress file.
                val progressFile = fileInside(cacheDir, "$fileName.dat")
                // Create output file.
                outputFile = fileInside(resultDirectory, "$fileName.$fileType")
                downloadTask?.start()
                // Run progress tracking thread.
                startProgressTracking(videoModel)
                // Read saved progress.
                var chunkIndex: Long = 0
                // A progress file means an earlier run stopped partway; its single long is the
                // number of chunks already appended, so the loop starts again at that index.
                if (progressFile.exists()) {
                    val inputStream = FileInputStream(progressFile)
                    val dataInputStream = DataInputStream(inputStream)
                    chunkIndex = dataInputStream.readLong()
                    dataInputStream.close()
                    inputStream.close()
                    if (!outputFile!!.exists() && !outputFile!!.createNewFile()) {
                        throw DownloadFailException("Can't create file for download.")
                    }
                } else {
                    if (outputFile!!.exists()) {
                        // If for some reasons file is already downloaded.
                        onDownloadFinished(videoModel)
                    } else if (outputFile!!.createNewFile()) {
                        if (!progressFile.createNewFile()) throw DownloadFailException("Can't create progress file.")
                    } else throw DownloadFailException("Can't create file for download.")
                }
                if (outputFile!!.exists() && progressFile.exists()) {
                    // 4: paused, which interrupts the download.
                    while (videoModel.videoStatus != 4) {
                        AppUtils.logMessage("TEST", "chunkRunning")
                        var downloadUrl: String? = null
                        // Playlist sites need a network read to find each chunk URL, while the
                        // other two build it from the link; an unknown website gives null and is
                        // at once treated as finished.
                        downloadUrl = when (videoModel.website) {
                            "twitter.com" -> {
                                readChunkUrl(videoModel, chunkIndex)
                            }
                            "myspace.com" -> {
                                readChunkUrl(videoModel, chunkIndex)
                            }
                            "metacafe.com" -> {
                                readChunkUrl(videoModel, chunkIndex)
                            }
                            "dailymotion.com" -> {
                                buildFragmentUrl(videoModel, chunkIndex)
                            }
                            "vimeo.com" -> {
                                buildSegmentUrl(videoModel, chunkIndex)
                            }
                            else -> {
                                null
                            }
                        }
                        // null means the playlist has no line for this index, so every chunk has
                        // been appended.
                        if (downloadUrl == null) {
                            // File download has been completed, delete progress file, and start next download.
                            if (!progressFile.delete()) {
                                Log.i("loremarTest","can't delete progressFile")
                            }
                            onDownloadFinished(videoModel)
                            return
                        }
                        chunkBuffer = ByteArrayOutputStream()
                        try {
                            // Download chunk to buffer.
                            val chunkConnection = URL(downloadUrl).openConnection() as HttpURLConnection
                            // Kept in the companion field so that the pause branch of
                            // handleIntent, running on another thread, can disconnect it.
                            connection = chunkConnection
                            val chunkInputStream = chunkConnection.inputStream
                            val readableByteChannel = Channels.newChannel(chunkInputStream)
                            val writableByteChannel = Channels.newChannel(chunkBuffer)
                            while (true) {
                                // Paused status interrupts the download.
                                if (videoModel.videoStatus == 4) {
                                    return
                                }
                                // Reads at most 1024 bytes per pass; flip switches the buffer from
                                // being filled to being drained before it is written to
                                // chunkBuffer.
                                val buffer = ByteBuffer.allocateDirect(1024)
                                if (readableByteChannel.read(buffer) == -1) {
                                    break
                                }
                                buffer.flip()
                                writableByteChannel.write(buffer)
                            }
                            // The chunk is appended first, then the progress file is truncated
                            // (append false) so that it always holds exactly one long.
                            val outputStream = FileOutputStream(outputFile, true)
                            outputStream.write(chunkBuffer!!.toByteArray())
                            outputStream.close()
                            // Save the count of downloaded chunks.
                            val progressOutputStream = FileOutputStream(progressFile, false)
                            val dataOutputStream = DataOutputStream(progressOutputStream)
                            // The pre-increment stores the next index to fetch, e.g. after chunk 0
                            // it writes 1, and the loop continues with that value.
                            dataOutputStream.writeLong(++chunkIndex)
                            dataOutputStream.close()
                            progressOutputStream.close()
                            Log.i("loremarTest","downloaded chunk $chunkIndex: $downloadUrl")
                            readableByteChannel.close()
                            chunkInputStream?.close()
                            chunkBuffer?.close()
                        } catch (e: FileNotFoundException) {
                            if (!progressFile.delete()) {
                                Log.i("loremarTest", "can't delete progressFile")
                            }
                            onDownloadFinished(videoModel)
                            return
                        } catch (e: IOException) {
                            val stringWriter = StringWriter()
                            e.printStackTrace(PrintWriter(stringWriter))
                            Log.e("loremarTest",stringWriter.toString())
                            shutdownDownload()
                            return
                        }
                    }
                    // Reached when the loop sees the paused status at its top; a pause noticed
                    // during a read returns earlier and skips this call.
                    loadNextVideo()
                }
            } else {
                Log.e("loremarTest", "Can't create Download directory.")
            }
        } catch (e: IOException) {
            val stringWriter = StringWriter()
            e.printStackTrace(PrintWriter(stringWriter))
            Log.e("loremarTest", stringWriter.toString())
            shutdownDownload()
        } catch (e: DownloadFailException) {
            Log.e("loremarTest", e.message.toString())
            shutdownDownload()
        } catch (e: Exception) {
            val stringWriter = StringWriter()
            e.printStackTrace(PrintWriter(stringWriter))
            Log.e("loremarTest",stringWriter.toString())
            shutdownDownload()
        }
    }

    /**
     * Like onDownloadFinished, but it stops the task, saves status 3 without setting progress, and
     * then moves on to the next unfinished download.
     */
    private fun onLinkNotFound(videoModel: VideoModel) {
        downloadTask?.stop()
        if (downloadHandler != null && handler != null) handler!!.removeCallbacks(downloadHandler!!)
        videoModel.modifiedAt = AppUtils.getCurrentDateTime()
        videoModel.filePath = outputFile?.absolutePath.toString()
        // 3: link not found
        videoModel.videoStatus = 3
        GlobalScope.launch {
            withContext(Dispatchers.Default) {
                videoDao?.update(videoModel)
            }
            val unfinishedDownloads = withContext(Dispatchers.Default) {
                videoDao?.getUnfinishedDownloads()
            }

            if (unfinishedDownloads != null && unfinishedDownloads.isNotEmpty()) {
                withContext(Dispatchers.Default) {
                    AppUtils.logMessage("TEST", "loadNewVideo")
                    val notificationIntent = AppController.getInstance()?.downloadIntent
                    if (notificationIntent != null) {
                        notificationIntent.putExtra("videoData", unfinishedDownloads[0])
                        handleIntent(notificationIntent)
                    }
                }
            } else {
                shutdownDownload()
            }
        }
    }

    /**
     * Leaves the current model's status alone and only stops tracking before chaining to the first
     * unfinished download, or shutting down when there is none.
     */
    private fun loadNextVideo() {
        downloadTask?.stop()
        if (downloadHandler != null && handler != null) handler!!.removeCallbacks(downloadHandler!!)
        GlobalScope.launch {
            val unfinishedDownloads = withContext(Dispatchers.Default) {
                videoDao?.getUnfinishedDownloads()
            }

            if (unfinishedDownloads != null && unfinishedDownloads.isNotEmpty()) {
                withContext(Dispatchers.Default) {
                    AppUtils.logMessage("TEST", "loadNextVideo")
                    val notificationIntent = AppController.getInstance()?.downloadIntent
                    if (notificationIntent != null) {
                        notificationIntent.putExtra("videoData", unfinishedDownloads[0])
                        handleIntent(notificationIntent)
                    }
                }
            } else {
                shutdownDownload()
            }
        }
    }

    /**
     * Entry point for every intent. A null intent or an intent without a model does nothing. A
     * paused model with an open connection stops the running download; any other model starts a
     * download while holding downloadLock for its whole length.
     */
    private fun handleIntent(intent: Intent?) {
        val application: Application = AppController.getInstance()!!
        videoDao = MainDataBase.Companion.getDatabase(application.applicationContext)!!.downloadDao
        // Fails with ClassCastException if the extra holds some other Serializable type.
        val videoModel = intent?.getSerializableExtra("videoData") as VideoModel?
        if (videoModel != null) {
            // If pause download action received, and IO is connected, then disconnect connection and break download.
            if (connection != null && videoModel.videoStatus == 4) {
                AppUtils.logMessage("TEST", "pause")
                // The running download checks its own model, so it gets the paused status too.
                downloadHandler?.videoModel?.videoStatus = 4
                downloadTask?.stop()
                if (downloadHandler != null && handler != null) handler!!.removeCallbacks(downloadHandler!!)
                // Disconnecting makes a read blocked on the download thread fail, so that thread
                // does not wait for more data.
                connection?.disconnect()
                connection = null
                // The next download waits on downloadLock until the interrupted download's thread
                // leaves its locked block.
                loadNextVideo()
            } else downloadLock.withLock {
                AppUtils.logMessage("TEST", "new")
                Thread.currentThread()
                // Register download task.
                downloadTask = DownloadTask(videoModel)
                // The previous download's thread is done with: its progress tracking was removed.
                handler?.looper?.quitSafely()
                // Each download gets its own HandlerThread, and its progress callbacks run there.
                val downloadStarted = HandlerThread("downloadStartedThread")
                downloadStarted.start()
                val looper: Looper = downloadStarted.looper
                handler = Handler(looper)
                // 0: created
                if (videoModel.videoStatus == 0) {
                    onDownloadStarted(videoModel)
                }
                segmented = videoModel.isChunked

                if (segmented) {
                    // Cleared so that no tracker reports on the previous file and progress reads 0
                    // until downloadVideo sets the new file.
                    outputFile = null
                    fileSize = 0L
                    downloadVideo(videoModel)
                } else {
                    var inputStream: InputStream? = null
                    var fos: FileOutputStream? = null
                    try {
                        // A size that isn't a whole number throws NumberFormatException, which the
                        // general catch turns into a shutdown.
                        fileSize = videoModel.size.toString().toLong()
                        // openConnection does not connect yet, so the Range header can still be
                        // set below.
                        connection = URL(videoModel.link).openConnection() as HttpURLConnection
                        val fileName = videoModel.name + "_" + videoModel.taskId + "." + videoModel.type
                        val resultDirectory = downloadDirectory()
                        downloadDir = if (!resultDirectory.absolutePath.endsWith("/")) {
                            resultDirectory.absolutePath + "/"
                        } else {
                            resultDirectory.absolutePath
                        }
                        // Create directory for video.
                        if (resultDirectory.exists() || resultDirectory.mkdir() || resultDirectory.createNewFile()) {
                            outputFile = fileInside(resultDirectory, fileName)
                            downloadTask?.start()
                            // Run progress tracking thread.
                            startProgressTracking(videoModel)
                            // Resume download from last point.
                            if (connection != null) {
                                if (outputFile!!.exists()) {
                                    // Example: a partial file of 3,000 bytes asks for
                                    // "bytes=3000-", and a 206 reply carrying the rest is appended
                                    // to it.
                                    connection?.setRequestProperty("Range", "bytes=" + outputFile!!.length() + "-")
                                    connection?.connect()
                                    // A server that ignores the range sends the whole file again, so it starts afresh.
                                    if (connection?.responseCode == HttpURLConnection.HTTP_OK) FileOutputStream(outputFile!!).close()
                                    fos = FileOutputStream(outputFile!!.absolutePath, true)
                                } else {
                                    connection?.connect()
                                    if (outputFile!!.createNewFile()) {
                                        fos = FileOutputStream(outputFile!!.absolutePath, true)
                                    }
                                }
                                if (fos != null && outputFile!!.exists()) {
                                    inputStream = connection?.inputStream
                                    val readableByteChannel: ReadableByteChannel = Channels.newChannel(inputStream)
                                    val fileChannel = fos.channel
                                    // Copies until the file reaches the declared size, e.g. at
                                    // most 1024 bytes per pass for a 10,000-byte file; a file
                                    // already at that size finishes without reading.
                                    while (outputFile!!.length() < fileSize) {
                                        // Paused status interrupts the download.
                                        if (connection != null && videoModel.videoStatus == 4) {
                                            return
                                        }
                                        // transferFrom returns 0 once the stream has nothing left,
                                        // so a reply shorter than fileSize ends as an IOException
                                        // and a shutdown.
                                        if (fileChannel.transferFrom(readableByteChannel, 0, 1024) == 0L) {
                                            throw IOException("Stream ended before the declared size.")
                                        }
                                        // outputFile is shared instance state; once it is cleared
                                        // the loop stops without finishing.
                                        if (outputFile == null) {
                                            return
                                        }
                                    }
                                    readableByteChannel.close()
                                    inputStream?.close()
                                    fos.flush()
                                    fos.close()
                                    fileChannel.close()
                                    onDownloadFinished(videoModel)
                                }
                            }
                        } else {
                            Log.e("loremarTest", "Can't create Download directory.")
                        }
                    } catch (e: FileNotFoundException) {
                        Log.i("loremarTest","link:" + videoModel.link + " not found")
                        onLinkNotFound(videoModel)
                    } catch (e: IOException) {
                        val stringWriter = StringWriter()
                        e.printStackTrace(PrintWriter(stringWriter))
                        Log.e("loremarTest", stringWriter.toString())
                        shutdownDownload()
                    } catch (e: DownloadFailException) {
                        Log.e("loremarTest", e.message.toString())
                        shutdownDownload()
                    } catch (e: Exception) {
                        val stringWriter = StringWriter()
                        e.printStackTrace(PrintWriter(stringWriter))
                        Log.e("loremarTest", stringWriter.toString())
                        shutdownDownload()
                    } finally {
                        // Covers the paths that return early; closing a FileOutputStream that is
                        // already closed has no effect.
                        fos?.close()
                    }
                }
            }
        }
    }

    /**
     * Stops tracking and the task, removes the foreground notification and stops the service;
     * onDestroy then unregisters the receiver.
     */
    private fun shutdownDownload() {
        if (downloadHandler != null && handler != null) handler!!.removeCallbacks(downloadHandler!!)
        downloadTask?.stop()
        stopForeground(true)
        stopSelf()
    }

    /**
     * Shows the notification that keeps the service in the foreground. Tapping it starts this
     * service with an intent carrying no videoData, which handleIntent ignores.
     */
    fun createForegroundNotification() {
        val notifyIntent = Intent(this, DownloaderService::class.java)
        val notifyPendingIntent = PendingIntent.getService(this, 0,
            notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
        notificationBuilder.setContentTitle(resources.getString(R.string.app_name))
        notificationBuilder.setContentText(resources.getString(R.string.download_is_running))
        notificationBuilder.setContentIntent(notifyPendingIntent)
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
        notificationBuilder.setChannelId(CHANNEL_ID)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android O on, so older versions skip creating one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = resources.getString(R.string.app_name)
            notificationManager.createNotificationChannel(NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH))
        }
        startForeground(1, notificationBuilder.build())
    }

    override fun onCreate() {
        super.onCreate()
        // Add stop download broadcast receiver.
        // Only this app (or one signed like it) may send the update action.
        registerReceiver(stopReceiver, IntentFilter("videoUpdate"), "$packageName.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
        // Called in onCreate so the service is already in the foreground before the first download
        // begins.
        createForegroundNotification()
    }

    /**
     * Stops tracking before the receiver is unregistered, so no further progress writes are
     * scheduled once the service is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        downloadTask?.stop()
        if (downloadHandler != null && handler != null) handler!!.removeCallbacks(downloadHandler!!)
        unregisterReceiver(stopReceiver)
    }

    /**
     * handleIntent does network and file work, so it runs on the IO dispatcher. START_STICKY lets
     * the system restart the service with a null intent, which handleIntent ignores.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        GlobalScope.launch(Dispatchers.IO) {
            // A start while a download runs is left: that download moves on to the next unfinished one itself.
            if (!downloadLock.isLocked) handleIntent(intent)
        }
        return START_STICKY
    }

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
    /**
     * These fields are static, so they are shared with the next instance of the service in the
     * same process.
     */
    companion object {
        /**
         * Used both by the notification builder and by the channel created on Android O and later.
         */
        private const val CHANNEL_ID = "556235"
        private var downloadDir: String? = null
        private var downloadTask: DownloadTask? = null
        /**
         * The open HTTP connection of the running download, or null; the pause branch of
         * handleIntent disconnects it.
         */
        private var connection: HttpURLConnection? = null
        private var handler: Handler? = null
        private var downloadHandler: DownloadHandler? = null
        // Held while a download runs, so that downloads never overlap.
        private val downloadLock = ReentrantLock()
        /**
         * Returns the download folder with a trailing slash and also updates downloadDir; on
         * failure it logs, shows a toast and returns null.
         */
        val downloadPath: String?
            get() {
                var path: String? = null
                try {
                    val downloadPath = downloadDirectory()
                    downloadDir = if (!downloadPath.absolutePath.endsWith("/")) {
                        downloadPath.absolutePath + "/"
                    } else {
                        downloadPath.absolutePath
                    }
                    path = downloadDir
                } catch (e: DownloadFailException) {
                    Log.e("loremarTest","No download directory: ${e.message}")
                    Toast.makeText(AppController.getInstance(), "No downnload directory: " + e.message, Toast.LENGTH_LONG).show()
                } catch (e: IOException) {
                    Log.e("loremarTest",e.message!!)
                    Toast.makeText(AppController.getInstance(), e.message, Toast.LENGTH_LONG).show()
                }
                return path
            }

        /**
         * Takes the folder from AppUtils and tries a single-level mkdir, ignoring the result, so
         * callers check for the folder or create it again themselves.
         */
        private fun downloadDirectory(): File {
            Environment.getExternalStorageDirectory()
            Environment.getExternalStorageState()
            val downloadFolder = AppUtils.getDownloadFolder(AppController.getInstance())
            val storageDirectory = File(downloadFolder)
            if (!storageDirectory.exists()) {
                storageDirectory.mkdir()
            }
            return storageDirectory
        }
    }
}
