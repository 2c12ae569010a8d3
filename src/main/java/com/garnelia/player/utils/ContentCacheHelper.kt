/*
 * Routes playlist items to pre-caching. Video URLs are handed to VideoPreLoadingService in an
 * intent, images are not cached, and other item kinds are ignored.
 */
package com.garnelia.player.utils

import android.content.Context
import android.content.Intent
import com.garnelia.player.screens.PlayListItem
import com.garnelia.player.service.VideoPreLoadingService
import com.garnelia.player.utils.Constants.VIDEO_LIST_KEY
import java.util.ArrayList
import org.koin.core.KoinComponent
import org.koin.core.get

object ContentCacheHelper : KoinComponent {
    /**
     * The context is resolved from Koin on every access rather than stored.
     */
    val context: Context
        get() = get()

    fun cacheContentItem(item: PlayListItem) {
        when (item) {
            is PlayListItem.Video -> cacheVideoItems(listOf(item.url))
            is PlayListItem.Image -> cacheImage(item.url)
            else -> {}
        }
    }

    const val TAG = "ContentCacheHelper"

    /**
     * Each call starts the service with its own list, and the service appends it to any queue it
     * already holds.
     */
    fun cacheVideoItems(items: List<String>) {
        val preloadingServiceIntent = Intent(context, VideoPreLoadingService::class.java)
        preloadingServiceIntent.putStringArrayListExtra(VIDEO_LIST_KEY, ArrayList(items))
        context.startService(preloadingServiceIntent)
    }

    fun cacheImage(imageUrl: String) {
        // Images are not pre-cached
    }
}
