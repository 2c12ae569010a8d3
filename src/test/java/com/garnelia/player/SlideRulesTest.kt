/*
 * Tests the logic under the slides without the activity: MainActivityViewModel's index stepping
 * with a stub state manager, AwsHelper's S3 URL signing, ProconCache prefetch, FileCache size
 * cleanup, and VideoPreLoadingService working through its URL list. A second MockWebServer serves
 * a fixed ten-byte body for every path except /missing. It records paths in order so tests can
 * count and order downloads, and it is shut down after each test.
 */
package com.garnelia.player

import android.content.Intent
import android.os.Looper
import com.garnelia.player.di.DIProvider
import com.garnelia.player.managers.AppStateChangeListener
import com.garnelia.player.managers.AppStateManager
import com.garnelia.player.repository.domain.AuthData
import com.garnelia.player.repository.domain.DeviceInfo
import com.garnelia.player.screens.AppViewState
import com.garnelia.player.screens.MainActivityViewModel
import com.garnelia.player.screens.PlayListItem
import com.garnelia.player.service.VideoPreLoadingService
import com.garnelia.player.utils.AwsHelper
import com.garnelia.player.utils.Constants
import com.garnelia.player.utils.cache.FileCache
import com.garnelia.player.utils.cache.ProconCache
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules under the slides: the view model's steps, S3 signing, the file caches, the service's queue. */
class SlideRulesTest : PlayerTestBase() {

    /**
     * A state manager that does nothing, so the view model runs without network or registration.
     */
    private val manager = object : AppStateManager {
        override fun setup() {}
        override fun release() {}
        override fun forceRegister() {}
        override fun addOnAppStateChangeListener(listener: AppStateChangeListener) {}
        override fun removeOnAppStateChangeListener(listener: AppStateChangeListener) {}
        override fun deviceInfo() = DeviceInfo(1, "d")
    }
    /**
     * Three 5000 ms images, compared by identity with assertSame.
     */
    private val items = listOf("a", "b", "c").map { PlayListItem.Image(it, 5000) }
    /**
     * Written from the server thread and read by the test.
     */
    private val served = CopyOnWriteArrayList<String>()
    private val content = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                served += request.path
                return if (request.path == "/missing") MockResponse().setResponseCode(404) else MockResponse().setBody("0123456789")
            }
        }
    }

    @After
    fun stopContent() = content.shutdown()

    private fun shown(viewModel: MainActivityViewModel): PlayListItem {
        // Runs posted work so the view state holds the latest slide.
        shadowOf(Looper.getMainLooper()).idle()
        return (viewModel.viewState().value as AppViewState.ShowContent).item
    }

    @Test
    fun viewModelStepsForwardBackAndWrapsAround() {
        val viewModel = MainActivityViewModel(manager)
        // The arrows before any playlist has arrived do nothing.
        viewModel.showNextSlide()
        viewModel.showPrevSlide()
        assertEquals(0, viewModel.currentIndex)
        // Starting the show displays index 0.
        viewModel.startPlaySlideShow(items)
        assertSame(items[0], shown(viewModel))
        // nextItem is the item after the current one.
        assertSame(items[1], viewModel.nextItem())
        // Going back from index 0 wraps to the last item, index 2.
        viewModel.showPrevSlide()
        assertEquals(2, viewModel.currentIndex)
        assertSame(items[2], shown(viewModel))
        // At index 2, nextItem returns null.
        assertNull(viewModel.nextItem())
        viewModel.showNextSlide()
        // Going forward from 2 gives 3, not 0: the index runs over the list several times before
        // wrapping. Slide 3 shows item 0, so its next item is item 1.
        assertEquals(3, viewModel.currentIndex)
        assertSame(items[1], viewModel.nextItem())
        // The last index before the wrap; one step forward returns to 0.
        viewModel.currentIndex = items.size * Constants.SLIDE_COUNT_MULTIPLIER - 1
        viewModel.showNextSlide()
        assertEquals(0, viewModel.currentIndex)
        // After a registration error, the arrows no longer move the index.
        viewModel.registerStateChanged(com.garnelia.player.repository.domain.RegisterResult.OfflineError, manager.deviceInfo())
        viewModel.showNextSlide()
        viewModel.showPrevSlide()
        assertEquals(0, viewModel.currentIndex)
    }

    @Test
    fun s3UrlsAreSignedOnlyWithStoredKeys() {
        val s3 = "https://my-bucket.s3.eu-west-1.amazonaws.com/photos/a.png"
        // Without stored keys, the URL is returned unchanged.
        assertEquals(s3, AwsHelper.signUrl(s3))
        DIProvider.authRepo().signIn(AuthData("t", "r", "AKIDEXAMPLE", "secret"))
        val signed = AwsHelper.signUrl(s3)
        // Signed URLs are path-style, with the bucket moved from the host into the path, and carry
        // a signature in the query.
        assertTrue(signed, signed.startsWith("https://s3.eu-west-1.amazonaws.com/my-bucket/photos/a.png?") && signed.contains("Signature"))
        // A URL that is not S3 stays as given, even with keys stored.
        assertEquals("http://127.0.0.1/a.png", AwsHelper.signUrl("http://127.0.0.1/a.png"))
    }

    @Test
    fun prefetchSkipsSavedFilesLeavesNothingOnFailureAndCleanupRemovesOldestFirst() {
        val cache = ProconCache.shared()
        cache.preferetch("http://127.0.0.1:${content.port}/fresh", "k1")
        cache.preferetch("http://127.0.0.1:${content.port}/missing", "k2")
        // Waits until both downloads have been requested and k1 is on disk.
        idleUntil { served.size == 2 && cache.fileExist("k1") }
        // k1 is already saved, so no request is made; the 300 ms wait gives a request time to
        // appear if one were made.
        cache.preferetch("http://127.0.0.1:${content.port}/again", "k1")
        Thread.sleep(300)
        assertEquals(2, served.size)
        val dir = File(cache.cachedFileURL("k1").path!!).parentFile!!
        // The failed k2 download leaves no file whose name ends in k2.
        assertTrue(dir.list()!!.let { "k1" in it && it.none { name -> name.endsWith("k2") } })

        // A 15-byte limit with three 10-byte files.
        val files = FileCache(File(dir, "t"), "small", 15)
        listOf("old", "mid", "new").forEachIndexed { i, name ->
            files.getFile(name).apply { writeText("0123456789"); setLastModified(1_000_000L * (i + 1)) }
        }
        // Deletes the oldest files first until the total fits: 30 bytes drop to 20 without old,
        // then to 10 without mid, leaving new.
        files.cleanCacheIfNeed()
        assertEquals(listOf("new"), files.cacheDir.list()!!.toList())
    }

    @Test
    fun preloadingServiceTakesItsQueueInOrder() {
        val urls = listOf("one", "two", "three").map { "http://127.0.0.1:${content.port}/$it" }
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoPreLoadingService::class.java)
            .putStringArrayListExtra(Constants.VIDEO_LIST_KEY, ArrayList(urls))
        // startCommand passes the intent straight to the service.
        Robolectric.buildService(VideoPreLoadingService::class.java, intent).create().startCommand(0, 1)
        idleUntil { served.size == 3 }
        // The URLs are requested in the order given.
        assertEquals(listOf("/one", "/two", "/three"), served)
        // The downloads went into the shared SimpleCache.
        assertFalse(ProconApplication.simpleCache!!.keys.isEmpty())
    }
}
