/*
 * Builds OkHttp request bodies. It makes form-encoded bodies from a map or a preformatted string,
 * raw JSON from a string, and JSON objects that wrap a Gson-serialized value under a data key.
 */
package com.garnelia.player.repository.api.utils

import com.google.gson.Gson
import okhttp3.MediaType
import okhttp3.RequestBody
import java.net.URLEncoder

object RequestBodyHelper {
    fun paramsBody(params: HashMap<String, String>): RequestBody {
        var param = ""
        for (key in params.keys) {
            // Each pair is URL-encoded in UTF-8 and followed by &, so the body ends with a
            // trailing ampersand: {a=1} gives "a=1&". Pair order follows the HashMap's key order,
            // and an empty map gives an empty body.
            param = "$param${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(params[key], "UTF-8")}&"
        }
        return RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), param)
    }

    fun paramsBody(params: String): RequestBody =
        RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), params)

    fun jsonBody(params: String): RequestBody =
        RequestBody.create(MediaType.parse("application/json"), params)

    fun <T> jsonBodyFrom(list: List<T>): RequestBody {
        val jsonParser = Gson()
        val items = jsonParser.toJson(list)
        // A list becomes {"data":[...]}, for example listOf(1,2) gives {"data":[1,2]}.
        val data = """{"data":$items}"""
        return RequestBody.create(MediaType.parse("application/json"), data)
    }

    /**
     * Used for non-list values, giving {"data":{...}}. A value whose static type is List resolves
     * to the list overload above.
     */
    fun <T> jsonBodyFrom(dataObject: T): RequestBody {
            val jsonParser = Gson()
            val item = jsonParser.toJson(dataObject)
            val data = """{"data":$item}"""
            return RequestBody.create(MediaType.parse("application/json"), data)
    }
}
