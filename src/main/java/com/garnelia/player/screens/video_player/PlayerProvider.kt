/*
 * Keeps one process-wide pool of video players and hands a caller a player it marks busy.
 * getPlayer claims the first free player, releases and removes every other free one, and creates a
 * new player only when none was free, so the pool holds busy players plus the one just returned.
 */
package com.garnelia.player.screens.video_player

import com.garnelia.player.utils.AppLog

import java.util.concurrent.CopyOnWriteArrayList

class PlayerProvider {

    companion object {
        val shared = PlayerProvider()
    }

    val players = CopyOnWriteArrayList<ProconVideoPlayer>()

    fun getPlayer(): ProconVideoPlayer {
        // The claim happens before the cleanup loop, so the chosen player is no longer free and
        // survives it.
        var player = players.firstOrNull { it.isFree }
        player?.isFree = false

        // Release every other idle player still held in the pool
        var indexToDelete = players.indexOfFirst{ it.isFree }
        while (indexToDelete >= 0) {
            try {
                // Removal comes before release, so a player whose release throws is still dropped;
                // the index is searched again because removal shifts the list.
                players.removeAt(indexToDelete).release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            indexToDelete = players.indexOfFirst{ it.isFree }
        }

        // Example: with [busy, free, free] the player at index 1 is taken, index 2 is released,
        // and the pool keeps two players.
        if(player == null) {
            player = ProconVideoPlayer()
            player.isFree = false
            players.add(player)
        }

        AppLog.log("PlayerCount:", players.size.toString())

        return player
    }
}
