/*
 * Gives every Robolectric test in the package a MockWebServer, a launcher-style MainActivity
 * start, a main-looper wait loop and an offline switch, and clears process-wide singletons after
 * each test. Subclasses register a server handler with serve before starting the activity, as play
 * in SlidesTest does. resetProcessState releases the activity's state manager, Koin, Picasso's
 * singleton, the player cache fields, the shared players and the stored preferences, so the next
 * test starts from empty state.
 */
package com.garnelia.player

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.TextView
import com.garnelia.player.repository.preference_utils.PreferenceUtils
import com.garnelia.player.screens.MainActivity
import com.garnelia.player.screens.video_player.PlayerProvider
import com.garnelia.player.stubs.PlayerServer
import com.github.anrwatchdog.ANRWatchDog
import com.google.firebase.FirebaseApp
import com.squareup.picasso.Picasso
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * The host's part of every test: Firebase before MainActivity, the server behind the https proxy
 * setting, and the reset of the process-wide state that outlives a test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class PlayerTestBase {

    /**
     * One server per test instance; resetProcessState shuts it down, so it is never reused by a
     * later test.
     */
    val server = MockWebServer()
    /**
     * Set by startActivity and null when a test never starts the activity, which the teardown's
     * safe calls allow for.
     */
    var controller: ActivityController<MainActivity>? = null

    @Before
    fun hostStart() {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())
    }

    /**
     * Passes this test's server and the handler to PlayerServer.tunnel; each recorded request is
     * answered with the MockResponse the handler returns.
     */
    fun serve(handler: (RecordedRequest) -> MockResponse) = PlayerServer.tunnel(server, handler)

    /**
     * The status defaults to 200, and the body is sent as given without setting a content type.
     */
    fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

    /** MainActivity as the launcher starts it; its ANR watchdog is stopped unless asked for. */
    fun startActivity(keepWatchDog: Boolean = false): MainActivity {
        // setup() drives the activity through create, start and resume before returning.
        val started = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller = started
        // Runs after setup, so watchdog threads the activity has started are found.
        if (!keepWatchDog) stopWatchDogs()
        return started.get()
    }

    fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** Runs the main looper, in step with real time, until condition holds. */
    fun idleUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        // A wall-clock deadline: each round advances the looper's clock by 20 ms and also sleeps
        // 20 ms, so background threads get real time to deliver. A 10000 ms timeout allows at most
        // about 500 rounds.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        // The condition is checked once more, so a timeout fails with this message instead of
        // returning quietly.
        assertTrue("condition not met in $timeoutMs ms", condition())
    }

    /** The device has no connected network. */
    fun offline() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        .setActiveNetworkInfo(null)

    /**
     * Interrupts each live ANRWatchDog thread found among all threads; a thread that has already
     * ended is not in the map.
     */
    fun stopWatchDogs() = Thread.getAllStackTraces().keys.filterIsInstance<ANRWatchDog>().forEach { it.interrupt() }

    @After
    fun resetProcessState() {
        // Released first, while the view model is still reachable through the controller.
        controller?.get()?.viewModel?.appStateManager?.release()
        stopWatchDogs()
        stopKoin()
        // Clears Picasso's static singleton by reflection, so the next test builds a fresh
        // instance.
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        // The cache is released before the field is nulled, so its folder is free for the next
        // test's SimpleCache.
        ProconApplication.simpleCache?.release()
        ProconApplication.simpleCache = null
        ProconApplication.exoDatabaseProvider = null
        ProconApplication.leastRecentlyUsedCacheEvictor = null
        // Releases every shared player, then empties the list.
        PlayerProvider.shared.players.apply { forEach { it.release() } }.clear()
        // Reaches the private preferences of the singleton by reflection; commit makes the clear
        // synchronous.
        PreferenceUtils::class.java.getDeclaredField("preferences").apply { isAccessible = true }
            .let { it.get(PreferenceUtils.shared()) as android.content.SharedPreferences }.edit().clear().commit()
        FirebaseApp.clearInstancesForTest()
        // Shut down last, after the clients that may still call it have been released.
        server.shutdown()
    }
}
