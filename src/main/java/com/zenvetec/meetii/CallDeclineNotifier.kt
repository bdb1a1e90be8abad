package com.zenvetec.meetii

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Tells the signaling server's `/contacts/decline` route that the callee has declined
 * an incoming call for the given roomCode.
 *
 * Fire-and-forget: a 5s timeout caps the wait but no retry occurs on failure.
 */
object CallDeclineNotifier {

    // The system property meetii.signaling.base points runs and tests at another server.
    private val SIGNALING_HTTP_BASE get() = System.getProperty("meetii.signaling.base") ?: "https://signaling.example"

    fun notifyDeclined(roomCode: String?) {
        if (roomCode.isNullOrBlank() || !roomCode.matches(Regex("^[A-Za-z0-9_-]+$"))) return
        thread {
            var conn: HttpURLConnection? = null
            try {
                val url = URL("$SIGNALING_HTTP_BASE/contacts/decline")
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.outputStream.use {
                    it.write("""{"roomCode":"$roomCode"}""".toByteArray(Charsets.UTF_8))
                }
                conn.responseCode
            } catch (e: Exception) {
                Log.w("MeetiiDebug", "Failed to notify caller of decline: ${e.message}")
            } finally {
                conn?.disconnect()
            }
        }
    }
}
