/*
 * Covers the paths that start, restart or end the app. The boot broadcast opens MainActivity.
 * Seven quick taps open the debug panel, whose buttons are each exercised. The tap counter
 * restarts after a pause. Reported exceptions and a blocked main thread end in System.exit. Tests
 * that expect an exit install a security manager that records the status and refuses it, and it is
 * removed after every test. Restarts are read from the next activity Robolectric recorded as
 * started.
 */
package com.garnelia.player

import android.content.Intent
import android.os.Looper
import android.view.View
import com.garnelia.player.di.DIProvider
import com.garnelia.player.managers.AppStateManagerImpl
import com.garnelia.player.repository.domain.AuthData
import com.garnelia.player.repository.domain.PlaylistRepoImpl
import com.garnelia.player.repository.preference_utils.PreferenceUtils
import com.garnelia.player.screens.MainActivity
import com.garnelia.player.utils.cache.FileCache
import java.security.Permission
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The boot receiver, the debug panel and the ANR watchdog. */
class BootDebugAndWatchdogTest : PlayerTestBase() {

    private val app get() = RuntimeEnvironment.getApplication()
    private val exits = CopyOnWriteArrayList<Int>()
    private val requests = CopyOnWriteArrayList<RecordedRequest>()

    /** System.exit is recorded and refused, so the test JVM lives on. */
    private fun refuseExit() = System.setSecurityManager(object : SecurityManager() {
        // Every other permission check passes, so only exiting is affected.
        override fun checkPermission(perm: Permission) {}
        override fun checkPermission(perm: Permission, context: Any?) {}
        override fun checkExit(status: Int) {
            exits += status
            // This exception reaches whoever called exit, which is why the taps that trigger it
            // run inside runCatching.
            throw SecurityException("exit refused")
        }
    })

    @After
    fun allowExit() = System.setSecurityManager(null)

    private fun restarted(): Boolean = shadowOf(app).nextStartedActivity?.let {
        // The flags must equal exactly CLEAR_TASK combined with NEW_TASK; the boot test below only
        // checks the NEW_TASK bit.
        it.component?.className == MainActivity::class.java.name &&
                it.flags == Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
    } ?: false

    private fun MainActivity.tap(id: Int, times: Int = 1) = repeat(times) { findViewById<View>(id).performClick() }

    private fun MainActivity.debugShown() = findViewById<View>(R.id.debugContainer).visibility == View.VISIBLE

    @Test
    fun bootOpensTheMainActivity() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idling the main looper delivers the broadcast before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun sevenTapsOpenTheDebugPanelWhoseButtonsWork() {
        DIProvider.authRepo().signIn(AuthData("tok", "ref", null, null))
        serve {
            requests += it
            // The register endpoint answers status 1, and every other path gets the two-image
            // playlist 4, which the debug info then reports.
            if (it.requestUrl!!.encodedPath() == "/Players/Register") json("""{"status":1}""")
            else json("""{"status":3,"playListId":4,"playList":[{"contentType":1,"url":"http://127.0.0.1:1/a.png"},{"contentType":1,"url":"http://127.0.0.1:1/b.png"}]}""")
        }
        val activity = startActivity()
        val viewModel = activity.viewModel
        idleUntil { activity.text(R.id.currentSlideInfo).startsWith("PlaylistId: 4") }
        // Six taps leave the panel hidden; the seventh opens it.
        activity.tap(R.id.closeContainer, 6)
        assertTrue(!activity.debugShown())
        activity.tap(R.id.closeContainer)
        assertTrue(activity.debugShown())
        val device = DIProvider.authRepo().deviceInfo()
        assertEquals("App Info: \n VersionName: 10.3 \n VersionCode: 13  ", activity.text(R.id.appInfo))
        assertTrue(activity.text(R.id.deviceInfo).contains("DeviceCode: ${device.deviceCode} \n deviceId: ${device.deviceId}"))

        activity.tap(R.id.nextSlideButton)
        assertEquals(1, viewModel.currentIndex)
        activity.tap(R.id.prevSlideButton)
        assertEquals(0, viewModel.currentIndex)
        // Setting every retry count to 3 gives resetRetries something to reset to 0.
        viewModel.playListItems.forEach { it.contentLoadRetryCount = 3 }
        activity.tap(R.id.resetRetries)
        assertTrue(viewModel.playListItems.all { it.contentLoadRetryCount == 0 })

        val caches = listOf(FileCache.videoCache(app), FileCache.imagesCache(app), FileCache.networkCache(app))
        caches.forEach { it.getFile("f").writeText("x") }
        activity.tap(R.id.clearCache)
        // The cache is cleared after the tap has returned, so the test waits until no cache still
        // holds the file.
        idleUntil { caches.none { it.fileExists("f") } }

        val manager = viewModel.appStateManager
        val sent = requests.size
        // Forcing an update swaps the view model's manager for a new instance.
        activity.tap(R.id.forseUpdatePlayerState)
        assertNotSame(manager, viewModel.appStateManager)
        // The forced check is handled (its playlist saved) once the new manager has the playlist id.
        idleUntil { requests.size > sent && (viewModel.appStateManager as AppStateManagerImpl).lastPlayListId == 4 }

        // Registering as a new player draws a new device code, drops the token and the saved
        // playlist, and sends a register request whose body carries the new code.
        activity.tap(R.id.registerAsNewPlayer)
        idleUntil { requests.last().requestUrl!!.encodedPath() == "/Players/Register" }
        assertNotEquals(device.deviceCode, DIProvider.authRepo().deviceInfo().deviceCode)
        assertEquals(null, DIProvider.authRepo().authToken())
        assertEquals("", PreferenceUtils.shared().getString(PlaylistRepoImpl.SAVED_PLAYLIST_KEY))
        assertTrue(requests.last().body.readUtf8().contains("${DIProvider.authRepo().deviceInfo().deviceCode}"))

        // Seven more taps close the panel again.
        activity.tap(R.id.closeContainer, 7)
        assertTrue(!activity.debugShown())
    }

    @Test
    fun tapsMoreThanHalfASecondApartStartTheCountAgain() {
        var fired = 0
        val listener = object : CustomCountClickListener(3) {
            override fun onTrippleClick(v: View?) { fired++ }
        }
        repeat(2) { listener.onClick(null) }
        // Moving the last tap time 600 ms back makes the next taps start a new series: two taps do
        // not fire, and the third fires and resets the count to 0.
        listener.lastClickTime -= 600
        repeat(2) { listener.onClick(null) }
        assertEquals(0, fired)
        listener.onClick(null)
        assertEquals(1 to 0, fired to listener.clickCount)
    }

    @Test
    fun reportedExceptionRestartsTheAppAndCloseEndsIt() {
        serve { json("""{"status":1}""") }
        val activity = startActivity()
        refuseExit()
        // Reporting exits with status 0 and restarts MainActivity with a toast; closing exits with
        // 0 again and finishes the activity.
        runCatching { activity.tap(R.id.reportExeption) }
        assertEquals(listOf(0), exits)
        assertTrue(restarted())
        assertEquals("Exeption with logs was reported. Restarted App to send report", ShadowToast.getTextOfLatestToast())
        runCatching { activity.tap(R.id.closeApp) }
        assertEquals(listOf(0, 0), exits)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun blockedMainThreadIsRecordedAndRestartsTheApp() {
        serve { json("""{"status":1}""") }
        startActivity(keepWatchDog = true)
        refuseExit()
        // The main thread stays blocked, the looper never idled, until the watchdog's restart exits.
        val end = System.currentTimeMillis() + 20000
        // Waits up to 20 s for the watchdog's exit to be recorded.
        while (exits.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(100)
        assertEquals(listOf(0), exits)
        assertTrue(restarted())
    }
}
