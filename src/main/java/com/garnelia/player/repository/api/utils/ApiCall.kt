/*
 * Extends Retrofit's Call with ways to get results already wrapped in ApiResponse: synchronously,
 * through one callback, through separate callbacks for each outcome, or as LiveData. The error and
 * empty-body callbacks are optional and default to null.
 */
package com.garnelia.player.repository.api.utils

import androidx.lifecycle.LiveData
import com.garnelia.player.repository.api.response.base.ApiEmptyResponse
import com.garnelia.player.repository.api.response.base.ApiErrorResponse
import com.garnelia.player.repository.api.response.base.ApiResponse
import com.garnelia.player.repository.api.response.base.ApiSuccesResponse
import retrofit2.Call

interface ApiCall<T> : Call<T> {
    fun executeCall(): ApiResponse<T>
    fun enqueueCall(callBack: (ApiResponse<T>) -> Unit)

    fun enqueueCall(
        successCallback: (ApiSuccesResponse<T>) -> Unit,
        errorCallback: ((ApiErrorResponse<T>) -> Unit)? = null,
        emptyBodyCallback: ((ApiEmptyResponse<T>) -> Unit)? = null

    )
    fun liveData(): LiveData<ApiResponse<T>>
}
