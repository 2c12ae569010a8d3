// STAND-IN: replaces ExoPlayer 2.11's CacheUtil, which is not served (ExoPlayer 2.14.2 is). Only
// the members that VideoPreLoadingService calls, handing on to 2.14.2's CacheWriter and Cache.
package com.google.android.exoplayer2.upstream.cache

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.FileDataSource
import java.util.concurrent.atomic.AtomicBoolean

object CacheUtil {

    /** The cache key is the DataSpec's own key, else its URI. */
    val DEFAULT_CACHE_KEY_FACTORY: CacheKeyFactory = CacheKeyFactory.DEFAULT

    fun interface ProgressListener {
        fun onProgress(requestLength: Long, bytesCached: Long, newBytesCached: Long)
    }

    /**
     * Downloads what the cache lacks of dataSpec from dataSource into cache, blocking until done.
     */
    fun cache(
        dataSpec: DataSpec,
        cache: Cache?,
        cacheKeyFactory: CacheKeyFactory,
        dataSource: DataSource,
        progressListener: ProgressListener?,
        isCanceled: AtomicBoolean?
    ) {
        if (cache == null || isCanceled?.get() == true) return
        val cacheDataSource = CacheDataSource(cache, dataSource, FileDataSource(),
            CacheDataSink(cache, CacheDataSink.DEFAULT_FRAGMENT_SIZE), 0, null, cacheKeyFactory)
        CacheWriter(cacheDataSource, dataSpec, null, progressListener?.let { listener ->
            CacheWriter.ProgressListener { length, cached, new -> listener.onProgress(length, cached, new) }
        }).cache()
    }

    /**
     * Returns (content length, bytes of it in the cache) for the key of dataSpec; the length is
     * C.LENGTH_UNSET while nothing of the content is known.
     */
    fun getCached(dataSpec: DataSpec, cache: Cache?, cacheKeyFactory: CacheKeyFactory): Pair<Long, Long> {
        if (cache == null) return Pair(C.LENGTH_UNSET.toLong(), 0L)
        val key = cacheKeyFactory.buildCacheKey(dataSpec)
        val length = ContentMetadata.getContentLength(cache.getContentMetadata(key))
        if (length == C.LENGTH_UNSET.toLong()) return Pair(length, 0L)
        return Pair(length, cache.getCachedBytes(key, 0, length))
    }
}
