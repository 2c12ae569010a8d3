/*
 * Wraps a muted ExoPlayer that plays progressive media through the application's shared cache and
 * reports prepared, completion and error events to a weakly held listener. setPlayerDataSource
 * resets the player and prepares a new source under a caller-chosen cache key. The first READY
 * state after that sets isPlayerReady and calls onPlayerPrepared; resume does nothing until then.
 * ENDED is reported only on the transition into it. release ends the underlying player, while stop
 * only resets it.
 */
package com.garnelia.player.screens.video_player

import android.content.Context
import android.net.Uri

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Util
import com.garnelia.player.ProconApplication
import com.garnelia.player.R
import com.garnelia.player.utils.AppLog

import java.lang.ref.WeakReference

class ProconVideoPlayer(val context: Context = ProconApplication.proconAppContext) {

    private var simpleCache: SimpleCache? = ProconApplication.simpleCache
    private var listenerRef: WeakReference<ProconVideoPlayerListener>? = null

    var listener: ProconVideoPlayerListener?
        get() = listenerRef?.get()
        set(value: ProconVideoPlayerListener?) { listenerRef = WeakReference(value) }

    lateinit var videoPlayer: SimpleExoPlayer
    /**
     * Read and written by PlayerProvider to decide which pooled players may be reused or released.
     */
    var isFree = true
    private var isPlayerReady = false
    /**
     * Holds the previous state so the ENDED check below can tell a new ending from a repeated
     * report.
     */
    internal var playerLastState = Player.STATE_IDLE

    /**
     * Built lazily on the first createSource, with a user agent derived from the app name.
     */
    private val cacheDataSourceFactory: CacheDataSourceFactory by lazy {
        val cache = simpleCache
        val dsFactory = DefaultHttpDataSourceFactory(
            Util.getUserAgent(context, context.getString(R.string.app_name))
        )

        CacheDataSourceFactory(
            cache,
            dsFactory,
            CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR
        )
    }

    companion object {
        const val TAG = "ProconVideoPlayer"
    }

    init {
        // Runs after the fields above are initialized, so the event listener sees valid state from
        // the first callback.
        setupTrackExoPlayer()
    }

    fun resume() {
        if(isPlayerReady) {
            // Playback is never requested before preparation, so a resume that comes too early is
            // dropped, not queued.
            videoPlayer.setPlayWhenReady(true)
        }
    }

    fun pause() {
        videoPlayer.setPlayWhenReady(false)
    }

    fun stop() {
        isPlayerReady = false
        // Resetting drops the current media, so nothing plays until a new source is set.
        videoPlayer.stop(true)
    }

    fun release() {
        videoPlayer.stop()
        // After release this instance cannot play again; PlayerProvider removes it from the pool
        // before releasing.
        videoPlayer.release()
    }

    fun setPlayerDataSource(uri: String, key: String) {
        // Clearing the flag first makes the next READY state report onPlayerPrepared again for the
        // new source.
        isPlayerReady = false
        videoPlayer.stop(true)
        val source = createSource(uri, key)
        videoPlayer.prepare(source)
        AppLog.log(TAG,"Player: set video data source:" + uri)
    }



    private fun createSource(uri: String, key: String): MediaSource {
        val videoUri = Uri.parse(uri)

        return ProgressiveMediaSource.Factory(cacheDataSourceFactory)
            .setCustomCacheKey(key)
            .createMediaSource(videoUri)
    }

    private fun setupTrackExoPlayer() {
        videoPlayer = SimpleExoPlayer.Builder(context).build()
        videoPlayer.volume = 0f

        videoPlayer.addListener(object : Player.EventListener {
            override fun onPlayerStateChanged(
                playWhenReady: Boolean,
                currentState: Int
            ) {
                when (currentState) {
                    Player.STATE_IDLE -> { AppLog.log(TAG,"Player Idle state") }
                    Player.STATE_BUFFERING -> { AppLog.log(TAG,"Player buffering state") }
                    Player.STATE_READY -> {
                        // READY recurs after every buffering pause; only the first one after a new
                        // source counts as prepared.
                        if(!isPlayerReady) {
                            isPlayerReady = true
                            listener?.onPlayerPrepared()
                        }
                    }
                    Player.STATE_ENDED -> {
                        if(playerLastState != Player.STATE_ENDED) {
                            listener?.onPlayerCompletion()
                        }
                    }
                }

                AppLog.log(TAG,"Player:onPlayerStateChanged: currentState - " + currentState
                        + ", prevState - " + playerLastState)

                // Updated last so the checks above compare against the state before this change.
                playerLastState = currentState
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                // The listener is told before the error is logged.
                listener?.onErrorOccured(error)
                AppLog.log(
                    TAG,
                    "Player error - type:" + error.type + ", render_index" +
                            error.rendererIndex + ", msg = " + error.message
                )
            }
        })
    }
}
