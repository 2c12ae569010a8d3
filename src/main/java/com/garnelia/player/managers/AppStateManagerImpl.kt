/*
 * Runs a device player through a self-rescheduling loop that alternates between registration
 * checks and playlist fetches, and broadcasts each outcome to listeners. setup or forceRegister
 * starts the loop. Each step launches a GlobalScope coroutine on the IO dispatcher, waits for a
 * repository polling interval, then calls the next step. The class is its own listener, so its two
 * change callbacks both broadcast and choose what to schedule next, sharing the canceled flag, the
 * last playlist id and the retry count.
 */
package com.garnelia.player.managers

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.garnelia.player.repository.domain.AuthRepo
import com.garnelia.player.repository.domain.CheckPlayListStatusResult
import com.garnelia.player.repository.domain.DeviceInfo
import com.garnelia.player.repository.domain.PlayListResult
import com.garnelia.player.repository.domain.PlaylistRepo
import com.garnelia.player.repository.domain.RegisterRepo
import com.garnelia.player.repository.domain.RegisterResult
import com.garnelia.player.repository.domain.ResgisterStatus
import com.garnelia.player.utils.AppLog

import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppStateManagerImpl(
    val registerRepo: RegisterRepo,
    val playListRepo: PlaylistRepo,
    val authRepo: AuthRepo
) : AppStateManager, AppStateChangeListener {

    /**
     * Every step checks this on entry, so pending coroutines stop at their next step; nothing
     * resets it, so setup after release starts nothing.
     */
    var canceled: Boolean = false
    /**
     * Copy-on-write lets listeners be added or removed while a broadcast iterates a snapshot.
     */
    val listeners = CopyOnWriteArrayList<AppStateChangeListener>()
    /**
     * Null until a fetch succeeds; while null, the light check falls back to a full fetch.
     */
    var lastPlayListId: Int? = null
    /**
     * Counts consecutive unauthorized playlist results; any other result resets it to zero.
     */
    var refreshAuthTriesCount: Int = 0

    companion object {
        const val TAG = "AppStateManager"
    }

    override fun setup() {
        log("setup")
        FirebaseCrashlytics.getInstance().setUserId(authRepo.deviceInfo().deviceId)
        if (authRepo.isAuthorized()) {
            log("setup: Authorized")
            fetchPlayList()
        } else {
            log("setup: UnAuthorized")
            register()
        }
    }

    override fun forceRegister() {
        log("forceRegister")
        FirebaseCrashlytics.getInstance().setUserId(authRepo.deviceInfo().deviceId)
        // Cache, session and device code are cleared first, so register starts from an
        // unauthorized state.
        playListRepo.clearCachedData()
        authRepo.logout()
        authRepo.resetDeviceCode()
        register()
    }

    override fun release() {
        listeners.clear()
        canceled = true
    }

    override fun addOnAppStateChangeListener(listener: AppStateChangeListener) {
        // Skipping duplicates keeps a listener from receiving each event twice.
        if (listeners.contains(listener).not()) {
            listeners.add(listener)
        }
    }

    private fun register() {
        if (canceled) return
        GlobalScope.launch(Dispatchers.IO) {
            val registerResult = registerRepo.checkRegisterState()
            // NotFound restarts registration at once via registerAsNewPlayer; every other
            // non-success result is broadcast, which schedules the next poll.
            when (registerResult) {
                is RegisterResult.Success -> {
                    // An already authorized device skips listeners and moves to the playlist;
                    // otherwise the result is broadcast and polling continues.
                    if (authRepo.isAuthorized()) {
                        fetchPlayList()
                    } else {
                        registerStateChanged(
                            registerResult,
                            authRepo.deviceInfo()
                        )
                    }
                }
                is RegisterResult.NotFound -> registerAsNewPlayer()
                else -> registerStateChanged(
                    registerResult,
                    authRepo.deviceInfo()
                )
            }
        }
    }

    fun registerAsNewPlayer() {
        log("Got 404: registerAsNewPlayer")
        // Logging out before re-running register drops the stale session, and the retry has no
        // polling delay.
        authRepo.logout()
        register()
    }

    private fun checkRegisterState() {
        if (canceled) return
        GlobalScope.launch(Dispatchers.IO) {
            // Uses the register repository's interval, which delay treats as milliseconds.
            val pollingInterval = registerRepo.pollingInterval()
            delay(pollingInterval)
            register()
        }
    }

    private fun fetchPlayList() {
        if (canceled) return
        GlobalScope.launch(Dispatchers.IO) {
            val result = playListRepo.fetchPlayList()
            // Counting before the branch means handleUnauthorisedState already sees this failure
            // included.
            updateRefreshAuthRetryCountIfNeed(result)
            when (result) {
                is PlayListResult.UnAuthorized -> handleUnauthorisedState { fetchPlayList() }
                is PlayListResult.Disconnected -> {
                    // A device still waiting for confirmation goes back to the registration loop
                    // instead of reporting the disconnect.
                    if (result.status == ResgisterStatus.WAITING_TO_CONFIRM) {
                        register()
                    } else {
                        playListStateChanged(result, authRepo.deviceInfo())
                    }
                }
                is PlayListResult.PlayListNotFound -> registerAsNewPlayer()
                else -> playListStateChanged(result, authRepo.deviceInfo())
            }
        }
    }

    /**
     * Runs inside the caller's coroutine without launching its own; with no stored id it schedules
     * a full fetch instead.
     */
    private fun fetchPlayListById() {
        if (canceled) return
        lastPlayListId?.let { id ->
            val result = playListRepo.checkIfPlayListStatusWasChanges(id)
            updateRefreshAuthRetryCountIfNeed(result)
            // Only ContentChanged reaches listeners; ContentNotChanged silently schedules another
            // light check.
            when (result) {
                is CheckPlayListStatusResult.ContentChanged -> {
                    playListStateChanged(result.result, authRepo.deviceInfo())
                }
                is CheckPlayListStatusResult.Disconnected -> {
                    if (result.status == ResgisterStatus.WAITING_TO_CONFIRM) {
                        register()
                    } else {
                        // The status is rewrapped so listeners get the same type as from a full
                        // fetch.
                        playListStateChanged(
                            PlayListResult.Disconnected(
                                result.status
                            ), authRepo.deviceInfo()
                        )
                    }
                }
                is CheckPlayListStatusResult.UnAuthorized -> handleUnauthorisedState { fetchPlayListById() }
                is CheckPlayListStatusResult.PlayListNotFound -> registerAsNewPlayer()
                is CheckPlayListStatusResult.ContentNotChanged -> checkLightWeithPlayListStatus()
            }
        } ?: checkFullPlaylistStatus()
    }

    private fun updateRefreshAuthRetryCountIfNeed(result: Any) {
        // Example: four unauthorized results in a row give counts 1, 2, 3, 4; the fourth forces
        // registration, while any success in between resets the count to 0.
        if (result is CheckPlayListStatusResult.UnAuthorized || result is PlayListResult.UnAuthorized) {
            refreshAuthTriesCount++
        } else {
            refreshAuthTriesCount = 0
        }
    }

    // After more than 3 consecutive unauthorized results, start over with a fresh registration.
    fun handleUnauthorisedState(executable: () -> Unit) {
        // The token refresh runs on every call, including the call that then forces registration.
        registerRepo.refreshAuthToken()
        if (refreshAuthTriesCount > 3) forceRegister() else executable.invoke()
    }

    override fun registerStateChanged(result: RegisterResult, deviceInfo: DeviceInfo) {
        if (canceled) return
        listeners.forEach { it.registerStateChanged(result, deviceInfo) }
        // Every broadcast registration result schedules another check after the polling interval.
        checkRegisterState()
    }

    override fun playListStateChanged(result: PlayListResult, deviceInfo: DeviceInfo) {
        if (canceled) return
        listeners.forEach { it.playListStateChanged(result, deviceInfo) }
        // A success stores its id and switches to the lighter by-id check; any other result polls
        // with a full fetch.
        when (result) {
            is PlayListResult.Success -> {
                lastPlayListId = result.playListId
                checkLightWeithPlayListStatus()
            }
            else -> checkFullPlaylistStatus()
        }
    }

    override fun removeOnAppStateChangeListener(listener: AppStateChangeListener) {
        listeners.remove(listener)
    }

    override fun deviceInfo(): DeviceInfo = authRepo.deviceInfo()

    private fun checkFullPlaylistStatus() {
        if (canceled) return
        GlobalScope.launch(Dispatchers.IO) {
            val pollingInterval = playListRepo.pollingInterval()
            delay(pollingInterval)
            fetchPlayList()
        }
    }

    /**
     * Shares the playlist repository's interval with the full check; only the call after the delay
     * differs.
     */
    private fun checkLightWeithPlayListStatus() {
        if (canceled) return
        GlobalScope.launch(Dispatchers.IO) {
            val pollingInterval = playListRepo.pollingInterval()
            delay(pollingInterval)
            fetchPlayListById()
        }
    }

    private fun log(msg: String) {
        AppLog.log(TAG, msg)
    }
}
