/*
 * Wraps a successful response that has no body, turning OkHttp headers into a name-to-values map.
 */
package com.garnelia.player.repository.api.response.base

import okhttp3.Headers

class ApiEmptyResponse<R>(headers: Headers, code: Int) :
    ApiResponse<R>(headers = headers.toMultimap(), code = code)
