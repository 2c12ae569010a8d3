/*
 * Calls app classes directly from tests: InfoVideoPlayer on a shadow media player, the page
 * transformer, the drawable, date, request-body and file-cache helpers, TimerExecutor, and the API
 * client's enqueue and LiveData paths against the mock server. Native graphics mode lets the tests
 * read back bitmap pixels and drawable colours. Each test builds its own objects, and only the API
 * test uses the server, through serve.
 */
package com.garnelia.player

import android.graphics.Color
import android.graphics.SurfaceTexture
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import com.garnelia.player.di.DIProvider
import com.garnelia.player.repository.api.ProconApiClient
import com.garnelia.player.repository.api.response.base.ApiErrorResponse
import com.garnelia.player.repository.api.response.base.ApiResponse
import com.garnelia.player.repository.api.response.base.ApiSuccesResponse
import com.garnelia.player.repository.api.utils.RequestBodyHelper
import com.garnelia.player.screens.adapters.DepthPageTransformer
import com.garnelia.player.screens.slider.InfoVideoPlayer
import com.garnelia.player.screens.slider.InfoVideoPlayerListener
import com.garnelia.player.utils.DateUtils
import com.garnelia.player.utils.DrawableUtils
import com.garnelia.player.utils.TimerExecutor
import com.garnelia.player.utils.cache.FileCache
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The public calls that nothing in the app calls, as written. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PublicCallsTest : PlayerTestBase() {

    /**
     * A getter, so it returns the current test's application on each use.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun infoVideoPlayerPlaysMutedOnceStartedAndReportsCompletion() {
        val source = "file:///sdcard/info.mp4"
        // The shadow player can only prepare a source it has media info for: here a 1000 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(source)), ShadowMediaPlayer.MediaInfo(1000, 0))
        val view = TextureView(context).apply { layoutParams = ViewGroup.LayoutParams(160, 90) }
        val completed = AtomicInteger()
        val listener = object : InfoVideoPlayerListener { override fun completed() { completed.incrementAndGet() } }
        val player = InfoVideoPlayer(view).apply { this.listener = WeakReference(listener) }
        player.setupVideoView(source, "info")
        // The texture listener is called by hand because no window attaches the view, so the
        // surface would never become available.
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 100, 100)
        player.start()
        // Runs posted callbacks so prepare and start finish before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player.infoMediaPlayer!!.isPlaying)
        // A left volume of 0 shows the player started muted.
        assertEquals(0f, shadowOf(player.infoMediaPlayer).leftVolume)
        // The position jumps to the 1000 ms end, and 2 s of looper time let the shadow report
        // completion. The listener must fire exactly once.
        shadowOf(player.infoMediaPlayer).setCurrentPosition(1000)
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        assertEquals(1, completed.get())
    }

    @Test
    fun helpersWorkAsWritten() {
        val page = View(context)
        // Position -2 is outside the visible range and gives alpha 0.
        DepthPageTransformer().transformPage(page, -2f)
        assertEquals(0f, page.alpha)
        DepthPageTransformer().transformPage(page, 0.5f)
        // At position 0.5 the transformer gives scale 0.95 on both axes and alpha 0.5.
        assertEquals(listOf(0.95f, 0.95f, 0.5f), listOf(page.scaleX, page.scaleY, page.alpha))

        // Colour strings are passed without a leading #, so ff0000 becomes Color.RED.
        assertEquals(Color.RED, (DrawableUtils.drawableWithColor("ff0000") as GradientDrawable).color!!.defaultColor)
        // An empty string gives #303c44, while the unparseable nocolor gives white, so the two
        // inputs take different paths.
        assertEquals(Color.parseColor("#303c44"), DrawableUtils.bitmapWithColor("", 1, 1).getPixel(0, 0))
        assertEquals(Color.WHITE, DrawableUtils.bitmapWithColor("nocolor", 1, 1).getPixel(0, 0))

        // Compares whole seconds and allows one second of difference, since the clock can tick
        // between the two readings.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - 946684800L - DateUtils.timeIntervalSince2000()) <= 1)

        // The value is wrapped under a data key; a Pair is written with its first and second
        // properties.
        assertEquals("""{"data":[1,2]}""", Buffer().also { RequestBodyHelper.jsonBodyFrom(listOf(1, 2)).writeTo(it) }.readUtf8())
        assertEquals("""{"data":{"first":"a","second":1}}""", Buffer().also { RequestBodyHelper.jsonBodyFrom("a" to 1).writeTo(it) }.readUtf8())
        val form = RequestBodyHelper.paramsBody(hashMapOf("k" to "v"))
        // Every pair is followed by an ampersand, including the last one, and the content type is
        // form-urlencoded.
        assertEquals("k=v&" to "x-www-form-urlencoded", Buffer().also { form.writeTo(it) }.readUtf8() to form.contentType()!!.subtype())
        // Values are form-encoded: a space becomes +, the characters & = + are escaped, and é is
        // written as its UTF-8 bytes.
        assertEquals("k=a+b%26c%3Dd%2B%C3%A9&", Buffer().also { RequestBodyHelper.paramsBody(hashMapOf("k" to "a b&c=d+é")).writeTo(it) }.readUtf8())

        // Built with a max size of 0, yet maxSize below reports 100_000_000.
        val cache = FileCache(File(context.cacheDir, "root"), "files", 0)
        listOf("tmp_a", "tmp_b", "keep").forEach { cache.getFile(it).writeText("x") }
        // Deletes only the names that start with tmp_.
        cache.deleteFilesWithPrefix("tmp_")
        assertEquals(listOf("keep"), cache.cacheDir.list()!!.toList())
        assertEquals(Uri.fromFile(cache.getFile("keep")).toString(), cache.fileURL("keep"))
        assertEquals(100_000_000L, cache.maxSize())
        // The network cache sits in the app cache directory under networkCache.
        assertEquals(File(context.cacheDir, "networkCache"), FileCache.networkCache(context).cacheDir)
    }

    @Test
    fun timerRunsAtItsPeriodStopsAndStartsAgain() {
        val ticks = AtomicInteger()
        val timer = TimerExecutor({ ticks.incrementAndGet() }, 50)
        val began = System.nanoTime()
        timer.start()
        // A second start while running; the tick bound below shows it adds no second schedule.
        timer.start()
        idleUntil { ticks.get() >= 4 }
        timer.stop()
        val counted = ticks.get()
        // At a 50 ms fixed rate from 0, no more than elapsed / 50 + 1 ticks fit in the time that passed.
        assertTrue(counted <= TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - began) / 50 + 1)
        // Waits three periods after stop, and the count must not change, so stop also ends pending
        // ticks.
        Thread.sleep(150)
        assertEquals(counted, ticks.get())
        // Start after stop must schedule the ticks again.
        timer.start()
        idleUntil { ticks.get() > counted }
        timer.stop()
    }

    @Test
    fun apiCallsEnqueueAndPostToLiveData() {
        // Requests without an Authorization header get a success body, and any request with one
        // gets a 500, so the calls below test both paths.
        serve { if (it.getHeader("Authorization") == null) json("""{"status":1}""") else json("""{"error":"no"}""", 500) }
        val results = LinkedBlockingQueue<Any>()
        val api = ProconApiClient.proconAPI()
        // register runs before sign-in, so it carries no token and gets status 1.
        val device = DIProvider.authRepo().deviceInfo()
        // The blocking queue lets the test thread wait up to 10 s for the callback.
        api.register(device).enqueueCall { results += it }
        assertEquals(1, ((results.poll(10, TimeUnit.SECONDS) as ApiSuccesResponse<*>).data as com.garnelia.player.repository.api.response.RegisterResponse).status)
        // After sign-in requests carry the header, so the server answers with the 500 error body.
        DIProvider.authRepo().signIn(com.garnelia.player.repository.domain.AuthData("t", "r", null, null))
        // The error callback receives the body's error field as errorMsg.
        api.playlist().enqueueCall({ results += "success" }, { results += it.errorMsg })
        assertEquals("no", results.poll(10, TimeUnit.SECONDS))
        val live = api.playlist().liveData()
        val seen = LinkedBlockingQueue<ApiResponse<*>>()
        // observeForever needs no lifecycle owner; idleUntil runs the main looper so a posted
        // value can reach the observer.
        live.observeForever { seen += it }
        idleUntil { seen.isNotEmpty() }
        // The 500 reaches the LiveData as an ApiErrorResponse that carries the HTTP code.
        assertEquals(500, (seen.poll() as ApiErrorResponse).code)
    }
}
