/*
 * Models one playlist entry as an image, video or web page, each with a retry counter that reports
 * a content error once incremented three times.
 */
package com.garnelia.player.screens

/// PlayListItem items. Can be Image, WebPage or Video
sealed class PlayListItem {

    var contentLoadRetryCount = 0

    fun incrementRetries() {
        contentLoadRetryCount++
    }

    fun hasContentError() : Boolean {
        return contentLoadRetryCount >= 3
    }

    class Image(var url: String, var duration: Long) : PlayListItem()

    class Video(var url: String) : PlayListItem()

    class WebPage(var url: String, var duration: Long) : PlayListItem()
}
