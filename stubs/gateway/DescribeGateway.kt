/*
 * Stand-in for the cloud describe gateway (DreamerAltTextClient.DEFAULT_ENDPOINT can't be reached
 * here, and nothing served writes descriptions): a small HTTP server on 127.0.0.1, on the JDK's
 * com.sun.net.httpserver, that takes DreamerAltTextClient's POST as it is sent. It answers
 * 200 {"description", "model"} with a description computed from the request (the decoded
 * image's shape, size and main colour, as much as the detail asked for, within cap), or
 * 400 {"error"} for a body with no image. Every answer carries an x-correlation-id. The app is
 * pointed at it with the system property DreamerAltTextClient.ENDPOINT_PROPERTY. See README,
 * "Stand-ins".
 */
package gateway

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONObject
import standin.averageColourName
import standin.shapeName

class DescribeGateway(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val endpoint: String
        get() = "http://127.0.0.1:${server.address.port}$PATH"

    init {
        server.createContext(PATH, ::handle)
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            200 to describe(JSONObject(exchange.requestBody.readBytes().decodeToString()))
        } catch (refusal: Exception) {
            400 to JSONObject().put("error", refusal.message ?: "The request could not be read.")
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.responseHeaders.add("x-correlation-id", UUID.randomUUID().toString())
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun describe(request: JSONObject): JSONObject {
        val encoded = request.optString("image")
        require(encoded.isNotBlank()) { "The request has no image." }
        val image = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(encoded)))
            ?: throw IllegalArgumentException("The image could not be decoded.")
        val sentences = mutableListOf(
            "A ${shapeName(image.width, image.height)} picture, mostly ${averageColourName(image.width, image.height, image::getRGB)}.",
        )
        if (request.optString("detail") != "brief") sentences += "It is ${image.width} by ${image.height} pixels."
        if (request.optString("detail") == "detailed" && image.height >= 2) {
            val top = averageColourName(image.width, image.height / 2, image::getRGB)
            val bottom = averageColourName(image.width, image.height - image.height / 2) { x, y -> image.getRGB(x, y + image.height / 2) }
            sentences += "Its top half is $top and its bottom half $bottom."
        }
        val text = sentences.joinToString(" ")
        val cap = request.optInt("cap", text.length)
        return JSONObject()
            .put("description", if (text.length <= cap) text else text.take(cap).substringBeforeLast(' '))
            .put("model", "describe-gateway-stand-in")
    }

    private companion object {
        const val PATH = "/v1/alt/describe"
    }
}
