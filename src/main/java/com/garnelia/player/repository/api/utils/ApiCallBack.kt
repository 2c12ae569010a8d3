/*
 * Single-method callback that receives whichever ApiResponse subclass a call produced.
 */
package com.garnelia.player.repository.api.utils

import com.garnelia.player.repository.api.response.base.ApiResponse

interface ApiCallBack<T> {
    fun onResponse(response: ApiResponse<T>)
}
