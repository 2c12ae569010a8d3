/*
 * Downloads remote files into the app's image cache in the background and answers whether a given
 * name is already cached. A single lazily created instance holds one FileCache and a pool of five
 * worker threads, and prefetch requests and cache trimming are both queued on that pool. Each
 * download streams into a temp file and is renamed to its final name only after the copy succeeds,
 * so fileExist reports true only for complete files.
 */
package com.garnelia.player.utils.cache

import android.content.Context
import android.net.Uri
import com.garnelia.player.ProconApplication
import com.garnelia.player.utils.AppLog
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ProconCache private constructor(internal var context: Context) {

    private var fileCache: FileCache = FileCache.imagesCache (context)

    private var executorService: ExecutorService = Executors.newFixedThreadPool(5)

    companion object {
        // Built on the first call to shared(), using the application context rather than a
        // caller's context.
        private val instance: ProconCache by lazy {
            ProconCache(context = ProconApplication.appContext)
        }

        fun shared(): ProconCache {
            return instance
        }
    }

    fun fileExist(key: String): Boolean {
        return this.fileCache.fileExists(key)
    }

    fun deleteFile(fileName: String) {
        this.fileCache.deleteFile(fileName)
    }

    fun cachedFileURL(fileName: String): Uri {
        return Uri.fromFile(this.fileCache.getFile(fileName))
    }

    fun preferetch(url: String, fileName: String) {
        // Skips the request only if the final file exists; a download still sitting in its temp
        // file does not count.
        if (this.fileExist(fileName)) return
        this.queueFile(url, fileName)
    }

    private fun queueFile(url: String, fileName: String) {
        this.executorService.submit(FilesLoader(FileToLoad(url, fileName)))
    }

    private fun downloadFile(url: String, fileName: String): File? {

        this.fileCache.createIfNotExist()
        // Download file
        val target = this.fileCache.getTempFile(fileName)
        try {
            val sourceUrl = URL(url)

            val conn = sourceUrl.openConnection() as HttpURLConnection
            // Both timeouts are in milliseconds, so a connect or a stalled read fails after 30
            // seconds and lands in the catch.
            conn.connectTimeout = 30000
            conn.readTimeout = 30000
            conn.instanceFollowRedirects = true
            conn.inputStream.use { inputStream ->
                FileOutputStream(target).use { os -> Utils.copyStream(inputStream, os) }
            }

            // Rename the tmp file when completed
            target.renameTo(this.fileCache.getFile(fileName))

            AppLog.log("Success prefetch: name: $fileName")

            return this.fileCache.getFile(fileName)
        } catch (ex: Throwable) {
            ex.printStackTrace()
            if (target.exists())
                target.delete()
            AppLog.log("Fail to prefetch: name: ${fileName}error:${ex.message}")
            return null
        }
    }
    fun clearCache() {
        // Trimming runs on the same pool as downloads rather than on the caller's thread.
        this.executorService.submit(CacheCleaner(this.fileCache))
    }

    //MARK:- FileToLoad
    inner class FileToLoad(var url: String, var fileName: String)

    //MARK:- FilesLoader
    //Task for the queue
    inner class FilesLoader(private var fileToLoad: FileToLoad) : Runnable {

        override fun run() {
            try {
                downloadFile(fileToLoad.url, fileToLoad.fileName)
            } catch (th: Throwable) {
                th.printStackTrace()
            }

        }
    }

    //MARK:- CacheCleaner
    //Task for the queue
    inner class CacheCleaner(private var cacheToClean: FileCache?) : Runnable {

        override fun run() {
            cacheToClean?.cleanCacheIfNeed()
        }
    }

}
