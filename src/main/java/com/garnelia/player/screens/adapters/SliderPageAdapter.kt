package com.garnelia.player.screens.adapters

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.garnelia.player.screens.MainActivity
import com.garnelia.player.screens.PlayListItem
import com.garnelia.player.screens.slider.ImageFragment
import com.garnelia.player.screens.slider.PlayerFragment
import com.garnelia.player.screens.slider.WebPageFragment
import com.garnelia.player.utils.Constants.SLIDE_COUNT_MULTIPLIER

/**
 * This Adapter is used in ViewPager2 to show Slider content (Image,Video & Web Url)
 */
class SliderPageAdapter(
    val items: List<PlayListItem>,
    activity: MainActivity,
) :
    FragmentStateAdapter(activity) {

    /**
     * Override to get count which is very large for sliding carousel mode
     */
    override fun getItemCount(): Int {
        // Repeats the list 10000 times so the pager can keep sliding; 3 items give 30000 pages. An
        // empty list gives 0 pages.
        return items.size * SLIDE_COUNT_MULTIPLIER
    }

    /**
     * Override to create relevant fragment of [PlayListItem]
     */
    override fun createFragment(position: Int): Fragment {
        // Maps every repeat back into the list, e.g. position 7 with 3 items shows item 1. A
        // missing item falls back to an empty ImageFragment.
        return when (val item = items.getOrNull(position % items.size)) {
            is PlayListItem.Image -> ImageFragment().apply {
                contentUrl = item.url
                duration = item.duration
            }
            is PlayListItem.Video -> PlayerFragment().apply {
                videoUrl = item.url
            }
            is PlayListItem.WebPage -> WebPageFragment().apply {
                contentUrl = item.url
                duration = item.duration
            }
            else -> ImageFragment()
        }
    }
}
