/*
 * Declares the Retrofit endpoints for the player backend: device registration, playlist status
 * polling and token refresh. Each method returns an ApiCall built by the call adapter registered
 * in ProconApiClient, and the absolute URLs in the annotations replace the client's base URL.
 */
package com.garnelia.player.repository.api

import com.garnelia.player.repository.api.response.PlayListResponse
import com.garnelia.player.repository.api.response.RegisterResponse
import com.garnelia.player.repository.api.utils.ApiCall
import com.garnelia.player.repository.domain.DeviceInfo

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ProconAPIInterface {

    @POST("https://api.player.example/Players/Register")
    fun register(
            @Body deviceInfo: DeviceInfo
    ): ApiCall<RegisterResponse>

    @GET("https://api.player.example/Players/CheckStatus")
    fun playlist(): ApiCall<PlayListResponse>

    /**
     * Uses the same CheckStatus path as playlist but adds playListId and timeStamp query
     * parameters, with lastUpdatedAt sent as timeStamp.
     */
    @GET("https://api.player.example/Players/CheckStatus")
    fun playlistById(
            @Query("playListId")
            playlistId: Int,
            @Query("timeStamp")
            lastUpdatedAt: Long
    ): ApiCall<PlayListResponse>

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null refreshToken sends the
     * request without it.
     */
    @GET("https://api.player.example/Players/AccessToken")
    fun refreshAccessToken(
            @Query("refreshToken")
            refreshToken : String?
    ): ApiCall<RegisterResponse>

}
