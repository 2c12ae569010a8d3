@file:JvmName("ProconApiClientKt")

package com.garnelia.player.repository.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder

fun GsonBuilder.proconApiGson() : Gson {
    // Currently Names of API objects are matching with JSON
    return Gson()//Object names matching with JSON
}
