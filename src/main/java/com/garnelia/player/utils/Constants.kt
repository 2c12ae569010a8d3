/*
 * Shared configuration values: slide durations and polling periods in milliseconds, the intent
 * extra key for video lists, error codes and a reference timestamp.
 */
package com.garnelia.player.utils

object Constants {
    const val DEF_SLIDE_DURATION_MS = 5000L
    const val QUICK_SLIDE_DURATION_MS = 100L
    const val CHECK_REGISTER_STATE_DEFAULT_PERIOD_MS = 300000L
    const val CHECK_REGISTER_STATE_MIN_PERIOD_MS = 30000L
    const val CHECK_PLAYLIST_STATE_DEFAULT_PERIOD_MS = 300000L
    const val CHECK_PLAYLIST_STATE_MIN_PERIOD_MS = 30000L
    const val VIDEO_LIST_KEY = "VIDEO_LIST_KEY"
    const val SLIDE_COUNT_MULTIPLIER = 10000

    const val PLAYER_WAS_DELETED_ERROR_CODE = 423
    const val UNEXPECTED_EMPTY_BODY = 1001

    /**
     * This value is in seconds since the Unix epoch; DateUtils subtracts it from the current time
     * in seconds.
     */
    const val JANUARY_1_2000_TIMESTAMP = 946684800L

    const val AWS_ACCESS_KEY = "YOUR_AWS_ACCESS_KEY"
    const val AWS_ACCESS_SECRET_KEY = "YOUR_AWS_SECRET_KEY"
}
