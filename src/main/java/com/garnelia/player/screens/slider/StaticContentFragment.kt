/*
 * Base for slides showing static content: it inflates the subclass layout, holds the enter
 * transition for up to two seconds while loadContent fetches contentUrl, and once the subclass
 * reports loadingResourceCompleted starts a timer that after duration asks the shared view model
 * for the next slide. The timer starts and advances only while the fragment is resumed. Destroying
 * the view clears contentWasLoaded so a recreated view must load and report again.
 */
package com.garnelia.player.screens.slider

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.garnelia.player.screens.MainActivityViewModel
import com.garnelia.player.screens.custom_views.LoadingView
import com.garnelia.player.utils.Constants.DEF_SLIDE_DURATION_MS
import java.util.concurrent.TimeUnit
import kotlin.LazyThreadSafetyMode
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.getSharedViewModel

abstract class StaticContentFragment : BaseFragment(), LoadingView {
    companion object {
        const val CONTENT_URL_KEY = "CONTENT_URL_KEY"
        const val CONTENT_DURATION_KEY = "CONTENT_DURATION_KEY"
    }

    /**
     * Shared with the activity; resolved on first access and not synchronized, so it must be read
     * from the main thread.
     */
    val viewModel: MainActivityViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getSharedViewModel<MainActivityViewModel>()
    }

    var contentUrl: String? = null
    var duration = DEF_SLIDE_DURATION_MS
    /**
     * Guards against reporting completion twice and tells onResume whether a timer should be
     * restarted.
     */
    var contentWasLoaded = false
    private var slideTimer: Job? = null

    abstract fun layoutResId(): Int
    abstract fun loadContent(url: String)
    abstract fun loading(): LoadingView?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(layoutResId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If loading never completes, the transition still starts after two seconds.
        postponeEnterTransition(2, TimeUnit.SECONDS)
        contentUrl?.let { loadContent(it) }
    }

    override fun onResume() {
        super.onResume()
        // A timer that fires while the fragment is not resumed skips advancing, so resuming starts
        // a fresh timer in place of the earlier one.
        if (contentWasLoaded) {
            showNextSlide()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Lets the next view load count as a fresh completion.
        contentWasLoaded = false
    }

    override fun showLoading() {
        loading()?.showLoading()
    }

    override fun hideLoading() {
        loading()?.hideLoading()
    }

    /**
     * Only the first completion of a view counts; later ones (more failing resources) start no
     * further timer.
     */
    fun loadingResourceCompleted() {
        if (contentWasLoaded) return
        startPostponedEnterTransition()
        contentWasLoaded = true
        hideLoading()
        showNextSlide()
    }

    fun showNextSlide() {
        if (!isResumed) return
        // Durations below the default are raised to it, so no slide advances sooner than
        // DEF_SLIDE_DURATION_MS.
        if (duration < DEF_SLIDE_DURATION_MS) duration = DEF_SLIDE_DURATION_MS
        // Cancelling first keeps at most one timer running.
        slideTimer?.cancel()
        // The job is tied to the fragment lifecycle, so it is cancelled when the fragment is
        // destroyed.
        slideTimer = lifecycleScope.launch {
            delay(duration)
            if (isResumed) {
                viewModel.showNextSlide()
            }
        }
    }

    /**
     * Identifies the fragment by its URL, or by fixed text when none is set.
     */
    override fun toString(): String {
        return contentUrl ?: "No content url"
    }
}
