/*
 * Drives a looping slideshow from app-state callbacks: the view model registers itself with an
 * AppStateManager, and registration or playlist results arrive through the listener methods. A
 * successful playlist replaces the item list and shows its first item, while other results post a
 * status view state. Navigation keeps a running index whose list position is that index modulo the
 * list size. Wraps post full view states, and ordinary steps post directional arrow events.
 * Forward moves also pre-cache the following item.
 */
package com.garnelia.player.screens

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.garnelia.player.di.DIProvider
import com.garnelia.player.managers.AppStateChangeListener
import com.garnelia.player.managers.AppStateManager
import com.garnelia.player.repository.domain.DeviceInfo
import com.garnelia.player.repository.domain.PlayListResult
import com.garnelia.player.repository.domain.RegisterResult
import com.garnelia.player.utils.Constants.SLIDE_COUNT_MULTIPLIER
import com.garnelia.player.utils.ContentCacheHelper
import com.garnelia.player.utils.SingleLiveEvent

import java.util.concurrent.CopyOnWriteArrayList

class MainActivityViewModel(
    var appStateManager: AppStateManager
) : ViewModel(), AppStateChangeListener {

    private val viewStateLiveData = MutableLiveData<AppViewState>()

    private val showNextSlideLiveData = SingleLiveEvent<Pair<PlayListItem, Boolean>>()

    /**
     * Runs from 0 up to size × SLIDE_COUNT_MULTIPLIER − 1, so it can exceed the list size, and
     * readers take it modulo the size to get a list position.
     */
    var currentIndex = 0 //We need to set this to 0 zero to keep the 0 for the first item
    var lastPlayListId = 0
    /**
     * Blocks navigation while true; registration states and empty or disconnected playlist results
     * set it, and every new playlist result first clears it.
     */
    var playlistWasStoped = false

    var playListItems : CopyOnWriteArrayList<PlayListItem> = CopyOnWriteArrayList()

    var currentSlideContentStatus: String = ""

    fun viewState() : LiveData<AppViewState> = viewStateLiveData

    fun arrowAction() : LiveData<Pair<PlayListItem, Boolean>> = showNextSlideLiveData

    init {
        appStateManager.addOnAppStateChangeListener(this)
        appStateManager.setup()
    }

    /**
     * Swaps in a fresh manager from DIProvider and attaches the listener before forceRegister(),
     * so results the new manager reports reach this view model.
     */
    fun forceRegister() {
        appStateManager.release()
        appStateManager = DIProvider.appStateManager()
        appStateManager.addOnAppStateChangeListener(this)
        appStateManager.forceRegister()
    }

    /**
     * Same swap as forceRegister(), but the new manager starts through setup() instead of forced
     * registration.
     */
    fun forceCheckState() {
        appStateManager.release()
        appStateManager = DIProvider.appStateManager()
        appStateManager.addOnAppStateChangeListener(this)
        appStateManager.setup()
    }

    /**
     * Detaches the listener and releases the manager, so its polling ends with the screen.
     */
    override fun onCleared() {
        appStateManager.removeOnAppStateChangeListener(this)
        appStateManager.release()
        super.onCleared()
    }

    /**
     * Results other than Success, NotAssignedOrEmpty and Disconnected post a status state but
     * leave playlistWasStoped false, so navigation keeps stepping through the previous items.
     */
    override fun playListStateChanged(result: PlayListResult, deviceInfo: DeviceInfo) {
        playlistWasStoped = false
        if(result is PlayListResult.Success) {
            lastPlayListId = result.playListId
            startPlaySlideShow(result.items)
        } else if(result is PlayListResult.NotAssignedOrEmpty || result is PlayListResult.Disconnected){
            playlistWasStoped = true
            viewStateLiveData.postValue(AppViewState.PlayListState(result, deviceInfo))
        }
        else {
            viewStateLiveData.postValue(AppViewState.PlayListState(result, deviceInfo))
        }
    }

    override fun registerStateChanged(result: RegisterResult, deviceInfo: DeviceInfo) {
        playlistWasStoped = true
        viewStateLiveData.postValue(AppViewState.RegisterState(result, deviceInfo))
    }

    /**
     * Expects a non-empty list, because first() throws on an empty one; resetting the index makes
     * the next forward step show list item 1.
     */
    fun startPlaySlideShow(playListItems: List<PlayListItem>) {
        currentIndex = 0
        this.playListItems = CopyOnWriteArrayList(playListItems)
        viewStateLiveData.postValue(AppViewState.ShowContent(playListItems.first()))
        precacheNexItem()
    }

    /**
     * Zeroes every item's counter, so hasContentError() stays false until three more increments.
     */
    fun resetRetries() {
        playListItems.forEach { it.contentLoadRetryCount = 0 }
    }

    /**
     * Returns the item after the current list position, or null when that position is the last
     * item; with 3 items and currentIndex 4, position 1 yields item 2.
     */
    fun nextItem() = playListItems.getOrNull((currentIndex % playListItems.size) + 1)

    fun precacheNexItem() {
        nextItem()?.let {
            ContentCacheHelper.cacheContentItem(it)
        }
    }

    fun goToNextSlide(after: Long) {
        // Move forward.
        showNextSlide()
    }

    fun showNextSlide() {
        // No slides play before the first Success playlist, or after a stop or a registration state
        // until a new one arrives.
        if (playlistWasStoped || playListItems.isEmpty()) {
            return
        }
        // Restart from the first item once the index reaches its upper bound.
        if(currentIndex == playListItems.size * SLIDE_COUNT_MULTIPLIER - 1) {
            // For example, with 3 items the index climbs to 3 × SLIDE_COUNT_MULTIPLIER − 1 before
            // wrapping, and this wrap posts a full ShowContent instead of an arrow event.
            currentIndex = 0
            val firstItem = playListItems.first()
            viewStateLiveData.postValue(AppViewState.ShowContent(firstItem))
            precacheNexItem()
            return
        }

        //go forward in circle
        currentIndex++
        val nextItem = playListItems[(currentIndex % playListItems.size)]

        // The true flag marks a forward step, and showPrevSlide() posts false on the same event;
        // with 3 items, currentIndex 4 shows list item 1.
        showNextSlideLiveData.postValue(Pair(nextItem, true))
        precacheNexItem()
    }

    // Go to prev slide
    fun showPrevSlide() {
        // Like the next path: nothing to show before a playlist, after a stop or on a registration state.
        if (playlistWasStoped || playListItems.isEmpty()) return
        // From 0 the index jumps to lastIndex, for example 2 with 3 items, and posts the last item
        // as a full ShowContent; no pre-caching happens on this path.
        if(currentIndex == 0) {
            currentIndex = playListItems.lastIndex
            val lastItem = playListItems.last()
            viewStateLiveData.postValue(AppViewState.ShowContent(lastItem))
            return
        }

        currentIndex--
        val nextItem = playListItems[(currentIndex % playListItems.size)]

        showNextSlideLiveData.postValue(Pair(nextItem, false))
    }

    fun debugInfos() : List<DebugInfo> {
        val list = mutableListOf<DebugInfo>()
        list.add(DebugInfo.AppInfo(13, "10.3"))

        val deviceInfo = appStateManager.deviceInfo()
        list.add(DebugInfo.DeviceInfo(deviceCode = deviceInfo.deviceCode, deviceId = deviceInfo.deviceId))

        if(playListItems.isNotEmpty()) {
            // The position reported is currentIndex modulo the size and the slide number is the
            // raw index, so 3 items and currentIndex 5 give position 2 and number 5.
            val current = playListItems.getOrNull(currentIndex % playListItems.size)
            current?.let {item ->
                list.add(DebugInfo.SlideInfo(lastPlayListId, currentIndex % playListItems.size, currentIndex, item.desciption(),  currentSlideContentStatus))
            }
        }

        return  list
    }
}

/**
 * The when covers each of the three sealed subclasses, so a new subclass needs its own branch here
 * to compile.
 */
fun PlayListItem.desciption() : String {
    return when (this) {
        is PlayListItem.Image -> "Type: Image \n Url: ${this.url}"
        is PlayListItem.Video -> "Type: Video \n Url: ${this.url}"
        is PlayListItem.WebPage -> "Type: WebPage \n Url: ${this.url}"
    }
}
