/*
 * Defines a show/hide loading contract whose default showHideLoading sends true to showLoading and
 * anything else to hideLoading.
 */
package com.garnelia.player.screens.custom_views

interface LoadingView {
    fun showLoading()
    fun hideLoading()

    fun showHideLoading(show: Boolean) {
        when (show) {
            true -> showLoading()
            else -> hideLoading()
        }
    }
}
