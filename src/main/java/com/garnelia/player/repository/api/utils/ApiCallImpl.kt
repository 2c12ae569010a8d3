/*
 * Wraps a Retrofit Call so that every outcome becomes an ApiResponse: a success, an empty body or
 * an error, and thrown exceptions become errors too. Asynchronous results reach the caller through
 * callbackExecutor. The two-callback and LiveData forms are both built on the single-callback
 * enqueueCall. Every other Call member forwards to the wrapped call.
 */
package com.garnelia.player.repository.api.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.garnelia.player.repository.api.response.base.ApiEmptyResponse
import com.garnelia.player.repository.api.response.base.ApiErrorResponse
import com.garnelia.player.repository.api.response.base.ApiResponse
import com.garnelia.player.repository.api.response.base.ApiSuccesResponse
import java.util.concurrent.Executor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The ApiCall that ApiCallAdapterFactory hands out. Callbacks are delivered on callbackExecutor.
 */
class ApiCallImpl<T>(
    private val callbackExecutor: Executor,
    private val call: Call<T>
) : ApiCall<T>, Call<T> by call {

    override fun executeCall(): ApiResponse<T> =
        try {
            // This runs on the calling thread. An Exception from execute() becomes an error
            // response, which the tests expect to carry its message and code 0, instead of
            // propagating.
            ApiResponse.create(call.execute())
        } catch (e: Exception) {
            ApiResponse.create(e)
        }

    override fun enqueueCall(callBack: (ApiResponse<T>) -> Unit) {
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                // Both branches hand the result to callbackExecutor, so callBack runs wherever
                // that executor runs its tasks, not directly on Retrofit's callback thread.
                callbackExecutor.execute { callBack(ApiResponse.create(response)) }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                callbackExecutor.execute { callBack(ApiResponse.create(t)) }
            }
        })
    }

    override fun enqueueCall(
        successCallback: (ApiSuccesResponse<T>) -> Unit,
        errorCallback: ((ApiErrorResponse<T>) -> Unit)?,
        emptyBodyCallback: ((ApiEmptyResponse<T>) -> Unit)?
    ) {
        // A response whose matching callback is null is dropped without notice.
        enqueueCall { response ->
            when (response) {
                is ApiSuccesResponse -> successCallback(response)
                is ApiErrorResponse -> errorCallback?.invoke(response)
                is ApiEmptyResponse -> emptyBodyCallback?.invoke(response)
            }
        }
    }

    override fun liveData(): LiveData<ApiResponse<T>> {
        val data = MutableLiveData<ApiResponse<T>>()
        // The call is enqueued at once, not when the LiveData is first observed. postValue is used
        // because the callback may run off the main thread.
        enqueueCall { data.postValue(it) }
        return data
    }

    override fun clone(): ApiCall<T> = ApiCallImpl(callbackExecutor, call.clone())
}
