/*
 * Gson model of the register and refreshAccessToken replies: status, auth and refresh tokens,
 * access key pair and polling interval.
 */
package com.garnelia.player.repository.api.response

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * JSON token maps to authToken; absent keys arrive as null, and an absent status as 0.
 */
data class RegisterResponse(
        @SerializedName("status")
        val status: Int,
        @SerializedName("token")
        val authToken: String?,
        @SerializedName("refreshToken")
        val refreshAuthToken: String?,
        @SerializedName("accessKey")
        val accessKey: String?,
        @SerializedName("secretAccessKey")
        val secretAccessKey: String?,
        @SerializedName("pollingInterval")
        val pollingInterval: Long?
) : Serializable
