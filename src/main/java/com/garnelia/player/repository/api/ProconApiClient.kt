/*
 * Builds the Retrofit instance for backend calls and hands out its ProconAPIInterface proxy.
 * getClient puts a silent logging interceptor and the auth interceptor on an OkHttp client with
 * 30-second connect and read timeouts, and restricts TLS on one Android release. It then wires
 * Gson conversion and the ApiCall adapter to one cached thread pool. The proxy is created on the
 * first proconAPI() call and reused afterwards.
 */
package com.garnelia.player.repository.api

import android.os.Build

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.garnelia.player.repository.api.utils.ApiCallAdapterFactory

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ProconApiClient {

    /**
     * Each call creates a new interceptor, client and thread pool; only the lazy apiInterface
     * keeps a result.
     */
    fun getApiClient(): Retrofit {
        val remoticAuth = ProconAuthInterceptor()
        val baseUrl = "https://api.player.example"
        return getClient(baseUrl, remoticAuth)
    }

    private fun getClient(baseUrl: String, customInterceptor: Interceptor): Retrofit {

        // Bodies carry tokens and secret keys, so nothing is logged
        val interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.NONE

        val builder = OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(customInterceptor)

        builder.connectTimeout(30, TimeUnit.SECONDS)
        builder.readTimeout(30, TimeUnit.SECONDS)

        configureConnectionSpec(builder)

        val client: OkHttpClient = builder.build()

        // The same executor backs the call adapter and Retrofit's callback delivery, so callbacks
        // run on pool threads, not the Android main thread.
        val callbackExecutor = Executors.newCachedThreadPool()
        return Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(GsonBuilder().proconApiGson()))
                .addCallAdapterFactory(ApiCallAdapterFactory.create(callbackExecutor))
                .callbackExecutor(callbackExecutor)
                .client(client)
                .build()
    }

    // Android 7.0 only: restrict to TLS 1.2 with a fixed cipher suite
    private fun configureConnectionSpec(builder: OkHttpClient.Builder) {
        // This is an equality check, so only API 24 gets the restricted spec; API 25 and later
        // keep OkHttp's default specs.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
            val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .cipherSuites(CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA)
                    .build()

            // This replaces the whole default spec list, so a server that cannot offer TLS 1.2
            // with this suite fails the handshake with no fallback.
            builder.connectionSpecs(listOf(spec))
        }
    }

    /**
     * Kotlin's lazy is synchronized by default, so concurrent first calls still create only one
     * proxy and one client.
     */
    private val apiInterface: ProconAPIInterface by lazy {
        getApiClient().create(ProconAPIInterface::class.java)
    }

    fun proconAPI() : ProconAPIInterface {
        return apiInterface
    }
}

fun GsonBuilder.proconApiGson() : Gson {
    // Currently Names of API objects are matching with JSON
    return Gson()//Object names matching with JSON
}
