/*
 * Three kinds of diagnostic rows: app version, device identity, and the current slide's playlist,
 * position, description and load status.
 */
package com.garnelia.player.screens

sealed class DebugInfo {
    class DeviceInfo(val deviceCode: Long, val deviceId: String) : DebugInfo()

    class AppInfo(val versionCode: Int, val versionName: String) : DebugInfo()

    class SlideInfo(val playlistId: Int, val slideIndex : Int, val slideNumber: Int, val description: String,  val status: String) : DebugInfo()
}
