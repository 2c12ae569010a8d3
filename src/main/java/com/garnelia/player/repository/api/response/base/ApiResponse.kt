/*
 * Turns a Retrofit response or a thrown error into one of three subclasses: success with a body,
 * empty, or error. Callers branch on the subclass or on isSuccessful, and error text comes from
 * the error body as parsed by ErrorHelper.
 */
package com.garnelia.player.repository.api.response.base

import com.garnelia.player.repository.api.utils.ErrorHelper
import com.garnelia.player.utils.AppLog
import java.io.IOException
import retrofit2.Response

/**
 * Common class used by API responses.
 * @param <R> the type of the response body
 */
open class ApiResponse<R>(
    val body: R? = null,
    val headers: Map<String, List<String>> = hashMapOf(),
    var errorMsg: String = "",
    val code: Int = 0
) {

    companion object {

        private const val UNKNOWN_ERROR = "unknown error"

        /**
         * A transport failure has no HTTP status, so it gets code 0, which is the same as the
         * default code.
         */
        fun <R> create(error: Throwable): ApiResponse<R> {
            AppLog.log("ApiError", error.localizedMessage ?: UNKNOWN_ERROR)
            return ApiErrorResponse(error.message ?: UNKNOWN_ERROR, 0)
        }

        fun <R> create(response: Response<R>): ApiResponse<R> {

            return if (response.isSuccessful) {
                val body = response.body()
                // A successful status with a null body, or any 204, gives an empty response, so a
                // 200 with a null body also becomes ApiEmptyResponse.
                if (body == null || response.code() == 204) {
                    // no body, e.g. on a 204 empty response
                    ApiEmptyResponse(headers = response.headers(), code = response.code())
                } else {
                    ApiSuccesResponse(
                        body = body,
                        headers = response.headers().toMultimap(),
                        code = response.code()
                    )
                }
            } else {

                // If reading the error body throws IOException, the HTTP status message is used
                // instead. ErrorHelper only pulls text out of JSON, so a plain status message such
                // as "Not Found" ends up as its default message.
                val errorMsg = try {
                    response.errorBody()!!.string()
                } catch (e: IOException) {
                    response.message() ?: ""
                }

                ApiErrorResponse(ErrorHelper.getValidErrorMsg(errorMsg), response.code())
            }
        }
    }
    /**
     * False for empty responses too, even though their HTTP status was successful.
     */
    val isSuccessful get() = this is ApiSuccesResponse
    /**
     * Blanks out the placeholder that create(Throwable) sets when the throwable has no message.
     */
    fun relevantErrorMsg() = if (errorMsg == UNKNOWN_ERROR) "" else errorMsg

}
