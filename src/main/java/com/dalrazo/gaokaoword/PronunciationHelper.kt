/*
 * Looks up a pronunciation audio URL for a word from a dictionary web service on a background
 * thread, then plays it with MediaPlayer on the main thread. If nothing can be played, the
 * caller's fallbackToTts runs instead. Each call tries the whole phrase first, then its first
 * word, and posts the result to mainHandler. A single shared mediaPlayer is released before each
 * new playback, so a newer request cuts off an older one. The fallback runs on empty input, when
 * no audio is found, when the network or JSON parsing fails, and when the player reports an error.
 */
package com.dalrazo.gaokaoword

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONArray

/**
 * 播放一个英文短词：先尝试获取并播放线上音频（dictionaryapi），失败则 fallbackToTts，调用方再调本地 TTS。
 */
object PronunciationHelper {

    private const val TAG = "PronunciationHelper"
    
    /**
     * Only touched from the main thread, where playUrl and the player listeners run.
     */
    private var mediaPlayer: MediaPlayer? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The dictionary's address; the system property "gaokaoword.dictionary.url" points it elsewhere.
     */
    private val dictionaryUrl: String
        get() = System.getProperty("gaokaoword.dictionary.url") ?: "https://api.dictionaryapi.dev"

    /**
     * fallbackToTts runs synchronously for a blank word; otherwise every callback arrives on the
     * main thread, and onStartPlaying runs only once the audio is prepared.
     */
    fun play(word: String, fallbackToTts: () -> Unit, onStartPlaying: (() -> Unit)? = null) {
        val w = word.trim()
        if (w.isEmpty()) {
            fallbackToTts()
            return
        }

        // Each call starts its own thread, and nothing is cancelled, so of overlapping requests
        // the result posted last wins.
        Thread {
            // 1. 尝试获取整个短语的音频
            val wholePhraseUrl = fetchAudioUrl(w)
            
            // 2. 如果没有找到，尝试获取第一个单词的音频
            val finalUrl = wholePhraseUrl ?: run {
                // "ice cream" falls back to "ice"; a single word has no space, so the same lookup
                // is simply repeated once.
                val singleWord = w.substringBefore(" ").trim()
                fetchAudioUrl(singleWord)
            }

            mainHandler.post {
                if (finalUrl != null && finalUrl.isNotEmpty()) {
                    playUrl(finalUrl, fallbackToTts, onStartPlaying)
                } else {
                    fallbackToTts()
                }
            }
        }.start()
    }

    private fun fetchAudioUrl(word: String): String? {
        if (word.isEmpty()) return null
        return try {
            // URLEncoder encodes spaces as "+", which is not a space in a URL path, so "ice cream"
            // becomes "ice%20cream".
            val encoded = URLEncoder.encode(word, Charsets.UTF_8.name()).replace("+", "%20")
            val url = URL("$dictionaryUrl/api/v2/entries/en/$encoded")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.requestMethod = "GET"
            // A non-200 reply, such as 404 for an unknown word, yields null without reading the
            // body.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                conn.disconnect()
                return null
            }
            val json = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            conn.disconnect()
            // parseAudioUrl is called inside the try, so malformed JSON also ends as null.
            parseAudioUrl(json)
        } catch (e: Exception) {
            Log.w(TAG, "fetchAudioUrl failed: $word", e)
            null
        }
    }

    /**
     * Returns the first non-blank audio field, scanning entries in order and the phonetics of each
     * entry in order.
     */
    private fun parseAudioUrl(json: String): String? {
        // dictionaryapi 返回数组，每项有 phonetics 数组，每项可能有 audio 字段
        val arr = JSONArray(json)
        for (i in 0 until arr.length()) {
            val entry = arr.getJSONObject(i)
            val phonetics = entry.optJSONArray("phonetics") ?: continue
            for (j in 0 until phonetics.length()) {
                val p = phonetics.getJSONObject(j)
                val audio = p.optString("audio", "").trim()
                if (audio.isNotEmpty()) return audio
            }
        }
        return null
    }

    private fun playUrl(url: String, onFallbackTts: () -> Unit, onStartPlaying: (() -> Unit)?) {
        try {
            // Stops any current playback before a new player replaces it.
            releasePlayer()
            // Assigned before setup, so the catch below releases a player whose setup throws.
            mediaPlayer = MediaPlayer()
            mediaPlayer?.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                )
                setDataSource(url)
                setOnPreparedListener {
                    onStartPlaying?.invoke()
                    start()
                }
                setOnErrorListener { _, _, _ ->
                    releasePlayer()
                    onFallbackTts()
                    // Returning true marks the error handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }
                setOnCompletionListener {
                    releasePlayer()
                }
                // prepareAsync returns at once; playback starts later from the prepared listener.
                prepareAsync()
            }
        } catch (e: Exception) {
            Log.w(TAG, "playUrl failed: $url", e)
            releasePlayer()
            onFallbackTts()
        }
    }

    /**
     * Exceptions from release() are ignored, and the reference is cleared either way, so the next
     * playUrl always starts from null.
     */
    private fun releasePlayer() {
        try {
            mediaPlayer?.release()
        } catch (_: Exception) {}
        mediaPlayer = null
    }
}
