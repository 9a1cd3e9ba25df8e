/*
 * STAND-IN, not the real service: a local stand-in for the seed-based avatar service the Profile
 * screen's preset avatars name (api.dicebear.com). It runs as a JDK HttpServer on a free loopback
 * port and start() points the system property avatars.url at it. GET /<style>/svg?seed=<seed>
 * answers an SVG computed from the request: a circle whose colour comes from the seed's hash,
 * with the seed's first letter and the style's first letter; an unknown path or a missing seed
 * gets 400 like the service.
 */
package com.example.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class AvatarStub private constructor(private val server: HttpServer) {
    /** Base URL of the stand-in, for example http://127.0.0.1:40123. */
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    fun stop() {
        server.stop(0)
        System.clearProperty("avatars.url")
    }

    companion object {
        /** Starts the stand-in on a free loopback port and points avatars.url at it. */
        fun start(): AvatarStub {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.createContext("/") { ex ->
                try {
                    val parts = ex.requestURI.path.trim('/').split("/")
                    val seed = (ex.requestURI.rawQuery ?: "").split("&")
                        .firstOrNull { it.startsWith("seed=") }
                        ?.let { URLDecoder.decode(it.removePrefix("seed="), "UTF-8") }
                    val (code, type, body) = if (parts.size != 2 || parts[1] != "svg" || seed.isNullOrEmpty()) {
                        Triple(400, "application/json", """{"error":"Bad Request"}""")
                    } else {
                        val hue = Math.floorMod(seed.hashCode(), 360)
                        Triple(
                            200, "image/svg+xml",
                            """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 64 64">""" +
                                """<circle cx="32" cy="32" r="32" fill="hsl($hue,70%,55%)"/>""" +
                                """<text x="32" y="40" font-size="24" text-anchor="middle" fill="#fff">""" +
                                "${seed.first().uppercaseChar()}${parts[0].first()}</text></svg>"
                        )
                    }
                    val bytes = body.toByteArray()
                    ex.responseHeaders.set("Content-Type", type)
                    ex.sendResponseHeaders(code, bytes.size.toLong())
                    ex.responseBody.write(bytes)
                } finally {
                    ex.close()
                }
            }
            server.start()
            return AvatarStub(server).also { System.setProperty("avatars.url", it.baseUrl) }
        }
    }
}
