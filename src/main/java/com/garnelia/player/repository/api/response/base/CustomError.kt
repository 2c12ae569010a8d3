/*
 * Serializable holder for an error's optional key and detail strings.
 */
package com.garnelia.player.repository.api.response.base

import java.io.Serializable

class CustomError(val key: String?,val detail: String?): Serializable
