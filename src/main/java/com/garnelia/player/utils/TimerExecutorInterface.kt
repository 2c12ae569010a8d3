/*
 * Start and stop contract for periodic tasks such as TimerExecutor.
 */
package com.garnelia.player.utils

interface TimerExecutorInterface {
    fun start()
    fun stop()
}
