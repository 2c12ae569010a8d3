/*
 * Callbacks a ProconVideoPlayer sends its listener for preparation, playback completion and
 * errors.
 */
package com.garnelia.player.screens.video_player

import com.google.android.exoplayer2.ExoPlaybackException

interface ProconVideoPlayerListener {

    fun onPlayerPrepared()
    fun onPlayerCompletion()
    fun onErrorOccured(error: ExoPlaybackException)

}
