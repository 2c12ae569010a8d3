/*
 * Runs PlaylistRepoImpl and RegisterRepoImpl against the mock server, scripting one response per
 * call through a queue. The handler serves queued answers only for paths under /Players/ and
 * records each path it serves. It answers 500 when the queue is empty and 404 for any other path.
 * Tests check what the repositories store in PreferenceUtils and the auth repo, how status codes
 * and body statuses map to result types, and how going offline through NetworkStateImpl changes
 * that mapping. Each test calls start before giving the first answer.
 */
package com.garnelia.player

import com.garnelia.player.di.DIProvider
import com.garnelia.player.repository.api.ProconApiClient
import com.garnelia.player.repository.domain.AuthData
import com.garnelia.player.repository.domain.CheckPlayListStatusResult
import com.garnelia.player.repository.domain.PlayListResult
import com.garnelia.player.repository.domain.PlaylistRepoImpl
import com.garnelia.player.repository.domain.RegisterRepoImpl
import com.garnelia.player.repository.domain.RegisterResult
import com.garnelia.player.repository.domain.ResgisterStatus
import com.garnelia.player.repository.preference_utils.PreferenceUtils
import com.garnelia.player.screens.PlayListItem
import com.garnelia.player.utils.network_state.NetworkStateImpl
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue

/** The rules of PlaylistRepoImpl and RegisterRepoImpl, against a scripted server. */
class RepositoryRulesTest : PlayerTestBase() {

    /**
     * Responses for the next calls, taken in order by the server handler; answer replaces the
     * whole queue.
     */
    private val answers = LinkedBlockingQueue<MockResponse>()
    private val prefs get() = PreferenceUtils.shared()
    private val auth get() = DIProvider.authRepo()
    private val network = NetworkStateImpl(RuntimeEnvironment.getApplication())
    /**
     * Built on first use, so construction happens in the test body after the base setup has run.
     */
    private val playlists by lazy { PlaylistRepoImpl(ProconApiClient.proconAPI(), auth, prefs, network) }
    private val registration by lazy { RegisterRepoImpl(ProconApiClient.proconAPI(), auth, prefs, network) }

    private fun answer(vararg responses: MockResponse) {
        // Clearing first drops answers an earlier step left unused.
        answers.clear()
        answers.addAll(responses)
    }

    /**
     * A saved playlist with status 3, id 5 and one image, used to check the fallbacks.
     */
    private val cached = """{"status":3,"playListId":5,"playList":[{"contentType":1,"url":"cached.png"}]}"""

    /**
     * Thread-safe, because the server handler appends from its own thread while the test reads.
     */
    private val requests = java.util.concurrent.CopyOnWriteArrayList<String>()

    private fun start() = serve {
        // A path is recorded only when a /Players/ request is served.
        if (it.path.startsWith("/Players/")) (answers.poll() ?: json("", 500)).also { _ -> requests += it.path } else json("", 404)
    }

    @Test
    fun successStoresTokensIntervalAndTimeStampCachesAndDropsUnknownTypes() {
        start()
        answer(json("""{"status":2,"token":"t2","refreshToken":"r2","pollingInterval":45000,"timeStamp":77,"playListId":3,
            "playList":[{"contentType":1,"url":"a.png"},{"contentType":9,"url":"x"},{"contentType":2,"url":"v.mp4"}]}"""))
        // contentType 1 and 2 become an image and a video; the unknown 9 is dropped, so two items
        // come back in their original order.
        val result = playlists.fetchPlayList() as PlayListResult.Success
        assertEquals(3, result.playListId)
        assertEquals(listOf("a.png", "v.mp4"), result.items.map { (it as? PlayListItem.Image)?.url ?: (it as PlayListItem.Video).url })
        // An image with no duration in the body gets 5000 ms.
        assertEquals(5000L, (result.items[0] as PlayListItem.Image).duration)
        assertEquals("t2", auth.authToken())
        assertEquals("r2", auth.refreshToken())
        // The server's pollingInterval is stored; 45000 is above the 30000 floor, so it is
        // returned unchanged.
        assertEquals(45000L, playlists.pollingInterval())
        // The timeStamp is saved for the later status check.
        assertEquals(77L, prefs.getLong(PlaylistRepoImpl.LAST_TIME_STAMP, 0))
        // The raw playlist is saved for the offline fallback.
        assertTrue(prefs.getString(PlaylistRepoImpl.SAVED_PLAYLIST_KEY).contains("v.mp4"))
    }

    @Test
    fun errorsFallBackToTheCacheExceptUnauthorizedAndDeletedWhileOnline() {
        start()
        answer(json("", 500))
        // With no saved playlist, a 500 gives NetworkError with a fixed message and the code.
        val error = playlists.fetchPlayList() as PlayListResult.NetworkError
        assertEquals("Error Occurred" to 500, error.msg to error.code)
        // Once a playlist is saved, a 500 returns it as Success instead.
        prefs.savePreferences(PlaylistRepoImpl.SAVED_PLAYLIST_KEY, cached)
        answer(json("", 500))
        assertEquals(5, (playlists.fetchPlayList() as PlayListResult.Success).playListId)
        answer(json("", 401))
        // While online, 401 and 423 skip the saved playlist.
        assertSame(PlayListResult.UnAuthorized, playlists.fetchPlayList())
        answer(json("", 423))
        assertSame(PlayListResult.PlayListNotFound, playlists.fetchPlayList())
        // Offline, even a 401 falls back to the saved playlist.
        offline()
        answer(json("", 401))
        assertEquals(5, (playlists.fetchPlayList() as PlayListResult.Success).playListId)
        // With the saved data cleared, offline gives OfflineError whatever the code.
        playlists.clearCachedData()
        answer(json("", 401))
        assertSame(PlayListResult.OfflineError, playlists.fetchPlayList())
    }

    @Test
    fun inactiveStatusesDisconnectAndIntervalsNeverGoUnderThirtySeconds() {
        start()
        // With nothing stored, the interval defaults to 300000 ms.
        assertEquals(300000L, playlists.pollingInterval())
        answer(json("""{"status":4,"pollingInterval":10000,"playListId":1,"playList":[{"contentType":1,"url":"a"}]}"""))
        // Status 4 maps to DISCONNECTED, and the 10000 in that body is not stored, since the
        // default still applies afterwards.
        assertEquals(ResgisterStatus.DISCONNECTED, (playlists.fetchPlayList() as PlayListResult.Disconnected).status)
        assertEquals(300000L, playlists.pollingInterval())
        prefs.saveLong(PlaylistRepoImpl.PLAYLIST_CHECK_STATUS_INTERVAL, 10000L)
        // A stored 10000 is raised to the 30000 floor.
        assertEquals(30000L, playlists.pollingInterval())
        prefs.saveLong(RegisterRepoImpl.REGISTER_STATE_CHECK_STATUS_INTERVAL, 10000L)
        // The registration repo has its own key and applies the same floor.
        assertEquals(30000L, registration.pollingInterval())
    }

    @Test
    fun lightCheckTellsChangedFromUnchanged() {
        start()
        prefs.saveLong(PlaylistRepoImpl.LAST_TIME_STAMP, 12)
        answer(json("""{"status":3,"playListId":1,"timeStamp":12,"playList":[]}"""))
        // A timeStamp equal to the stored one means the content is unchanged.
        assertSame(CheckPlayListStatusResult.ContentNotChanged, playlists.checkIfPlayListStatusWasChanges(1))
        // The check sends the given playlist id and the stored timestamp as query parameters.
        assertEquals("/Players/CheckStatus?playListId=1&timeStamp=12", requests.last())
        // A new timeStamp returns the whole parsed playlist; contentType 3 is a web page whose
        // delayMs becomes its duration.
        answer(json("""{"status":3,"playListId":2,"timeStamp":13,"playList":[{"contentType":3,"url":"p.html","delayMs":8000}]}"""))
        val changed = (playlists.checkIfPlayListStatusWasChanges(1) as CheckPlayListStatusResult.ContentChanged).result
        assertEquals(8000L, ((changed as PlayListResult.Success).items[0] as PlayListItem.WebPage).duration)
        answer(json("""{"status":1}"""))
        // A status of 1 here is reported as a change that carries Disconnected.
        assertTrue((playlists.checkIfPlayListStatusWasChanges(2) as CheckPlayListStatusResult.ContentChanged).result is PlayListResult.Disconnected)
        // Three answers for three calls: 401 and 423 map to their own results, while the 500
        // counts as unchanged.
        answer(json("", 401), json("", 423), json("", 500))
        assertSame(CheckPlayListStatusResult.UnAuthorized, playlists.checkIfPlayListStatusWasChanges(2))
        assertSame(CheckPlayListStatusResult.PlayListNotFound, playlists.checkIfPlayListStatusWasChanges(2))
        assertSame(CheckPlayListStatusResult.ContentNotChanged, playlists.checkIfPlayListStatusWasChanges(2))
    }

    @Test
    fun registrationSignsInOnlyWhenActiveAndMapsErrors() {
        start()
        answer(json("""{"status":1,"pollingInterval":60000}"""))
        // Status 1 is a success but signs nothing in, so no token is stored.
        assertTrue(registration.checkRegisterState() is RegisterResult.Success)
        assertNull(auth.authToken())
        // Its pollingInterval is still saved.
        assertEquals(60000L, registration.pollingInterval())
        answer(json("""{"status":3,"token":"t","refreshToken":"r","accessKey":"AK","secretAccessKey":"SK"}"""))
        // Status 3 maps to WORKING and stores all four credentials.
        assertEquals(ResgisterStatus.WORKING, (registration.checkRegisterState() as RegisterResult.Success).data.status)
        assertEquals(listOf("t", "r", "AK", "SK"), listOf(auth.authToken(), auth.refreshToken(), auth.accessKey(), auth.accessSecretKey()))
        answer(json("", 423))
        // 423 maps to NotFound.
        assertSame(RegisterResult.NotFound, registration.checkRegisterState())
        answer(json("""{"error":"bad"}""", 400))
        // The error field of a 400 body becomes the message.
        assertEquals("bad", (registration.checkRegisterState() as RegisterResult.NetworkError).msg)
        offline()
        answer(json("", 423))
        // Offline, the code is ignored and OfflineError comes back.
        assertSame(RegisterResult.OfflineError, registration.checkRegisterState())
    }

    @Test
    fun tokenRefreshKeepsTheRefreshTokenAndNeedsOne() {
        start()
        answer(json("""{"status":3,"token":"fresh","accessKey":"AK","secretAccessKey":"SK"}"""))
        // With no refresh token stored, no request is sent, so the queued answer is still there.
        registration.refreshAuthToken()
        assertEquals(1, answers.size)
        assertNull(auth.authToken())
        auth.signIn(AuthData("old", "keep", null, null))
        answer(json("""{"status":3,"token":"fresh","accessKey":"AK","secretAccessKey":"SK"}"""))
        registration.refreshAuthToken()
        // The response has no refreshToken, so the stored one is kept while the token and access
        // key are replaced.
        assertEquals(listOf("fresh", "keep", "AK"), listOf(auth.authToken(), auth.refreshToken(), auth.accessKey()))
        answer(json("", 401))
        registration.refreshAuthToken()
        // A 401 on refresh leaves the stored token in place.
        assertEquals("fresh", auth.authToken())
    }
}
