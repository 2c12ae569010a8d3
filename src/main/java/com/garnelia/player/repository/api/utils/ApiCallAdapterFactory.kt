/*
 * Lets Retrofit service methods return ApiCall<T>. The factory claims only return types whose raw
 * type is ApiCall and wraps each Retrofit Call in ApiCallImpl with the given executor. The
 * reported response type is the upper bound of the first type argument, so Retrofit converts the
 * body to T.
 */
package com.garnelia.player.repository.api.utils

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.Executor
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit

class ApiCallAdapterFactory(internal val callbackExecutor: Executor) : CallAdapter.Factory() {

    override fun get(
        returnType: Type,
        annotations: Array<Annotation>,
        retrofit: Retrofit): CallAdapter<*, *>? {
        // Returning null lets Retrofit try its other registered factories for this return type.
        if (getRawType(returnType) != ApiCall::class.java) {
            return null
        }

        val responseType = getCallResponseType(returnType)
        return object : CallAdapter<Any, Call<*>> {
            override fun responseType() = responseType
            override fun adapt(call: Call<Any>): Call<*> = ApiCallImpl(callbackExecutor, call)
        }
    }

    companion object {
        fun create(executor: Executor): ApiCallAdapterFactory {
            return ApiCallAdapterFactory(executor)
        }

        internal fun getCallResponseType(returnType: Type): Type {
            if (returnType !is ParameterizedType) {
                // A raw ApiCall with no type argument fails adapter lookup with this exception.
                throw IllegalArgumentException("Call return type must be parameterized as Call<Foo> "
                    + "or Call<? extends Foo>")
            }
            // For ApiCall<out Foo> this yields Foo, so wildcard and plain type arguments give the
            // same body type.
            return getParameterUpperBound(0, returnType)
        }
    }
}
