/*
 * Adds every header from RequestHeader.getQueryHeadersAndroid() to each outgoing request before
 * passing it down the OkHttp chain.
 */
package com.garnelia.player.repository.api

import com.garnelia.player.repository.api.utils.RequestHeader

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class ProconAuthInterceptor : Interceptor  {

    override fun intercept(chain: Interceptor.Chain): Response {
        var request: Request = chain.request()

        request = addQueryHeader(request)

        // and continue
        return chain.proceed(request)
    }

    /**
     * header() replaces any existing value with the same name, so these entries override headers
     * already on the request; the request is rebuilt once per entry.
     */
    private fun addQueryHeader(request: Request) : Request {
        var forming = request
        RequestHeader.getQueryHeadersAndroid().forEach {
            forming = forming.newBuilder().header(it.key, it.value).build()
        }
        return forming
    }
}
