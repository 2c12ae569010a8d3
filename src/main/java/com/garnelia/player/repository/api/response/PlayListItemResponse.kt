/*
 * Gson model of one playlist entry, with JSON delayMs mapped onto duration.
 */
package com.garnelia.player.repository.api.response

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Gson bypasses the constructor, so an absent delayMs leaves duration null, not 0.
 */
data class PlayListItemResponse(
        @SerializedName("contentType")
        var contentType: Int,
        @SerializedName("url")
        var url: String,
        @SerializedName("delayMs")
        var duration: Long? = 0
) : Serializable
