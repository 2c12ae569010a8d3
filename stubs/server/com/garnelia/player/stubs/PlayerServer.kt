// STAND-IN for the player's own server, https://api.player.example, which commands the players and
// can't be had here. It answers the three endpoints of ProconAPIInterface from a JSON state file
// that an operator edits while it runs (read again on each request), and serves the files of one
// folder over plain http on 127.0.0.1. HTTP, TLS and the CONNECT tunnel are MockWebServer's.
package com.garnelia.player.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.security.KeyStore
import java.util.UUID
import java.util.logging.Level
import java.util.logging.Logger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer

class PlayerServer(private val stateFile: File, private val contentDir: File) {

    val api = MockWebServer()
    val content = MockWebServer()
    private val gson = GsonBuilder().setPrettyPrinting().serializeNulls().create()

    fun start() {
        content.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = serveFile(request)
        }
        content.start(InetAddress.getByName("127.0.0.1"), 0)
        tunnel(api) { request -> answer(request) }
    }

    fun shutdown() {
        api.shutdown()
        content.shutdown()
    }

    @Synchronized
    fun answer(request: RecordedRequest): MockResponse {
        val state = JsonParser().parse(stateFile.readText()).asJsonObject
        val players = state.getAsJsonObject("players") ?: JsonObject().also { state.add("players", it) }
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        return when (url.encodedPath()) {
            "/Players/Register" -> register(state, players, JsonParser().parse(request.body.readUtf8()).asJsonObject)
            "/Players/CheckStatus" -> checkStatus(state, players, request, url)
            "/Players/AccessToken" -> accessToken(state, players, url.queryParameter("refreshToken"))
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** A new device, a changed device code or a deleted player starts (over) as waiting. */
    private fun register(state: JsonObject, players: JsonObject, device: JsonObject): MockResponse {
        val deviceId = device.get("deviceId").asString
        val deviceCode = device.get("deviceCode").asLong
        var player = players.getAsJsonObject(deviceId)
        if (player == null || player.long("deviceCode") != deviceCode || player.bool("deleted")) {
            player = JsonObject().apply {
                addProperty("deviceCode", deviceCode)
                addProperty("status", 1)
                addProperty("deleted", false)
                (player?.get("playlist") ?: state.get("defaultPlaylist"))?.let { add("playlist", it) }
            }
            players.add(deviceId, player)
        }
        val reply = common(state, player)
        if (player.int("status") in 2..3) {
            if (player.string("token") == null) player.addProperty("token", UUID.randomUUID().toString())
            if (player.string("refreshToken") == null) player.addProperty("refreshToken", UUID.randomUUID().toString())
            reply.add("token", player.get("token"))
            reply.add("refreshToken", player.get("refreshToken"))
            reply.add("accessKey", state.get("accessKey"))
            reply.add("secretAccessKey", state.get("secretAccessKey"))
        }
        save(state)
        return json(reply)
    }

    /** With playListId and timeStamp, an unchanged playlist comes back with no items. */
    private fun checkStatus(state: JsonObject, players: JsonObject, request: RecordedRequest, url: HttpUrl): MockResponse {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val player = players.entrySet().map { it.value.asJsonObject }
            .firstOrNull { token != null && it.string("token") == token } ?: return MockResponse().setResponseCode(401)
        if (player.bool("deleted")) return MockResponse().setResponseCode(423)
        val reply = common(state, player)
        val playlistId = player.get("playlist")?.takeUnless { it.isJsonNull }?.asString
        val playlist = playlistId?.let { state.getAsJsonObject("playlists")?.getAsJsonObject(it) }
        if (player.int("status") in 2..3 && playlist != null) {
            val updatedAt = playlist.long("updatedAt") ?: 0L
            val unchanged = url.queryParameter("playListId") == playlistId &&
                    (url.queryParameter("timeStamp")?.toLongOrNull() ?: -1L) >= updatedAt
            val items = JsonArray()
            if (!unchanged) playlist.getAsJsonArray("items")?.forEach { item ->
                items.add(item.deepCopy().asJsonObject.apply {
                    addProperty("url", get("url").asString.replace("{content}", contentBase()))
                })
            }
            reply.addProperty("playListId", playlistId.toInt())
            reply.addProperty("timeStamp", updatedAt)
            reply.add("playList", items)
        }
        return json(reply)
    }

    private fun accessToken(state: JsonObject, players: JsonObject, refreshToken: String?): MockResponse {
        val player = players.entrySet().map { it.value.asJsonObject }
            .firstOrNull { refreshToken != null && it.string("refreshToken") == refreshToken }
            ?: return MockResponse().setResponseCode(401)
        player.addProperty("token", UUID.randomUUID().toString())
        save(state)
        return json(common(state, player).apply {
            add("token", player.get("token"))
            add("accessKey", state.get("accessKey"))
            add("secretAccessKey", state.get("secretAccessKey"))
        })
    }

    private fun common(state: JsonObject, player: JsonObject) = JsonObject().apply {
        addProperty("status", player.int("status"))
        add("pollingInterval", state.get("pollingInterval"))
    }

    private fun serveFile(request: RecordedRequest): MockResponse {
        val name = request.requestUrl?.encodedPath()?.removePrefix("/") ?: ""
        val file = File(contentDir, name)
        if (name.isEmpty() || name.contains("..") || !file.isFile) return MockResponse().setResponseCode(404)
        val type = when (file.extension) {
            "png" -> "image/png"; "jpg" -> "image/jpeg"; "mp4" -> "video/mp4"; "html" -> "text/html"
            else -> "application/octet-stream"
        }
        return MockResponse().setHeader("Content-Type", type).setBody(Buffer().readFrom(FileInputStream(file)))
    }

    fun contentBase() = "http://127.0.0.1:${content.port}"

    private fun save(state: JsonObject) = stateFile.writeText(gson.toJson(state))

    private fun json(body: JsonObject) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private fun JsonObject.string(key: String) = get(key)?.takeUnless { it.isJsonNull }?.asString
    private fun JsonObject.long(key: String) = get(key)?.takeUnless { it.isJsonNull }?.asLong
    private fun JsonObject.int(key: String) = get(key)?.takeUnless { it.isJsonNull }?.asInt ?: 1
    private fun JsonObject.bool(key: String) = get(key)?.takeUnless { it.isJsonNull }?.asBoolean ?: false

    companion object {
        /**
         * Makes server a TLS tunnel proxy holding the key of api.player.example (-Dserver.keyStore,
         * made by the build), answers each CONNECT by upgrading to TLS, hands every other request to
         * handler, and points the JVM's https proxy setting at it.
         */
        fun tunnel(server: MockWebServer, handler: (RecordedRequest) -> MockResponse) {
            val password = System.getProperty("server.keyStorePassword").toCharArray()
            val keyStore = KeyStore.getInstance("PKCS12")
            FileInputStream(System.getProperty("server.keyStore")).use { keyStore.load(it, password) }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            keys.init(keyStore, password)
            val context = SSLContext.getInstance("TLS")
            context.init(keys.keyManagers, null, null)
            server.useHttps(context.socketFactory, true)
            Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
            server.dispatcher = object : Dispatcher() {
                // MockWebServer reads requests in the tunnel until the peeked policy upgrades to TLS.
                override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

                override fun dispatch(request: RecordedRequest): MockResponse =
                    if (request.method == "CONNECT") MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
                    else handler(request)
            }
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            System.setProperty("https.proxyHost", "127.0.0.1")
            System.setProperty("https.proxyPort", server.port.toString())
        }
    }
}
