/*
 * Downloads a queue of video URLs into the app-wide ExoPlayer cache in the background.
 * onHandleIntent appends the URLs from the intent's VIDEO_LIST_KEY extra to a shared list and
 * starts preCacheVideo. preCacheVideo launches an IO coroutine that takes the head of the list,
 * skips it if it is already fully cached, and otherwise signs it through AwsHelper and streams it
 * into the cache. It then calls itself again for the next URL and calls stopSelf once the list is
 * empty.
 */
package com.garnelia.player.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.CacheKeyFactory
import com.google.android.exoplayer2.upstream.cache.CacheUtil
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Util
import com.garnelia.player.ProconApplication
import com.garnelia.player.R
import com.garnelia.player.utils.AppLog
import com.garnelia.player.utils.AwsHelper
import com.garnelia.player.utils.Constants.VIDEO_LIST_KEY
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class VideoPreLoadingService : IntentService(VideoPreLoadingService::class.java.simpleName) {
    /**
     * The list is kept across intents, and each new intent's URLs are appended to it, so a chain
     * that is already running also picks them up.
     */
    private var videosList: CopyOnWriteArrayList<String>? = null
    private lateinit var mContext: Context
    private var simpleCache: SimpleCache? = null
    private var cachingJob: Job? = null

    override fun onHandleIntent(intent: Intent?) {
        mContext = applicationContext
        // Both cacheVideo and isCached read this cache, so it is assigned before preCacheVideo
        // starts.
        simpleCache = ProconApplication.simpleCache
        if (intent != null) {
            val extras = intent.extras
            if (extras != null) {
                val items = extras.getStringArrayList(VIDEO_LIST_KEY)
                if (items != null) {
                    if (this.videosList == null)
                        videosList = CopyOnWriteArrayList<String>()
                    videosList?.addAll(items)
                }
            }
            // The local copy lets the compiler smart-cast the mutable field to non-null for the
            // check and the call.
            val videosList = videosList
            if (videosList != null && videosList.isNotEmpty()) {
                preCacheVideo(videosList)
            }
        }
    }

    // Caches the first video of the list, then continues with the rest; stops the service once the list is empty.
    private fun preCacheVideo(videosList: CopyOnWriteArrayList<String>?) {
        // Each call launches a new coroutine and overwrites cachingJob, so the field holds the
        // most recently started link of the chain.
        cachingJob = GlobalScope.launch(Dispatchers.IO) {
            try {
                var item: String?
                item = if (!videosList.isNullOrEmpty()) {
                    // Taken in one step, so a parallel chain on the same list never gets the same URL.
                    videosList.removeAt(0)
                } else {
                    stopSelf()
                    null
                }
                if (item != null && item.isNotBlank()) {
                    // A URL that is already fully cached is skipped without being signed or
                    // downloaded.
                    if (isCached(item)) {
                        preCacheVideo(videosList)
                        return@launch
                    }
                    val uri: Uri = Uri.parse(AwsHelper.signUrl(item))
                    // The request starts at position 0 with unknown length, so it covers the whole
                    // resource. Only the request uses the signed URI; the key stays the unsigned
                    // item. The default key factory stores the data under that key, which is the
                    // same key isCached derives from DataSpec(uri), so a freshly signed URL still
                    // maps to one cache entry.
                    val dataSpec = DataSpec(uri, 0, C.LENGTH_UNSET.toLong(), item, 0)
                    val cacheKeyFactory = CacheUtil.DEFAULT_CACHE_KEY_FACTORY
                    val progressListener = CacheUtil.ProgressListener { _, _, _ -> }
                    val upstreamDataSourceFactory = DefaultDataSourceFactory(
                        mContext, Util.getUserAgent(
                            this@VideoPreLoadingService, getString(R.string.app_name)
                        )
                    )
                    val dataSource = upstreamDataSourceFactory.createDataSource()
                    cacheVideo(dataSpec, cacheKeyFactory, dataSource, progressListener)
                    preCacheVideo(videosList)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // A failed download does not end the chain; the rest of the queue is still cached.
                preCacheVideo(videosList)
            }
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    private fun cacheVideo(
        dataSpec: DataSpec,
        cacheKeyFactory: CacheKeyFactory,
        dataSource: DataSource,
        progressListener: CacheUtil.ProgressListener
    ) {
        // Blocks the coroutine until the range has been read through dataSource and written to
        // simpleCache; IO errors propagate to the catch in preCacheVideo.
        CacheUtil.cache(
            dataSpec,
            simpleCache,
            cacheKeyFactory,
            dataSource,
            progressListener,
            null
        )
    }

    /**
     * getCached returns the expected length and the number of cached bytes. The two match only
     * when nothing is missing, so a partly downloaded video counts as not cached and is fetched
     * again.
     */
    private fun isCached(url: String): Boolean {
        val uri = Uri.parse(url)
        val dataSpec = DataSpec(uri)
        val cacheKeyFactory = CacheUtil.DEFAULT_CACHE_KEY_FACTORY
        val result = CacheUtil.getCached(dataSpec, simpleCache, cacheKeyFactory)
        return if (result.first == result.second) {
            AppLog.log("Cache", "Cached: $url")
            true
        } else {
            AppLog.log("Cache", "Not Cached: $url")
            false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        cachingJob?.cancel()
    }
}
