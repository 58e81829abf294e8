// Stand-in for the game's own HTTP servers (version check, remote ad config and its banner, server time, share
// upload), on 127.0.0.1; the code reaches it when the system property pixelworld.server holds its baseUrl.
package com.evrarel.pixelworld.server

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

object StandInServer {

    const val PROPERTY = "pixelworld.server"

    // What the version check answers; the app's own version, so no forced update unless a caller raises it.
    @Volatile
    var forceVersion = "1.4.30"

    private var server: HttpServer? = null
    private val gson = Gson()
    private val uploads = AtomicInteger()
    private val banner: ByteArray by lazy { bannerPng() }

    val baseUrl: String
        get() = "http://127.0.0.1:${server!!.address.port}"

    // Port 0 takes a free port. Returns the base URL.
    @Synchronized
    fun start(port: Int = 0): String {
        if (server == null) {
            server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
                createContext("/") { exchange ->
                    try {
                        handle(exchange)
                    } finally {
                        exchange.close()
                    }
                }
                start()
            }
        }
        return baseUrl
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            path == "/forceVersion" ->
                json(exchange, mapOf("version" to forceVersion, "message" to ""))
            path == "/timestamp" ->
                json(exchange, System.currentTimeMillis().toString())
            path.endsWith("/config.json") ->
                json(exchange, mapOf(
                    "bannerAd" to mapOf("banner" to "$baseUrl/banner.png", "pkgName" to BANNER_PACKAGE, "enable" to true),
                    "dialogAd" to mapOf("banner" to "$baseUrl/banner.png", "pkgName" to BANNER_PACKAGE,
                        "IntervalDate" to 1, "enable" to true)
                ))
            path == "/banner.png" ->
                send(exchange, 200, "image/png", banner)
            path == "/share" && exchange.requestMethod == "POST" -> upload(exchange)
            else -> send(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    // Takes the multipart "file" part and answers a ShareInfo whose link names it on this server.
    private fun upload(exchange: HttpExchange) {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")
            ?.substringAfter("boundary=", "")?.trim('"')
        val body = exchange.requestBody.readBytes()
        val name = if (boundary.isNullOrEmpty()) null else fileName(body, boundary)
        if (name == null) {
            send(exchange, 400, "text/plain", "no file".toByteArray())
            return
        }
        json(exchange, mapOf(
            "shareUrl" to "$baseUrl/shared/${uploads.incrementAndGet()}/$name",
            "expiredDate" to System.currentTimeMillis() + TimeUnit.DAYS.toMillis(7),
            "isCache" to false
        ))
    }

    // The file name of the part named "file" of a multipart body.
    private fun fileName(body: ByteArray, boundary: String): String? {
        val delimiter = "--$boundary".toByteArray()
        val headerEnd = "\r\n\r\n".toByteArray()
        var start = indexOf(body, delimiter, 0)
        while (start >= 0) {
            val headersAt = start + delimiter.size + 2
            val contentAt = indexOf(body, headerEnd, headersAt).takeIf { it >= 0 }?.plus(headerEnd.size) ?: return null
            val next = indexOf(body, "\r\n--$boundary".toByteArray(), contentAt)
            if (next < 0) return null
            val headers = String(body, headersAt, contentAt - headersAt, Charsets.ISO_8859_1)
            if (headers.contains("name=\"file\"")) {
                return Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)?.ifEmpty { null } ?: "file"
            }
            start = next + 2
        }
        return null
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) {
                if (data[i + j] != pattern[j]) continue@outer
            }
            return i
        }
        return -1
    }

    private fun json(exchange: HttpExchange, value: Any) =
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(value).toByteArray())

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    // A plain placeholder banner: a coloured band with a lighter block.
    private fun bannerPng(): ByteArray {
        val image = BufferedImage(320, 100, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until image.height) {
            for (x in 0 until image.width) {
                image.setRGB(x, y, if (x in 20..100 && y in 20..80) 0xFFE082 else 0x4FC3F7)
            }
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private const val BANNER_PACKAGE = "com.example.game"
}
