@file:JvmName("MainActivityViewModelKt")

package com.garnelia.player.screens

/**
 * Builds the multi-line type and URL text used in the SlideInfo debug entry.
 */
fun PlayListItem.desciption() : String {
    return when (this) {
        is PlayListItem.Image -> "Type: Image \n Url: ${this.url}"
        is PlayListItem.Video -> "Type: Video \n Url: ${this.url}"
        is PlayListItem.WebPage -> "Type: WebPage \n Url: ${this.url}"
    }
}
