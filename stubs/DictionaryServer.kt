/*
 * Stand-in for the online dictionary (api.dictionaryapi.dev) that PronunciationHelper asks for a
 * word's audio: that server can't be reached here. A small HTTP server on loopback, started by the
 * tests and the start, that answers GET /api/v2/entries/en/{word} from the app's own word list
 * (src/main/assets/gaokao3500.json) with an entry whose phonetics hold an audio URL on this same
 * server, and 404 for a word that the list doesn't hold. The audio it serves is a short silent WAV.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject

class DictionaryServer(port: Int, wordList: File = File("src/main/assets/gaokao3500.json")) : AutoCloseable {

    /** Phonetic of each word of the list, by the word in lower case. */
    private val phonetics: Map<String, String> = JSONObject(wordList.readText()).getJSONArray("words").let { words ->
        (0 until words.length()).map { words.getJSONObject(it) }.associate { entry ->
            entry.getString("word").trim().lowercase() to
                entry.optString("phonetic", entry.optString("phonetic_uk", entry.optString("phonetic_us", "")))
        }
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/v2/entries/en/") { exchange ->
            val word = lastSegment(exchange)
            val phonetic = phonetics[word]
            if (phonetic == null) {
                respond(exchange, 404, "application/json", """{"title":"No Definitions Found"}""".toByteArray())
            } else {
                val entry = JSONObject().put("word", word).put("phonetic", phonetic).put(
                    "phonetics", JSONArray().put(JSONObject().put("text", phonetic).put("audio", audioUrl(word)))
                )
                respond(exchange, 200, "application/json", JSONArray().put(entry).toString().toByteArray())
            }
        }
        server.createContext("/audio/") { exchange ->
            val word = lastSegment(exchange).removeSuffix(".wav")
            if (word in phonetics) respond(exchange, 200, "audio/wav", silentWav())
            else respond(exchange, 404, "text/plain", "not found".toByteArray())
        }
        server.start()
    }

    fun audioUrl(word: String) = "$url/audio/${word.replace(" ", "%20")}.wav"

    override fun close() = server.stop(0)

    private fun lastSegment(exchange: HttpExchange) =
        URLDecoder.decode(exchange.requestURI.rawPath.substringAfterLast('/'), "UTF-8").trim().lowercase()

    private fun respond(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /** 0.3 s of 8 kHz 8-bit mono silence. */
    private fun silentWav(): ByteArray {
        val samples = 2400
        return ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + samples); put("WAVEfmt ".toByteArray())
            putInt(16); putShort(1); putShort(1); putInt(8000); putInt(8000); putShort(1); putShort(8)
            put("data".toByteArray()); putInt(samples)
            repeat(samples) { put(128.toByte()) }
        }.array()
    }
}
