/*
 * Pairs a header name with a value and builds the request header list. That list holds an
 * Authorization Bearer header only when the auth repository returns a non-blank token.
 */
package com.garnelia.player.repository.api.utils

import com.garnelia.player.di.DIProvider

class RequestHeader(val key:String, val value: String){
    companion object {
        fun create(key:String,value:String) = RequestHeader(key,value)

        fun getQueryHeadersAndroid() = arrayListOf<RequestHeader>().also {
            authHeader()?.let { header ->  it += header }
        }
        private fun authHeader(): RequestHeader? {
            val token: String? = DIProvider.authRepo().authToken()
            // A null, empty or whitespace-only token adds no header, so the list from
            // getQueryHeadersAndroid can be empty.
            return if(token.isNullOrBlank()){
                null
            } else{
                create("Authorization","Bearer $token")
            }
        }
    }
}
