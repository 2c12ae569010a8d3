/*
 * Callback through which InfoVideoPlayer reports that its video has finished or failed.
 */
package com.garnelia.player.screens.slider

interface InfoVideoPlayerListener {
    fun completed()
}
