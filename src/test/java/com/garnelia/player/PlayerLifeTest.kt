/*
 * Scripts the server's answers per test, starts MainActivity and checks the status screen, the
 * slide shown and what is stored. It follows the player from registration through sign-in,
 * playlist statuses and light checks to token refresh and offline play. Every request is kept in
 * requests, so tests can also check the paths, headers, query parameters and bodies the player
 * sent.
 */
package com.garnelia.player

import com.garnelia.player.di.DIProvider
import com.garnelia.player.repository.domain.AuthData
import com.garnelia.player.repository.domain.PlaylistRepoImpl
import com.garnelia.player.repository.preference_utils.PreferenceUtils
import com.garnelia.player.screens.MainActivity
import com.garnelia.player.screens.slider.ImageFragment
import com.garnelia.player.screens.slider.StaticContentFragment
import com.garnelia.player.screens.slider.WebPageFragment
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList

/** The player's life with its server, from the start, against a scripted server. */
class PlayerLifeTest : PlayerTestBase() {

    private val requests = CopyOnWriteArrayList<RecordedRequest>()

    /**
     * Each request is recorded before it is answered, so the assertions see the full order of
     * calls.
     */
    private fun script(answer: (RecordedRequest) -> MockResponse) = serve { requests += it; answer(it) }

    private fun path(request: RecordedRequest) = request.requestUrl!!.encodedPath()

    private fun signedIn(token: String = "tok") =
        DIProvider.authRepo().signIn(AuthData(token, "ref", null, null))

    /**
     * Builds a status-3 playlist answer with the given id and timeStamp and a 30000 ms polling
     * interval. URLs ending in .html get content type 3 and all others type 1, each with a 6000 ms
     * delay.
     */
    private fun playlist(id: Int, vararg urls: String, timeStamp: Long = 10) = json(
        """{"status":3,"playListId":$id,"timeStamp":$timeStamp,"pollingInterval":30000,"playList":[""" +
                urls.joinToString { """{"contentType":${if (it.endsWith(".html")) 3 else 1},"url":"$it","delayMs":6000}""" } + "]}"
    )

    /**
     * This is null while no slide fragment is attached, or when the attached one is not a
     * StaticContentFragment.
     */
    private fun MainActivity.slide() = supportFragmentManager.findFragmentByTag("SlideFragment") as? StaticContentFragment

    private fun MainActivity.showsSlide(url: String) = slide()?.contentUrl == url

    @Test
    fun registrationShowsTheServersErrorAndTheDeviceCode() {
        script { json("""{"message":"try later"}""", 503) }
        val activity = startActivity()
        // A 503 with message "try later" is shown as the formatted network error holding both the
        // text and the code.
        idleUntil { activity.text(R.id.statusLabel) == activity.getString(R.string.register_network_error, "try later", 503) }
        val device = DIProvider.authRepo().deviceInfo()
        assertEquals("${device.deviceCode} ", activity.text(R.id.deviceCodeLabel))
        val body = requests.first { path(it) == "/Players/Register" }.body.readUtf8()
        // The register body carries exactly the device code and the device id.
        assertEquals("""{"deviceCode":${device.deviceCode},"deviceId":"${device.deviceId}"}""", body)
    }

    @Test
    fun confirmedPlayerSignsInAndADeletedOneRegistersAgain() {
        var deleted = false
        script {
            when (path(it)) {
                "/Players/Register" -> if (deleted) json("""{"status":1}""")
                    else json("""{"status":2,"token":"tok","refreshToken":"ref","accessKey":"AK","secretAccessKey":"SK"}""")
                else -> if (it.getHeader("Authorization") == "Bearer tok") { deleted = true; json("", 423) } else json("", 401)
            }
        }
        val activity = startActivity()
        idleUntil { activity.text(R.id.statusLabel) == activity.getString(R.string.register_waiting_to_confirm) }
        // The player registers, is signed in by status 2, is told on its status check that it is
        // gone, and registers again, ending on the waiting screen with no token.
        assertEquals(listOf("/Players/Register", "/Players/CheckStatus", "/Players/Register"), requests.map { path(it) })
        assertNull(DIProvider.authRepo().authToken())
    }

    @Test
    fun playlistStatusesShowTheirMessagesAndSuccessStartsTheSlideshow() {
        signedIn()
        val answers = ArrayDeque(listOf(
            json("""{"message":"down"}""", 500),
            json("""{"status":3}"""),
            json("""{"status":5}"""),
            playlist(7, "http://127.0.0.1:1/a.png", "http://127.0.0.1:1/b.html")))
        // Each forceCheckState makes one more request, and it takes the next answer in this order.
        script { answers.removeFirst() }
        val activity = startActivity()
        // Expected in turn: the 500 with "down", then status 3 without a list as empty or not
        // assigned, then status 5 as disconnected.
        for (message in listOf(activity.getString(R.string.playlist_network_error, "down", 500),
                activity.getString(R.string.playlist_empty_or_not_assigned_msg),
                activity.getString(R.string.playlist_disconnected_msg))) {
            idleUntil { activity.text(R.id.statusLabel) == message }
            activity.viewModel.forceCheckState()
        }
        // The final answer starts the slideshow at its first item, an image.
        idleUntil { activity.showsSlide("http://127.0.0.1:1/a.png") }
        assertTrue(activity.slide() is ImageFragment)
        assertTrue(requests.all { it.getHeader("Authorization") == "Bearer tok" })
        // The fetched playlist is saved in full, including the page item.
        assertTrue(PreferenceUtils.shared().getString(PlaylistRepoImpl.SAVED_PLAYLIST_KEY).contains("b.html"))
    }

    @Test
    fun offlinePlayerPlaysTheCachedPlaylist() {
        signedIn()
        // A saved status-3 playlist with a single page item, content type 3.
        PreferenceUtils.shared().savePreferences(PlaylistRepoImpl.SAVED_PLAYLIST_KEY,
            """{"status":3,"playListId":4,"playList":[{"contentType":3,"url":"http://127.0.0.1:1/page.html"}]}""")
        offline()
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", "1")
        val activity = startActivity()
        idleUntil { activity.showsSlide("http://127.0.0.1:1/page.html") }
        // With the device offline the saved playlist still plays, and its type-3 item is shown in
        // a WebPageFragment.
        assertTrue(activity.slide() is WebPageFragment)
    }

    @Test
    fun changedPlaylistRestartsTheSlideshowAfterTheLightCheck() {
        signedIn()
        script {
            // A full fetch carries no playListId, while the light check sends the last playlist's
            // id and timeStamp.
            if (it.requestUrl!!.queryParameter("playListId") == null) playlist(1, "http://127.0.0.1:1/a.png", "http://127.0.0.1:1/b.png")
            else playlist(1, "http://127.0.0.1:1/new.png", timeStamp = 20)
        }
        val activity = startActivity()
        idleUntil { activity.showsSlide("http://127.0.0.1:1/a.png") }
        // The light check waits the playlist's 30000 ms polling interval, hence the 40 s
        // allowance.
        idleUntil(40000) { activity.showsSlide("http://127.0.0.1:1/new.png") }
        val light = requests.last().requestUrl!!
        assertEquals("1", light.queryParameter("playListId"))
        // The light request echoes the timeStamp 10 from the first fetch; its answer's 20 and new
        // item replace the slideshow.
        assertEquals("10", light.queryParameter("timeStamp"))
    }

    @Test
    fun unauthorizedTokenIsRefreshedAndTheCallRetried() {
        signedIn("old")
        script {
            when {
                path(it) == "/Players/AccessToken" -> json("""{"status":3,"token":"new"}""")
                // Every request without Bearer new gets 401, until the AccessToken endpoint hands
                // out the new token.
                it.getHeader("Authorization") == "Bearer new" -> playlist(2, "http://127.0.0.1:1/a.png")
                else -> json("", 401)
            }
        }
        val activity = startActivity()
        idleUntil { activity.showsSlide("http://127.0.0.1:1/a.png") }
        // The refresh request sends the stored refresh token as a query parameter; because the
        // answer has none, the stored one is kept.
        assertEquals("ref", requests.first { path(it) == "/Players/AccessToken" }.requestUrl!!.queryParameter("refreshToken"))
        assertEquals("ref", DIProvider.authRepo().refreshToken())
    }
}
