/*
 * Plays a muted, non-looping video from a URI onto a TextureView once its surface texture is
 * available, sizes the view to the video's aspect ratio and shows it only when frames start
 * rendering. Two flags gate playback: start() sets canStartPlay, and the prepared callback either
 * plays at once or sets isReady so a later start() plays. Completion and errors both go to the
 * weakly held listener. destroyInfoVideo() hides the view and releases the player and surface, and
 * each new surface callback runs it first.
 */
package com.garnelia.player.screens.slider

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import com.garnelia.player.utils.AppLog
import java.lang.ref.WeakReference

class InfoVideoPlayer(val videoView: TextureView?) {
    var infoMediaPlayer: MediaPlayer? = null
    var videoSurface: Surface? = null
    /**
     * Set by the prepared callback when start() has not been called yet, so start() knows it can
     * play at once.
     */
    var isReady = false
    /**
     * Set by start(); read by the prepared callback to decide between playing now and only marking
     * ready.
     */
    var canStartPlay = false
    /**
     * Held weakly, so if the listener is collected, completion and error reports are dropped.
     */
    var listener: WeakReference<InfoVideoPlayerListener>? = null

    /**
     * Playback begins only after the texture reports its surface, so this must be called before
     * the view's surface is available.
     */
    fun setupVideoView(videoSource: String, playerName: String = "") {
        videoView?.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                try {
                    // Clears any earlier player and surface; it also detaches this listener from
                    // the view, so later texture callbacks no longer reach it.
                    destroyInfoVideo()
                    videoView?.let { view ->
                        view.context?.let {
                            // If create returns null, or the view has no context, the following !!
                            // calls throw and the catch below only logs the error.
                            infoMediaPlayer = MediaPlayer.create(it, Uri.parse(videoSource))
                            videoSurface = Surface(surface)
                            infoMediaPlayer!!.setSurface(videoSurface)
                            infoMediaPlayer!!.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT)
                            infoMediaPlayer!!.setOnPreparedListener { mediaPlayer ->
                                mediaPlayer.isLooping = false

                                // Adjust the size of the TextureView
                                val videoProportion = mediaPlayer.videoWidth.toFloat() / mediaPlayer.videoHeight
                                val lp = view.layoutParams
                                val screenWidth = view.width
                                // Height follows the view's width and the video's ratio, e.g. a
                                // 1920x1080 video in a 1080-wide view gives 1080 / 1.777 = 607.
                                val screenHeight: Int = (screenWidth / videoProportion).toInt()
                                lp.width = screenWidth
                                lp.height = screenHeight
                                view.layoutParams = lp

                                if (canStartPlay) {
                                    play()
                                } else {
                                    isReady = true
                                }
                            }
                        }
                    }
                    infoMediaPlayer!!.setOnInfoListener { _, what, _ ->
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            // Queues showView on the view's message queue instead of running it
                            // inside the player callback; returning true marks the event handled.
                            videoView?.postDelayed({
                                showView()
                            }, 0)
                            true
                        } else {
                            false
                        }
                    }

                    infoMediaPlayer!!.setOnCompletionListener {
                        AppLog.log(playerName, "Error playing  video: ")
                        listener?.get()?.completed()
                    }
                    // Returning true marks the error handled, so completed() is reported once and
                    // the completion listener is not invoked as well.
                    infoMediaPlayer!!.setOnErrorListener { _, _, _ ->
                        listener?.get()?.completed()
                        true
                    }
                } catch (e: Exception) {
                    AppLog.log(playerName, "Error playing  video: " + e.message)
                }
            }

            override fun onSurfaceTextureSizeChanged(
                surface: SurfaceTexture, width: Int, height: Int) { }

            // Returning false leaves releasing the SurfaceTexture to this code rather than the
            // view.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                return false
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) { }
        }
    }

    /**
     * Does nothing when there is no player or it is already playing; volume is forced to zero on
     * every start.
     */
    internal fun play() {
        infoMediaPlayer.let { player ->
            if (player?.isPlaying != true) {
                player?.setVolume(0F, 0F)
                player?.start()
            }
        }
    }

    fun showView() {
        videoView?.alpha = 1F
    }

    /**
     * Safe to call repeatedly: each resource is released only when non-null and then cleared.
     */
    fun destroyInfoVideo() {
        videoView?.alpha = 0F
        videoView?.surfaceTextureListener = null
        infoMediaPlayer?.release()
        infoMediaPlayer = null
        videoSurface?.release()
        videoSurface = null
    }

    /**
     * Only plays now if the player was already prepared; otherwise the prepared callback plays it.
     */
    fun start() {
        canStartPlay = true
        if (isReady) {
            play()
        }
    }

    /**
     * Only acts while playing, so pausing a stopped or missing player is a no-op.
     */
    fun pause() {
        infoMediaPlayer.let { player ->
            if (player?.isPlaying == true) {
                player.setVolume(0F, 0F)
                player.pause()
            }
        }
    }
}
