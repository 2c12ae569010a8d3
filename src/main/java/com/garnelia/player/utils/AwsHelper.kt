/*
 * Turns S3 object URLs into time-limited presigned URLs, using credentials from the injected
 * AuthRepo. The one-argument signUrl returns its input unchanged when either key is missing. The
 * three-argument form does the same when the URL lacks a bucket, region or key, or when signing
 * throws, so callers always get a string back.
 */
package com.garnelia.player.utils

import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.regions.Region
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.AmazonS3URI
import com.amazonaws.services.s3.S3ClientOptions
import com.garnelia.player.repository.domain.AuthRepo
import java.util.Date
import org.koin.core.KoinComponent
import org.koin.core.inject

object AwsHelper : KoinComponent {

    val authRepo: AuthRepo by inject()

    fun signUrl(url: String): String {
        val accessKey = authRepo.accessKey() ?: return url
        val accessSecretKey = authRepo.accessSecretKey() ?: return url
        return signUrl(url, accessKey, accessSecretKey)
    }

    fun signUrl(url: String, accessKey: String, secretKey: String): String {
        try {
            val s3Url = AmazonS3URI(url)
            if (s3Url.isValid()) {
                val client = s3Client(s3Url, accessKey, secretKey)
                // The link expires 15 minutes from now: 15 * 60000 = 900000 ms is added to the
                // current time.
                val url = client.generatePresignedUrl(
                    s3Url.bucket,
                    s3Url.key,
                    addMinutesToDate(15, Date())
                )
                AppLog.log("signed s3 URL", "${s3Url.bucket}/${s3Url.key}")
                return url.toString()
            }
        } catch (e: Exception) {
            AppLog.log("failed to sign s3 URL", e.message ?: "")
        }
        return url
    }

    private fun s3Client(
        s3Url: AmazonS3URI,
        accessKey: String,
        secretKey: String
    ): AmazonS3Client {
        val client = AmazonS3Client(
            BasicAWSCredentials(accessKey, secretKey),
            Region.getRegion(s3Url.region)
        )
        // The endpoint is built from the URL's region, and path-style access puts the bucket in
        // the path, giving s3.<region>.amazonaws.com/bucket/key.
        client.setEndpoint("s3.${s3Url.region}.amazonaws.com")
        client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build())
        return client
    }

    private fun addMinutesToDate(minutes: Int, beforeTime: Date): Date {
        val ONE_MINUTE_IN_MILLIS = 60000L //millisecs
        val curTimeInMs = beforeTime.time
        return Date(curTimeInMs + minutes * ONE_MINUTE_IN_MILLIS)
    }
}

fun AmazonS3URI.isValid(): Boolean =
    !(bucket == null || region == null || key == null)
