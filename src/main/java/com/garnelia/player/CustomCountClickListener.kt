/*
 * Counts a run of clicks where each one comes within 500 ms of the one before, and calls the
 * subclass hook once the run reaches fireClickCount.
 */
package com.garnelia.player

import android.view.View

abstract class CustomCountClickListener(val fireClickCount: Int) : View.OnClickListener {

    var lastClickTime = 0L
    var clickCount = 0

    override fun onClick(v: View?) {
        val clickTime = System.currentTimeMillis()
        if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
            ++clickCount
        } else {
            clickCount = 0
        }
        // With fireClickCount 3, the first click leaves clickCount at 0 and two quick follow-ups
        // raise it to 2, so the hook fires and the run starts again.
        if (clickCount == fireClickCount - 1) {
            clickCount = 0
            onTrippleClick(v)
        }
        lastClickTime = clickTime
    }

    abstract fun onTrippleClick(v: View?)

    companion object {
        private const val DOUBLE_CLICK_TIME_DELTA: Long = 500
    }

}
