/*
 * STAND-IN, not the real service: a local stand-in for a Discord webhook, the target of
 * DiscordRpcService's presence posts. It runs as a JDK HttpServer on a free loopback port and
 * issues one webhook URL; a JSON post with content or embeds to that URL is kept and answered 204
 * like Discord, an unknown webhook gets Discord's 404 "Unknown Webhook" body, and an empty message
 * its 400 body.
 */
package com.example.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class DiscordWebhookStub {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Message bodies posted to the webhook, in arrival order. */
    val received: MutableList<JSONObject> = CopyOnWriteArrayList()

    /** The webhook URL a user would paste into the settings. */
    val webhookUrl: String get() = "http://127.0.0.1:${server.address.port}$WEBHOOK_PATH"

    fun start(): DiscordWebhookStub {
        server.createContext("/") { ex ->
            try {
                val body = ex.requestBody.readBytes().decodeToString()
                val message = runCatching { JSONObject(body) }.getOrNull()
                val (code, reply) = when {
                    ex.requestMethod != "POST" || ex.requestURI.path != WEBHOOK_PATH ->
                        404 to """{"message": "Unknown Webhook", "code": 10015}"""
                    message == null || (message.optString("content").isEmpty() && message.optJSONArray("embeds") == null) ->
                        400 to """{"message": "Cannot send an empty message", "code": 50006}"""
                    else -> {
                        received += message
                        204 to ""
                    }
                }
                ex.responseHeaders.set("Content-Type", "application/json")
                val bytes = reply.toByteArray()
                ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
            } finally {
                ex.close()
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private companion object {
        const val WEBHOOK_PATH = "/api/webhooks/1187654321098765432/stand-in-token"
    }
}
