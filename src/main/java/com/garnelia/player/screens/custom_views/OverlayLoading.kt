/*
 * Provides a full-screen loading overlay that inflates its own layout, swallows touches on it and
 * switches between visible and gone through the LoadingView contract.
 */
package com.garnelia.player.screens.custom_views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

import com.garnelia.player.R

class OverlayLoading @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr), LoadingView {

    init {
        inflate(context, R.layout.partial_overlay_loading, this)
    }

    override fun showHideLoading(show: Boolean) {
        when (show) {
            true -> showLoading()
            else -> hideLoading()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Consume all touches so views beneath the overlay can't be touched
        findViewById<RelativeLayout>(R.id.loading_overlay).setOnTouchListener { _, _ -> true }

        // Starts hidden once XML inflation finishes, so the overlay appears only after an explicit
        // showLoading call.
        hideLoading()
    }

    override fun showLoading() {
        visibility = View.VISIBLE
    }

    override fun hideLoading() {
        // GONE rather than INVISIBLE, so the hidden overlay takes up no layout space.
        visibility = View.GONE
    }
}
