/*
 * Returns the whole seconds elapsed since the reference timestamp and logs the matching date. For
 * example, 946684860500 ms becomes 946684860 s, and subtracting 946684800 gives 60.
 */
package com.garnelia.player.utils

import com.garnelia.player.utils.Constants.JANUARY_1_2000_TIMESTAMP
import java.util.Date

object DateUtils {

    fun timeIntervalSince2000(): Long =
        ((System.currentTimeMillis() / 1000) - JANUARY_1_2000_TIMESTAMP)
            .apply {
                AppLog.log("TIME_STAMP", Date((this + JANUARY_1_2000_TIMESTAMP) * 1000).toString())
            }
}
