package com.garnelia.player.repository.domain

/**
 * Tokens of a confirmed player, and the S3 keys when the server hands them out.
 */
class AuthData(
    val authToken: String,
    val refreshToken: String,
    val accessKey: String?,
    val secretAccessKey: String?
)
