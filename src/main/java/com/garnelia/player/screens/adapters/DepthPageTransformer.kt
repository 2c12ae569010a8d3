package com.garnelia.player.screens.adapters

import android.view.View

import androidx.viewpager.widget.ViewPager

import kotlin.math.abs

/**
 * This Page Transformer is used for changing the fragment scale and alpha based on right and left side ViewPager
 */
class DepthPageTransformer : ViewPager.PageTransformer {
    /**
     * Position is 0 for the centred page, -1 one page to the left and 1 one page to the right.
     */
    override fun transformPage(view: View, position: Float) {
        when {
            // We draw on the screen pages which are out of the screen (on the left) as invisible
            position < -1 -> view.alpha = 0f
            position > 1 -> view.alpha = 0f
            // Remaining pages are scaled down and faded by their distance from the center
            else -> {
                // At position 0.5 the page is scaled to 0.95 and drawn at alpha 0.5; at 1 it is
                // 0.9 and fully transparent.
                val scale = 1 - abs(position) * 0.1f
                view.scaleY = scale
                view.scaleX = scale
                view.alpha = 1f - abs(position)
            }
        }
    }
}
