/*
 * Manages a directory of cached files under a root folder, bounded by a byte limit. The
 * constructors and createIfNotExist make sure the folder exists, and the other methods map names
 * to files, or test, delete or wipe them. Writers put data into getTempFile and rename it to
 * getFile when done. cleanCacheIfNeed then trims the folder back under maxSize by deleting the
 * least recently modified entries. The companion builds the video, image and network caches under
 * the app's cache directory and can wipe all three on a background thread.
 */
package com.garnelia.player.utils.cache

import android.content.Context
import android.net.Uri
import com.garnelia.player.ProconApplication
import com.garnelia.player.utils.AppLog
import java.io.File
import java.util.ArrayList
import java.util.Arrays
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

open class FileCache {

    /**
     * Keeps an in-progress file's name distinct from its final name, so fileExists stays false
     * until the rename.
     */
    private var tempPrefix = "downloading_"

    /**
     * Zero means use the default limit, which is resolved in maxSize().
     */
    private var maxSize: Long

    val cacheDir: File

    constructor(context: Context, cacheDirName: String, maxSize: Long) {

        this.cacheDir = File(context.cacheDir, cacheDirName)

        this.maxSize = maxSize

        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
    }

    constructor(rootDir: File, cacheDirName: String, maxSize: Long) {
        this.cacheDir = File(rootDir, cacheDirName)

        this.maxSize = maxSize

        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
    }

    //MARK: - Instanciation
    fun createIfNotExist() {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
    }


    //MARK: - File manipulation
    fun getFile(filename: String): File {
        return File(this.cacheDir, filename)
    }

    fun deleteFile(filename: String) {
        var f = File(cacheDir, filename)
        if (f.exists()) {
            f.delete()
        }
    }
    fun getTempFile(filename: String): File {
        return File(this.cacheDir, "$tempPrefix$filename")
    }
    fun fileExists(filename: String): Boolean {
        return getFile(filename).exists()
    }

    fun fileURL(fileName: String): String {
        return Uri.fromFile(getFile(fileName)).toString()
    }


    fun clear() {
        // Deletes only direct children; a null listing, such as for a missing folder, is skipped.
        cacheDir.listFiles()?.forEach {
            it.delete()
        }

    }
    
    /**
     * Example: with a limit of 400_000_000 and 450_000_000 bytes used, deleting the oldest
     * 30_000_000 file leaves 420_000_000. Deleting the next 40_000_000 leaves 380_000_000, and the
     * loop stops. Only successful deletes reduce the count.
     */
    fun cleanCacheIfNeed() {
        var spaceUsed = folderSize(cacheDir)

        if (spaceUsed < maxSize()) {
            return
        }

        // Oldest files are deleted first
        val files = cacheDir.listFiles()!!
        // Comparing the difference to zero gives -1, 0 or 1, so files sort by ascending
        // modification time.
        Arrays.sort(files, { file1, file2 ->
            (file1.lastModified() - file2.lastModified()).compareTo(0L)
        })

        for (f in files) {
            if (spaceUsed < maxSize()) {
                break
            }
            val length = f.length()
            if (f.delete()) {
                spaceUsed -= length
            }
        }

    }

    /**
     * A limit of 0 falls back to 100_000_000 bytes.
     */
    fun maxSize(): Long = if (maxSize == 0L) defCacheSize() else maxSize

    fun deleteFilesWithPrefix(prefix: String) {
        //Collecting files with the given prefix

        val filesToDelete = ArrayList<String>()

        // indexOf == 0 means the name starts with prefix. Names are collected before any deletion
        // happens.
        for (fileName in cacheDir.list()!!) {
            if (fileName.indexOf(prefix) == 0) {
                filesToDelete.add(fileName)
            }
        }
        for (fileName in filesToDelete) {
            deleteFile(fileName)
        }
    }
    fun deleteRecursively() {

        try {
            cacheDir.deleteRecursively()
        } catch (e: Exception) {
            AppLog.log("Failed to delete file cache: ${cacheDir.path} with exeption:${e.message}")
        }
    }
    companion object {
        //Instantiation
        private fun create(context: Context, cacheDirName: String, maxSize: Long): FileCache {
            return FileCache(context, cacheDirName, maxSize)
        }

        fun videoCache(context: Context): FileCache {
            return create(context, "cachedVideos", videoCacheSize())
        }
        fun imagesCache(context: Context): FileCache {
            return create(context, "cachedImages", imagesCacheSize())
        }
        fun networkCache(context: Context): FileCache {
            return create(context, "networkCache", defCacheSize())
        }
        private fun videoCacheSize(): Long {
            return 800_000_000
        }
        private fun imagesCacheSize(): Long {
            return 400_000_000
        }
        private fun defCacheSize(): Long {
            return 100_000_000
        }

        /**
         * Recurses into subdirectories; a missing or unreadable directory adds 0.
         */
        fun folderSize(directory: File): Long {
            var length: Long = 0
            directory.listFiles()?.forEach { file ->
                if (file.isFile)
                    length += file.length()
                else
                    length += folderSize(file)
            }
            return length
        }
        fun context(): Context {
            return ProconApplication.appContext
        }


        fun clearAllCachedData() {
            // A new single-thread executor keeps the deletion off the caller's thread; shutdown
            // lets the queued task finish and then ends the thread.
            val executorService: ExecutorService = Executors.newSingleThreadExecutor()
            executorService.execute {
                val context = context()
                videoCache(context).deleteRecursively()
                networkCache(context).deleteRecursively()
                imagesCache(context).deleteRecursively()
            }
            executorService.shutdown()
        }
    }

}
