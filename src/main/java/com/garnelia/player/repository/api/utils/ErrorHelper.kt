/*
 * Pulls a readable message out of an error body that is expected to be a JSON object, and falls
 * back to a default otherwise.
 */
package com.garnelia.player.repository.api.utils

import org.json.JSONException
import org.json.JSONObject

object ErrorHelper {
    private var UNKNOWN_ERROR = "Error Occurred"

    fun getValidErrorMsg(errorMsg: String): String {
        return getMsgFrom(errorMsg, UNKNOWN_ERROR)
    }

    /**
     * Keys are checked in the order key, message, msg, error, and the first one present wins, so
     * {"msg":"x","error":"y"} gives "x". Empty input, text that is not a JSON object, or an object
     * with none of these keys returns defValue.
     */
    fun getMsgFrom(errorMsg: String, defValue: String): String {
        var validMsg: String = defValue
        if (errorMsg.isEmpty()) {
            return validMsg
        }
        try {
            val json = JSONObject(errorMsg)
            validMsg = when {
                json.has("key") -> json.getString("key")
                json.has("message") -> json.getString("message")
                json.has("msg") -> json.getString("msg")
                json.has("error") -> json.getString("error")
                else -> defValue
            }
        } catch (e: JSONException) {
            validMsg = defValue
        }

        return validMsg
    }
}
