/*
 * Drives AppStateManagerImpl against scripted repositories while using the app's real AuthRepo.
 * Each queue holds the answers its repository call returns, in order. Every repository call
 * appends a tag to calls, so a test can assert the exact sequence of steps. A drained queue falls
 * back to OfflineError, ContentNotChanged or an hour-long interval, and that hour-long wait is
 * what stops the trace from growing. The listener records each result it is handed in notified.
 */
package com.garnelia.player

import com.garnelia.player.di.DIProvider
import com.garnelia.player.managers.AppStateChangeListener
import com.garnelia.player.managers.AppStateManagerImpl
import com.garnelia.player.repository.domain.AuthData
import com.garnelia.player.repository.domain.CheckPlayListStatusResult
import com.garnelia.player.repository.domain.DeviceInfo
import com.garnelia.player.repository.domain.PlayListResult
import com.garnelia.player.repository.domain.PlaylistRepo
import com.garnelia.player.repository.domain.RegisterRepo
import com.garnelia.player.repository.domain.RegisterResult
import com.garnelia.player.repository.domain.RegisterState
import com.garnelia.player.repository.domain.ResgisterStatus
import com.garnelia.player.repository.api.response.RegisterResponse
import com.garnelia.player.screens.PlayListItem
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** AppStateManagerImpl's steps, with scripted repositories and the app's own AuthRepo. */
class AppStateManagerRulesTest : PlayerTestBase() {

    private val registrations = LinkedBlockingQueue<RegisterResult>()
    private val fetches = LinkedBlockingQueue<PlayListResult>()
    private val checks = LinkedBlockingQueue<CheckPlayListStatusResult>()
    private val intervals = LinkedBlockingQueue<Long>()
    /**
     * These are copy-on-write lists because the manager appends from its own threads while the
     * test thread reads.
     */
    private val calls = CopyOnWriteArrayList<String>()
    private val notified = CopyOnWriteArrayList<Any>()

    private val registerRepo = object : RegisterRepo {
        // The tag is added even when the queue is empty, because also runs on the possibly null
        // poll result before the elvis fallback applies.
        override fun checkRegisterState() = registrations.poll().also { calls += "register" } ?: RegisterResult.OfflineError
        override fun refreshAuthToken() { calls += "refresh" }
        // The register side always waits an hour, and this wait is not traced.
        override fun pollingInterval() = HOUR
    }
    private val playlistRepo = object : PlaylistRepo {
        override fun fetchPlayList() = fetches.poll().also { calls += "fetch" } ?: PlayListResult.OfflineError
        override fun checkIfPlayListStatusWasChanges(lastPlayListId: Int) =
            checks.poll().also { calls += "check $lastPlayListId" } ?: CheckPlayListStatusResult.ContentNotChanged
        // Each requested interval is traced as "wait". A queued 0 lets the next step run at once,
        // while the hour default stalls the loop for the rest of the test.
        override fun pollingInterval() = (intervals.poll() ?: HOUR).also { calls += "wait" }
        override fun clearCachedData() { calls += "clear" }
    }
    /**
     * Lazy, so DIProvider.authRepo() and the manager are first touched inside a test body rather
     * than when the test instance is created.
     */
    private val manager by lazy {
        AppStateManagerImpl(registerRepo, playlistRepo, DIProvider.authRepo()).apply {
            addOnAppStateChangeListener(object : AppStateChangeListener {
                override fun registerStateChanged(result: RegisterResult, deviceInfo: DeviceInfo) { notified += result }
                override fun playListStateChanged(result: PlayListResult, deviceInfo: DeviceInfo) { notified += result }
            })
        }
    }
    private val image = listOf(PlayListItem.Image("a.png", 5000))

    @After
    fun release() = manager.release()

    @Test
    fun fourthUnauthorizedInARowRefreshesThenRegistersAsANewPlayer() {
        DIProvider.authRepo().signIn(AuthData("t", "r", null, null))
        val code = DIProvider.authRepo().deviceInfo().deviceCode
        // Four UnAuthorized answers: each fetch is followed by a token refresh. After the fourth,
        // the cache is cleared and registration starts, with the token removed and a new device
        // code drawn.
        repeat(4) { fetches += PlayListResult.UnAuthorized }
        manager.setup()
        idleUntil { "register" in calls }
        assertEquals(listOf("fetch", "refresh", "fetch", "refresh", "fetch", "refresh", "fetch", "refresh", "clear", "register"), calls)
        assertNull(DIProvider.authRepo().authToken())
        assertNotEquals(code, DIProvider.authRepo().deviceInfo().deviceCode)
    }

    @Test
    fun waitingPlayerGoesBackToRegistrationAndSuccessMovesToTheLightCheck() {
        DIProvider.authRepo().signIn(AuthData("t", "r", null, null))
        fetches += PlayListResult.Disconnected(ResgisterStatus.WAITING_TO_CONFIRM)
        // Status 2 comes with tokens, so this registration signs the player in again.
        registrations += RegisterResult.Success(RegisterState(RegisterResponse(2, "t", "r", null, null, null)))
        fetches += PlayListResult.Success(9, image)
        intervals += 0L
        manager.setup()
        idleUntil { calls.size >= 6 }
        // The pause gives the manager time to take any further step, so the exact list below also
        // proves that nothing follows the second wait.
        Thread.sleep(200)
        // The waiting-to-confirm disconnect sends the manager to registration. Success returns it
        // to a full fetch. Playlist 9 starts the light check after a zero wait, and the second
        // wait gets the hour default.
        assertEquals(listOf("fetch", "register", "fetch", "wait", "check 9", "wait"), calls)
        // Only one result reaches the listener over this whole run.
        assertEquals(1, notified.size)
    }

    @Test
    fun changedContentKeepsOneLightCheckLoopAndADisconnectOneFullLoop() {
        intervals += 0L
        intervals += 0L
        checks += CheckPlayListStatusResult.ContentChanged(PlayListResult.Success(2, image))
        checks += CheckPlayListStatusResult.Disconnected(ResgisterStatus.DISCONNECTED)
        // Handing the manager a Success for playlist 1 directly starts the light-check loop
        // without calling setup().
        manager.playListStateChanged(PlayListResult.Success(1, image), manager.deviceInfo())
        idleUntil { calls.size >= 5 }
        Thread.sleep(300)
        // The changed content moves the check on to playlist 2. After the disconnect only one more
        // wait follows, and it takes the hour default.
        assertEquals(listOf("wait", "check 1", "wait", "check 2", "wait"), calls)
        assertEquals(3, notified.size)
    }

    companion object {
        /**
         * An hour in milliseconds, long enough that nothing scheduled after it runs within a test.
         */
        const val HOUR = 3_600_000L
    }
}
