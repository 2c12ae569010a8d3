package com.garnelia.player.repository.api.response.base

/**
 * Response that carries a non-empty body.
 */
class ApiSuccesResponse<R>(
    body: R,
    headers: Map<String, List<String>>,
    code: Int
) : ApiResponse<R>(body = body, headers = headers, code = code) {

    /**
     * This is typed R rather than R?, so callers can skip the null check that the base body needs.
     */
    val data = body
}
