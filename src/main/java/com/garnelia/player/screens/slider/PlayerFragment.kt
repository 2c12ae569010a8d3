/*
 * Plays one video slide of a slideshow in a fragment that borrows a player from
 * PlayerProvider.shared and hands it back by setting isFree when the view is destroyed. On view
 * creation it either shows a fixed content error or signs the video URL on the IO dispatcher and
 * loads it once the fragment is started. When the player reports it is prepared, the player is
 * attached to the view after the fragment is resumed. Completion, a missing URL or any error,
 * after a five-second error display, leads to showNextSlide, which defers the advance through the
 * completed flag until the fragment is resumed.
 */
package com.garnelia.player.screens.slider

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenResumed
import androidx.lifecycle.whenStarted
import com.google.android.exoplayer2.ExoPlaybackException
import com.garnelia.player.R
import com.garnelia.player.screens.MainActivityViewModel
import com.garnelia.player.screens.PlayListItem
import com.garnelia.player.screens.custom_views.LoadingView
import com.garnelia.player.screens.video_player.PlayerProvider
import com.garnelia.player.screens.video_player.ProconVideoPlayer
import com.garnelia.player.screens.video_player.ProconVideoPlayerListener
import com.garnelia.player.utils.AppLog
import com.garnelia.player.utils.AwsHelper
import com.garnelia.player.utils.extensions.hide
import com.garnelia.player.utils.extensions.show
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.fragment_player.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class PlayerFragment : BaseFragment(), ProconVideoPlayerListener, LoadingView {
    companion object {
        const val VIDEO_URL_KEY = "VIDEO_URL_KEY"
    }

    var videoUrl: String? = null
    var completed: Boolean = false
    var playListItem: PlayListItem.Video? = null
    val viewModel: MainActivityViewModel by sharedViewModel<MainActivityViewModel>()
    /**
     * Lazy, so the player is only requested from PlayerProvider on first use; onDestroyView sets
     * isFree back to true.
     */
    val videoPlayer: ProconVideoPlayer by lazy { PlayerProvider.shared.getPlayer() }
    /**
     * With no playListItem this is false, so the normal load path runs.
     */
    val hasContentError: Boolean
        get() = playListItem?.hasContentError() ?: false

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_player, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Holds the enter transition for at most two seconds; onPlayerPrepared starts it sooner if
        // the video is prepared in time.
        postponeEnterTransition(2, TimeUnit.SECONDS)

        // A null URL becomes empty, and initPlayer treats an empty URL as nothing to play and
        // advances.
        if (videoUrl.isNullOrEmpty()) {
            videoUrl = ""
        }

        this.view!!.playerView.useController = false
        if (hasContentError) {
            displayContentError()
        } else {
            showLoading()
            initPlayer()
        }
    }

    override fun onResume() {
        super.onResume()
        videoPlayer.resume()
        // completed was set by showNextSlide while the fragment was not resumed, so the deferred
        // advance happens here.
        if (completed) {
            showNextSlide()
        }
    }

    override fun onPause() {
        super.onPause()
        videoPlayer.pause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        view!!.playerView.player = null
        // Reset so a recreated view does not skip its slide in onResume.
        completed = false
        videoPlayer.isFree = true
        AppLog.log("PlayerCount destroy:")
    }

    private fun initPlayer() {
        showLoading()
        val localVideoUrl = videoUrl
        if (localVideoUrl.isNullOrEmpty()) {
            showNextSlide()
        } else {
            // whenStarted suspends the load while the fragment is stopped, so the player is not
            // touched in the background.
            lifecycleScope.launch {
                val signedUrl = withContext(Dispatchers.IO) {
                    AwsHelper.signUrl(localVideoUrl)
                }
                whenStarted {
                    loadVideo(localVideoUrl, signedUrl)
                }
            }
        }
    }

    fun loadVideo(stableUrl: String, signedUrl: String) {
        // The listener is set before the data source so prepare and error callbacks reach this
        // fragment.
        videoPlayer.pause()
        videoPlayer.listener = this@PlayerFragment
        videoPlayer.setPlayerDataSource(signedUrl, stableUrl)
    }

    override fun onPlayerPrepared() {
        setContentErrorMsg("Success")
        lifecycleScope.launch {
            // Attaching and resuming wait until resumed; the transition below starts immediately
            // regardless.
            whenResumed {
                view!!.playerView.player = videoPlayer.videoPlayer
                hideLoading()
                videoPlayer.resume()
            }
        }
        startPostponedEnterTransition()
    }

    override fun onPlayerCompletion() {
        showNextSlide()
    }

    override fun onErrorOccured(error: ExoPlaybackException) {
        // Show the error for a few seconds, then move on to the next slide
        lifecycleScope.launch {
            hideLoading()
            displayError(error)
            // The error stays on screen for 5000 ms before advancing.
            delay(5000)
            onPlayerCompletion()
        }
    }

    private fun displayError(error: ExoPlaybackException) {
        view!!.errorImage?.show()
        val errorMsg = "Player error - type:" + error.type + ", render_index" + error.rendererIndex + ", msg = " + error.message
        // Only online errors call incrementRetries; offline failures just show the offline
        // placeholder.
        if (networkState.isOffline()){
            setContentErrorMsg("Offline Mode: $errorMsg")
            view!!.errorImage?.setImageResource(R.drawable.ic_offline_placeholder)
        } else {
            playListItem?.incrementRetries()
            setContentErrorMsg(errorMsg)
            view!!.errorImage?.setImageResource(R.drawable.ic_error_placeholder)
        }
    }

    fun displayContentError() {
        lifecycleScope.launch {
            view!!.errorImage?.show()
            // A fixed message in the same format as displayError, with type 1 and renderer index
            // 0.
            val errorMsg = "Player error - type:" + 1 + ", render_index" + 0 + ", msg = " + "Wrong video format or size"
            setContentErrorMsg(errorMsg)

            view!!.errorImage?.setImageResource(R.drawable.ic_error_placeholder)
            delay(5000)
            onPlayerCompletion()
        }
    }

    override fun showLoading() {
        view!!.errorImage.hide()
        view!!.loadingOverlay.showLoading()
    }

    fun showNextSlide() {
        // Advancing is only asked of the shared view model while resumed.
        if (isResumed) {
            viewModel.showNextSlide()
       } else {
            // Picked up again in onResume
            completed = true
        }
    }

    override fun toString(): String {
        // After onViewCreated a null URL has become empty, so this returns an empty string rather
        // than the fallback.
        return videoUrl ?: "No video url"
    }


    override fun hideLoading() {
        // Fades the player view to full opacity over 300 ms while the overlay hides.
        view!!.playerView.animate().alpha(1f).setDuration(300).start()
        view!!.loadingOverlay.hideLoading()
    }
}
