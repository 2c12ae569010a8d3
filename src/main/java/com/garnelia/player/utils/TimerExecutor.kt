/*
 * Runs a task repeatedly on one background thread at a fixed rate. start and stop can be called
 * repeatedly and from different threads. The defaults are a 500 ms period and no initial delay.
 */
package com.garnelia.player.utils

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class TimerExecutor(
    runnable: Runnable
) : TimerExecutorInterface {
    private var mExecutor: ScheduledExecutorService? = null
    private var period: Int = 500
    private var isStopped = true
    private var mRunnableTask: Runnable = runnable
    private var delay: Int = 0

    constructor(runnable: Runnable, period: Int, delay: Int) : this(runnable) {
        this.period = period
        this.delay = delay
    }

    constructor(runnable: () -> Unit, period: Int, delay: Int = 0) : this(Runnable { runnable() }, period, delay)

    @Synchronized
    override fun start() {
        if (mExecutor == null) {
            mExecutor = Executors.newSingleThreadScheduledExecutor()
        }
        // The task is scheduled only while the timer is stopped, so calling start twice never runs
        // it at double rate.
        if (isStopped) {
            mExecutor!!.scheduleAtFixedRate(
                mRunnableTask,
                delay.toLong(),
                period.toLong(),
                TimeUnit.MILLISECONDS
            )
        }
        isStopped = false
    }

    @Synchronized
    override fun stop() {
        if (mExecutor != null) {
            // A shut-down executor cannot accept new tasks, so it is dropped and the next start
            // creates a fresh one.
            mExecutor!!.shutdownNow()
            mExecutor = null
        }
        isStopped = true
    }

}
