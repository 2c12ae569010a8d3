package com.garnelia.player.screens.adapters

import androidx.fragment.app.Fragment

import com.garnelia.player.screens.PlayListItem
import com.garnelia.player.screens.slider.ImageFragment
import com.garnelia.player.screens.slider.PlayerFragment
import com.garnelia.player.screens.slider.WebPageFragment

/**
 * This Object is used to get relevant content fragment based [PlayListItem]
 * to view content of play list items on ViewPager.
 */
object ContentProvider {

    /**
     * This Method is used to get relevant content fragment based [PlayListItem]
     */
    fun getFragmentFor(item: PlayListItem): Fragment = when (item) {
        is PlayListItem.Image -> ImageFragment().apply {
            // Image and video fragments also keep the source item; the web page fragment gets only
            // its URL and duration.
            playListItem = item
            contentUrl = item.url
            duration = item.duration
        }
        is PlayListItem.Video -> PlayerFragment().apply {
            // No duration is passed for video.
            playListItem = item
            videoUrl = item.url
        }
        is PlayListItem.WebPage -> WebPageFragment().apply {
            contentUrl = item.url
            duration = item.duration
        }
    }
}
