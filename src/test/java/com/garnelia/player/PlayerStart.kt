/*
 * Starts a local PlayerServer from a state file and content folder, then runs MainActivity with
 * its watchdog in real time. Every 50 ms it advances the main looper by the wall-clock time that
 * has passed, runs services the app has started, and answers WebView loads with real HTTP
 * requests. It prints the screen whenever the text differs from the last print and saves a PNG of
 * each such screen. Native graphics mode makes those PNGs hold drawn pixels. The server is shut
 * down when the run ends, even after a failure.
 */
package com.garnelia.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.garnelia.player.screens.MainActivity
import com.garnelia.player.service.VideoPreLoadingService
import com.garnelia.player.stubs.PlayerServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): the server stand-in and the player as the host starts it, in real
 * time for -Dplayer.seconds, printing each change of the screen. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerStart : PlayerTestBase() {

    private val shots = File("target/screens")
    private var lastScreen = ""
    private var loadedWebView: WebView? = null

    @Test
    fun run() {
        val stateFile = File(System.getProperty("player.state", "target/player-state.json"))
        // The template is copied only on the first run, so later runs resume from the state that
        // the server left behind.
        if (!stateFile.exists()) File("stubs/server/state.json").copyTo(stateFile)
        val stand = PlayerServer(stateFile, File("stubs/server/content"))
        stand.start()
        println("Server stand-in: state ${stateFile.absolutePath}, content ${stand.contentBase()}")
        shots.mkdirs()
        val activity = startActivity(keepWatchDog = true)
        // Runs for -Dplayer.seconds, 120 seconds when the property is unset.
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("player.seconds") ?: "120").toLong()
        var last = System.currentTimeMillis()
        try {
            while (System.currentTimeMillis() < end) {
                Thread.sleep(50)
                val now = System.currentTimeMillis()
                // Advancing by the real elapsed time keeps the looper's clock in step with the
                // wall clock, so posted delays and polling intervals fire on time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
                last = now
                runStartedServices()
                answerWebView(activity)
                printScreen(activity, (end - now) / 1000)
            }
        } finally {
            stand.shutdown()
        }
    }

    /** The host runs the services that the app starts. */
    private fun runStartedServices() {
        val shadowApp = shadowOf(RuntimeEnvironment.getApplication())
        // Drains every recorded start. Only VideoPreLoadingService is created and run; other
        // intents are dropped.
        while (true) {
            val intent = shadowApp.nextStartedService ?: return
            if (intent.component?.className == VideoPreLoadingService::class.java.name) {
                Robolectric.buildService(VideoPreLoadingService::class.java, intent).create().startCommand(0, 1)
            }
        }
    }

    /** The host's WebView: fetches the loaded URL and tells the page's WebViewClient how it went. */
    private fun answerWebView(activity: MainActivity) {
        val webView = activity.findViewById<WebView?>(R.id.webView) ?: return
        val url = shadowOf(webView).lastLoadedUrl ?: return
        // Each WebView instance is answered once, for the first URL seen on it.
        if (webView === loadedWebView) return
        loadedWebView = webView
        val main = Handler(Looper.getMainLooper())
        Thread {
            // A failed connection yields -1 and takes the error branch below.
            val code = try {
                (URL(url).openConnection() as HttpURLConnection).run { responseCode.also { disconnect() } }
            } catch (e: Exception) {
                -1
            }
            main.post {
                val client = shadowOf(webView).webViewClient
                // Any 2xx finishes the page; every other code is reported as an HTTP error
                // carrying that code.
                if (code in 200..299) client.onPageFinished(webView, url)
                else client.onReceivedHttpError(webView, null,
                    WebResourceResponse("text/html", "utf-8", code, "HTTP $code", emptyMap(), null))
            }
        }.start()
    }

    private fun printScreen(activity: MainActivity, secondsLeft: Long) {
        val fragment = activity.supportFragmentManager.findFragmentByTag("SlideFragment")
        val screen = buildString {
            if (activity.findViewById<View>(R.id.pendingConfirmationContainer).visibility == View.VISIBLE) {
                append("status screen: ${activity.text(R.id.deviceCodeInfoLabel)} | ${activity.text(R.id.deviceCodeLabel)} | ${activity.text(R.id.statusLabel)}")
            } else if (fragment != null) {
                append("slide: ${fragment.javaClass.simpleName} $fragment | ${activity.viewModel.currentSlideContentStatus}")
            }
            append("\n  debug: ")
            listOf(R.id.currentSlideInfo, R.id.currentSlide, R.id.deviceInfo, R.id.appInfo)
                .joinTo(this, " | ") { activity.text(it).replace(Regex("\\s*\n\\s*"), " ") }
        }
        // Only a change in the text is printed and saved, so the log and the shots show
        // transitions only.
        if (screen == lastScreen) return
        lastScreen = screen
        println("[${secondsLeft}s left] $screen")
        savePng(activity)
    }

    private var shotCount = 0

    private fun savePng(activity: MainActivity) {
        try {
            val view = activity.window.decorView
            // A size of at least 1 is enforced, since a zero-sized view, such as one before
            // layout, cannot back a bitmap.
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Shots are numbered in order with three digits.
            File(shots, "screen-%03d.png".format(++shotCount)).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: Throwable) {
            // A failed shot is only logged, so the run carries on.
            println("  (no PNG: ${e.message})")
        }
    }
}
