/*
 * Runs the full MainActivity and checks each slide kind that the view model puts in the container
 * under the SlideFragment tag. A second MockWebServer serves files from stubs/server/content by
 * request path, answers 404 when a file is absent, and records every path. play answers
 * registration with status 1, waits for the status label, then hands the view model a successful
 * playlist. Tests then use advance to move the looper clock for timer checks and idleUntil for
 * real-time waits on loads, playback and cache writes.
 */
package com.garnelia.player

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import com.garnelia.player.screens.MainActivity
import com.garnelia.player.repository.domain.PlayListResult
import com.garnelia.player.screens.PlayListItem
import com.garnelia.player.screens.slider.BaseFragment
import com.garnelia.player.screens.slider.ImageFragment
import com.garnelia.player.screens.slider.PlayerFragment
import com.garnelia.player.screens.slider.WebPageFragment
import com.garnelia.player.service.VideoPreLoadingService
import com.garnelia.player.utils.Constants
import com.garnelia.player.utils.cache.ProconCache
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.cache.CacheUtil
import android.net.Uri
import java.io.File
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each slide kind put in the activity's container by the view model's step. */
class SlidesTest : PlayerTestBase() {

    /**
     * Guarded by synchronizing on the list, since the server thread appends while tests read.
     */
    private val served = mutableListOf<String>()
    private val content = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The path is resolved against the working directory of the test run.
                val file = File("stubs/server/content", request.path.removePrefix("/"))
                synchronized(served) { served += request.path }
                return if (file.isFile) MockResponse().setBody(Buffer().write(file.readBytes())) else MockResponse().setResponseCode(404)
            }
        }
    }

    private fun url(name: String) = "http://127.0.0.1:${content.port}/$name"

    private fun play(vararg items: PlayListItem): MainActivity {
        serve { json("""{"status":1}""") }
        val activity = startActivity()
        // Text in the label shows the activity has handled its first register state before the
        // playlist arrives.
        idleUntil { activity.text(R.id.statusLabel).isNotEmpty() }
        // The playlist goes straight to the view model, without a playlist request to the server.
        activity.viewModel.playListStateChanged(PlayListResult.Success(1, items.toList()), activity.viewModel.appStateManager.deviceInfo())
        return activity
    }

    private fun image(name: String, duration: Long = 6000) = PlayListItem.Image(url(name), duration)

    /**
     * Null while no slide fragment is attached.
     */
    private fun MainActivity.slide() = supportFragmentManager.findFragmentByTag("SlideFragment") as? BaseFragment

    private fun MainActivity.status() = viewModel.currentSlideContentStatus

    /**
     * Moves only the main looper's clock; no real time passes, so background work is not waited
     * for.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun <T : View> MainActivity.slideView(id: Int): T? = slide()?.view?.findViewById(id)

    /**
     * True only when the view is visible and its drawable was made from the given resource id.
     */
    private fun ImageView?.shows(drawable: Int) = this?.visibility == View.VISIBLE && this.drawable?.let { shadowOf(it).createdFromResId } == drawable

    @After
    fun stopContent() = content.shutdown()

    @Test
    fun imageIsShownSavedUnderItsSha256AndStaysAtLeastFiveSeconds() {
        val first = image("image1.png", 3000)
        val activity = play(first, image("image2.png"))
        idleUntil { activity.slide() != null }
        // Taken when the first slide appears; the next slide must not come before 5000 ms,
        // although the item asks for 3000.
        val shownAt = SystemClock.uptimeMillis()
        idleUntil { activity.status() == "Success" }
        idleUntil { activity.viewModel.currentIndex == 1 }
        assertTrue(SystemClock.uptimeMillis() - shownAt >= 5000)
        idleUntil { (activity.slide() as ImageFragment).contentUrl == url("image2.png") }
        // The image is stored in ProconCache under the sha256 of its URL.
        idleUntil { ProconCache.shared().fileExist(ImageFragment().sha256(first.url)) }
    }

    @Test
    fun imageErrorsShowTheirPlaceholderAndCountRetriesOnlyOnline() {
        val missing = image("missing.png")
        val activity = play(missing, image("image2.png"))
        // Online, a 404 shows the error placeholder and counts one retry.
        idleUntil { activity.slideView<ImageView>(R.id.sliderImage).shows(R.drawable.ic_error_placeholder) }
        assertEquals(1, missing.contentLoadRetryCount)
        offline()
        // The same playlist again, this time offline.
        activity.viewModel.playListStateChanged(PlayListResult.Success(1, listOf(missing, image("image2.png"))), activity.viewModel.appStateManager.deviceInfo())
        // Offline shows a different placeholder and leaves the retry count at 1.
        idleUntil { activity.slideView<ImageView>(R.id.sliderImage).shows(R.drawable.ic_offline_placeholder) }
        assertEquals(1, missing.contentLoadRetryCount)
        assertTrue(activity.status().startsWith("Offline mode"))
    }

    @Test
    fun afterThreeFailuresTheImageErrorShowsFiveSecondsAndMovesOn() {
        // Starting at 3 retries means the fragment does not load the image, so the server never
        // sees the request.
        val broken = image("missing.png", 5000).apply { contentLoadRetryCount = 3 }
        val activity = play(broken, image("image2.png"))
        idleUntil { activity.slideView<ImageView>(R.id.errorImage).shows(R.drawable.ic_error_placeholder) }
        // The status joins a fixed prefix and the message with no space between them.
        assertEquals("Image errorWrong image format or path", activity.status())
        // Ten seconds of looper time pass in two steps before the next slide is expected.
        advance(5000)
        advance(5000)
        idleUntil { (activity.slide() as ImageFragment).contentUrl == url("image2.png") }
        assertFalse(served.contains("/missing.png"))
    }

    @Test
    fun videoPlaysThroughTheSharedCacheAndHandsOnWhenItEnds() {
        val activity = play(PlayListItem.Video(url("video.mp4")), image("image1.png"))
        // Success is set once playback is under way.
        idleUntil { activity.slide() is PlayerFragment && activity.status() == "Success" }
        // 15 s of real time lets the video play to its end.
        idleUntil(15000) { activity.slide() is ImageFragment }
        // getCached returns the content length and the cached byte count; more than 0 cached bytes
        // shows playback went through the shared cache.
        val key = CacheUtil.getCached(DataSpec(Uri.parse(url("video.mp4"))), ProconApplication.simpleCache, CacheUtil.DEFAULT_CACHE_KEY_FACTORY)
        assertTrue(key.second > 0)
    }

    @Test
    fun videoErrorShowsThePlaceholderFiveSecondsCountsARetryAndMovesOn() {
        val missing = PlayListItem.Video(url("missing.mp4"))
        val activity = play(missing, image("image1.png"))
        idleUntil { activity.slideView<ImageView>(R.id.errorImage).shows(R.drawable.ic_error_placeholder) }
        // The player error counts one retry.
        assertEquals(1, missing.contentLoadRetryCount)
        assertTrue(activity.status().startsWith("Player error"))
        // 5 s of looper time ends the error display.
        advance(5000)
        idleUntil { activity.slide() is ImageFragment }
    }

    @Test
    fun webPageLoadsCacheFirstBlocksNavigationAndMovesOnAfterItsDuration() {
        val activity = play(PlayListItem.WebPage(url("page.html"), 7000), PlayListItem.WebPage(url("gone.html"), 5000), image("image1.png"))
        idleUntil { activity.slide() is WebPageFragment }
        var webView = activity.slideView<WebView>(R.id.webView)!!
        assertEquals(url("page.html"), shadowOf(webView).lastLoadedUrl)
        // Cached copies are used before the network.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.settings.cacheMode)
        // Returning true stops the WebView from following any link.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "http://elsewhere.example/"))
        idleUntil { activity.slide()!!.isResumed }
        // Called by hand, since the shadow WebView loads nothing.
        shadowOf(webView).webViewClient.onPageFinished(webView, url("page.html"))
        assertEquals("Success", activity.status())
        // A pause and resume, and a resource that fails late, leave the one timer as it was.
        controller!!.pause().resume()
        // 3000 + 3900 = 6900 ms, just under the 7000 ms duration, so the first page must still be
        // shown.
        advance(3000)
        shadowOf(webView).webViewClient.onReceivedHttpError(webView, null, WebResourceResponse("text/css", "utf-8", 404, "Not Found", emptyMap(), null))
        advance(3900)
        assertEquals(url("page.html"), (activity.slide() as WebPageFragment).contentUrl)
        // 200 ms more passes 7000, and the index moves to 1.
        advance(200)
        assertEquals(1, activity.viewModel.currentIndex)
        idleUntil { (activity.slide() as WebPageFragment).contentUrl == url("gone.html") }
        val gone = activity.slide() as WebPageFragment
        webView = activity.slideView(R.id.webView)!!
        val client = shadowOf(webView).webViewClient
        val notFound = WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null)
        // An HTTP error shows the error image.
        client.onReceivedHttpError(webView, null, notFound)
        assertTrue(activity.slideView<ImageView>(R.id.errorImage).shows(R.drawable.ic_error_placeholder))
        // The page then finishes: the error stays, and no second timer starts.
        client.onPageFinished(webView, url("gone.html"))
        // The status keeps the error's reason phrase.
        assertEquals("Not Found", activity.status())
        // 5 s of error time moves on to the image at index 2, and the old fragment's view is
        // destroyed.
        advance(5000)
        idleUntil { activity.slide() is ImageFragment && gone.view == null }
        assertEquals(2, activity.viewModel.currentIndex)
        // The old page still reporting after its slide is gone changes nothing.
        client.onReceivedHttpError(webView, null, notFound)
        client.onPageFinished(webView, url("gone.html"))
        assertTrue(activity.slide() is ImageFragment)
    }

    @Test
    fun slideshowWrapsAndTheNextVideoIsPreCachedByTheService() {
        val video = PlayListItem.Video(url("video.mp4"))
        val activity = play(image("image1.png"), video)
        // Starting the playlist launched the preloading service with only the video URL; the image
        // is left out.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(listOf(video.url), intent.getStringArrayListExtra(Constants.VIDEO_LIST_KEY))
        Robolectric.buildService(VideoPreLoadingService::class.java, intent).create().startCommand(0, 1)
        // Waits until the whole video is cached: first is the content length and second the cached
        // bytes.
        idleUntil {
            CacheUtil.getCached(DataSpec(Uri.parse(video.url)), ProconApplication.simpleCache, CacheUtil.DEFAULT_CACHE_KEY_FACTORY)
                .let { it.first > 0 && it.first == it.second }
        }
        val viewModel = activity.viewModel
        // Two steps from 0 reach index 2, one past the two-item list, which is item 0 again.
        viewModel.showNextSlide()
        viewModel.showNextSlide()
        assertEquals(2, viewModel.currentIndex)
        // The label reports item index 0 for slide index 2.
        idleUntil { activity.text(R.id.currentSlide).startsWith("SlideIndex: 0 \n SlideNumber: 2") }
        assertEquals(url("image1.png"), (activity.slide() as ImageFragment).contentUrl)
    }
}
