/*
 * Sets up process-wide services at startup. It stores the application context for static access,
 * installs a Picasso instance that downloads into a disk image cache, starts Koin with the
 * application and activity modules, and builds the ExoPlayer video cache. The companion fields are
 * static and are filled in onCreate. Reading appContext before onCreate has assigned
 * proconAppContext throws, because the property is lateinit.
 */
package com.garnelia.player

import android.app.Application
import android.content.Context

import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.garnelia.player.di.activityModule
import com.garnelia.player.di.applicationModule
import com.garnelia.player.utils.cache.FileCache
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso

import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class ProconApplication : Application() {

    companion object {
        lateinit var proconAppContext: Context
            private set
        val appContext: Context
            get() {
                return proconAppContext
            }
        var simpleCache: SimpleCache? = null
        var leastRecentlyUsedCacheEvictor: LeastRecentlyUsedCacheEvictor? = null
        var exoDatabaseProvider: ExoDatabaseProvider? = null
        /**
         * The video cache limit is 90 × 1024 × 1024 = 94,371,840 bytes, and the evictor drops the
         * least recently used data beyond it.
         */
        var exoPlayerCacheSize = 90L * 1024L * 1024L
    }

    override fun onCreate() {
        super.onCreate()
        proconAppContext = applicationContext
        // This call must come after proconAppContext is assigned, because createPicassoSingletone
        // reads appContext.
        createPicassoSingletone()
        startKoin {
            androidContext(this@ProconApplication)
            modules(listOf(applicationModule, activityModule))
        }
        // Each cache part is built only while its static field is still null, so instances already
        // created in this process are reused.
        if (leastRecentlyUsedCacheEvictor == null)
            leastRecentlyUsedCacheEvictor = LeastRecentlyUsedCacheEvictor(exoPlayerCacheSize)
        if (exoDatabaseProvider == null)
            exoDatabaseProvider = ExoDatabaseProvider(this)
        if (simpleCache == null)
            simpleCache =
                SimpleCache(
                    FileCache.videoCache(context = this).cacheDir,
                    leastRecentlyUsedCacheEvictor,
                    exoDatabaseProvider
                )
    }

    fun createPicassoSingletone() {
        val cache = FileCache.imagesCache(appContext)

        val downloader = OkHttp3Downloader(cache.cacheDir, cache.maxSize())
        val picasso = Picasso.Builder(appContext)
            .downloader(downloader)
            .build()
        // Picasso accepts a singleton only once per process, and later Picasso.get() calls return
        // this instance.
        Picasso.setSingletonInstance(picasso)
    }
}
