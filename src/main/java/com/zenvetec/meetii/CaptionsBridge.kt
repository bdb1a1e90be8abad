/*
 * Connects a WebView page to Android speech recognition and ML Kit translation. The page calls the
 * JavascriptInterface methods, and every result or state change comes back later as a JSON event
 * handed to window.__meetiiCaptionEvent on the UI thread. startCaptions resets the fallback index
 * and posts startSession, which tears down the previous recognizer and pipe, picks the current
 * ladder rung and starts listening. The shared listener then reports text and restarts the session
 * or steps down the ladder on errors. The running, mode, attempt and pipeOut fields are written on
 * the UI thread and read on the JS bridge thread.
 */
package com.zenvetec.meetii

import android.content.Intent
import android.media.AudioFormat
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Captions via Android's SpeechRecognizer, driven from the in-page Meetii UI.
 *
 * Flow:
 *   • [captionsStatus] — JS asks whether the device has any ASR available.
 *   • [startCaptions]  — JS asks us to start streaming captions in a BCP-47 language.
 *                        We pick the best available path; results come back through
 *                        window.__meetiiCaptionEvent({...}).
 *   • [stopCaptions]   — JS asks us to stop / free the recognizer.
 *   • [feedAudio]      — JS pushes audio (base64 16-bit PCM @ 16 kHz, mono).
 *                        Used by the "stream" path.
 *
 * Paths, best → fallback:
 *   stream (API 33+): EXTRA_AUDIO_SOURCE = ParcelFileDescriptor pipe; we write the
 *                     decoded PCM into it. On-device recognizer tried first.
 *   mic    (any API):  regular microphone recognition, prefer-offline.
 */
class CaptionsBridge(private val activity: MainActivity) {

  /**
   * A single thread runs pipe writes and the final close in the order they were submitted, so a
   * close queued by tearDown runs after any writes already pending.
   */
  private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
  private var recognizer: SpeechRecognizer? = null
  /**
   * Write end of the current stream-mode pipe. It is null in mic mode and after tearDown, and
   * feedAudio drops audio while it is null.
   */
  private var pipeOut: OutputStream? = null
  /**
   * Read end kept by the app only so that tearDown can close it.
   */
  private var pipeIn: ParcelFileDescriptor? = null
  /**
   * True from startCaptions until stopCaptions, release, a permission error or running out of
   * ladder rungs; startSession and scheduleRestart do nothing while it is false.
   */
  private var running = false
  private var lang = "en-US"
  private var mode = "none"          // "stream" | "mic" | "none"
  /**
   * Reset to 0 by startCaptions, and raised when creating or starting a recognizer fails, after
   * two fatal errors in a row, or when a language is missing.
   */
  private var attempt = 0            // index into the fallback ladder
  /**
   * Counts fatal errors since the last onReadyForSpeech; when it reaches 2, attempt moves to the
   * next rung and the count resets.
   */
  private var fatalCount = 0
  /**
   * Lets at most one delayed startSession wait at a time; startSession clears it.
   */
  private var restartPending = false

  // ---------- Event emission to the page ----------

  private fun emit(obj: JSONObject) {
    // The JSON is quoted as a JS string literal, so the page gets a string to parse, and the &&
    // guard makes the call do nothing if the handler is not defined.
    val js = "window.__meetiiCaptionEvent&&window.__meetiiCaptionEvent(" +
      JSONObject.quote(obj.toString()) + ")"
    // Callers include JS bridge threads and ML Kit callbacks, while evaluateJavascript has to run
    // on the UI thread.
    activity.runOnUiThread {
      try {
        activity.bridge?.webView?.evaluateJavascript(js, null)
      } catch (e: Exception) {
        Log.w(TAG, "emit failed", e)
      }
    }
  }

  private fun emitState(state: String, extra: (JSONObject.() -> Unit) = {}) {
    // The mode field is read when the event is built, so "stopped" and "unavailable" report the
    // last mode that was set.
    emit(JSONObject().apply { put("type", "state"); put("state", state); put("mode", mode); extra() })
  }

  // ---------- JS entry points (called on a JavascriptInterface thread) ----------

  @JavascriptInterface
  fun captionsStatus(): String {
    val avail = SpeechRecognizer.isRecognitionAvailable(activity)
    // The stream flag below depends only on the API level, not on whether a recognizer accepts an
    // audio source.
    val onDevice = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      SpeechRecognizer.isOnDeviceRecognitionAvailable(activity)
    val stream = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    return JSONObject().apply {
      put("recognizer", avail || onDevice)
      put("onDevice", onDevice)
      put("stream", stream)
      put("translate", true)     // ML Kit on-device; offline after model download
      put("sdk", Build.VERSION.SDK_INT)
    }.toString()
  }

  @JavascriptInterface
  fun startCaptions(bcp47: String?): Boolean {
    // A null tag falls back to en-US and longer tags are cut to 20 characters. The method always
    // returns true; a failure to start shows up later as a state event.
    lang = (bcp47 ?: "en-US").take(20)
    running = true
    fatalCount = 0
    attempt = 0
    activity.runOnUiThread { startSession() }
    return true
  }

  @JavascriptInterface
  fun stopCaptions() {
    running = false
    // Called from a bridge thread, the teardown and the "stopped" emit are both posted to the UI
    // thread, in that order.
    activity.runOnUiThread { tearDown() }
    emitState("stopped")
  }

  @JavascriptInterface
  fun feedAudio(b64: String?) {
    // Audio is dropped silently unless a stream session is active.
    if (!running || mode != "stream" || b64 == null) return
    val out = pipeOut ?: return
    // A chunk that is not valid base64 is dropped.
    val bytes = try { Base64.decode(b64, Base64.NO_WRAP) } catch (e: Exception) { return }
    // Write on the IO executor so a slow recognizer can't block the JS bridge thread.
    ioExecutor.execute {
      // A failed write, for example after the pipe has been closed, loses only that chunk.
      try { out.write(bytes) } catch (ioe: IOException) { }
    }
  }

  // ---------- Recognizer lifecycle ----------

  private fun tearDown() {
    // Each call is guarded on its own, so one failure does not stop the rest of the teardown.
    try { recognizer?.cancel() } catch (e: Exception) { }
    try { recognizer?.destroy() } catch (e: Exception) { }
    recognizer = null
    // The app's copy of the read end is closed, so a write to a pipe that no one reads fails
    // instead of blocking.
    try { pipeIn?.close() } catch (e: Exception) { }
    pipeIn = null
    // The field is cleared before the close is queued, so later feedAudio calls stop writing while
    // pending writes still finish first.
    val out = pipeOut
    pipeOut = null
    ioExecutor.execute { try { out?.close() } catch (e: Exception) { } }
  }

  private fun createRecognizer(preferOnDevice: Boolean): SpeechRecognizer? {
    // If on-device recognition is requested but unavailable, the regular recognizer is created
    // instead, so two rungs can yield the same kind of recognizer. Returns null when neither kind
    // exists or creation throws.
    return try {
      if (preferOnDevice && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
          SpeechRecognizer.isOnDeviceRecognitionAvailable(activity)
      ) {
        SpeechRecognizer.createOnDeviceSpeechRecognizer(activity)
      } else if (SpeechRecognizer.isRecognitionAvailable(activity)) {
        SpeechRecognizer.createSpeechRecognizer(activity)
      } else null
    } catch (e: Exception) { null }
  }

  private fun startSession() {
    if (!running) return
    // Every restart runs this teardown first, so only one recognizer and one pipe exist at a time.
    tearDown()
    restartPending = false

    // Build the fallback ladder for this device/api.
    val ladder = mutableListOf<Pair<String, Boolean>>() // mode, onDevice
    val streamOk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    if (streamOk) {
      ladder.add("stream" to true)
      ladder.add("stream" to false)
    }
    ladder.add("mic" to true)
    ladder.add("mic" to false)

    // Once past the last rung, only a new startCaptions call starts recognition again.
    if (attempt >= ladder.size) {
      running = false
      emitState("unavailable")
      return
    }
    val (m, onDevice) = ladder[attempt]
    // The recursion ends because each failure raises attempt toward ladder.size.
    val rec = createRecognizer(onDevice) ?: run {
      attempt++
      startSession()
      return
    }
    recognizer = rec
    mode = m

    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
      putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
      putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
      putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
      putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
      putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
      if (m == "stream" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // The recognizer reads fds[0]; the app keeps it until tearDown. Closing the wrapped fds[1]
        // also closes that descriptor, which ends the audio stream.
        val fds = ParcelFileDescriptor.createPipe()
        // feedAudio starts writing into the pipe once this is non-null.
        pipeOut = ParcelFileDescriptor.AutoCloseOutputStream(fds[1])
        pipeIn = fds[0]
        putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, fds[0])
        putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
        putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
        putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16000)
        // Segmented session: results arrive per segment via onSegmentResults.
        putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION, RecognizerIntent.EXTRA_AUDIO_SOURCE)
      }
    }

    // Every session shares the same listener, so its callbacks read the current mode, attempt and
    // lang fields.
    rec.setRecognitionListener(listener)
    try {
      rec.startListening(intent)
      emitState("listening") { put("onDevice", onDevice) }
    } catch (e: Exception) {
      // A recognizer that fails to start is handled like one that fails to be created: the next
      // rung is tried at once.
      attempt++
      startSession()
    }
  }

  private fun scheduleRestart(delayMs: Long) {
    // If onResults and onError both fire in one session, only one restart is queued. The post runs
    // on the UI thread, and startSession returns at once if captions were stopped in the meantime.
    if (!running || restartPending) return
    restartPending = true
    activity.window.decorView.postDelayed({ startSession() }, delayMs)
  }

  private val listener = object : RecognitionListener {
    // Reaching ready means this rung works, so only failures in a row count toward leaving it.
    override fun onReadyForSpeech(params: Bundle?) { fatalCount = 0 }
    // Only the top hypothesis is used, and blank text is never emitted.
    override fun onPartialResults(partialResults: Bundle?) {
      val text = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        ?.firstOrNull().orEmpty()
      if (text.isNotBlank()) emit(JSONObject().apply { put("type", "partial"); put("text", text) })
    }
    override fun onResults(results: Bundle?) {
      val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        ?.firstOrNull().orEmpty()
      if (text.isNotBlank()) emit(JSONObject().apply { put("type", "final"); put("text", text) })
      // A session without segments ends after one utterance, so it is restarted to keep captions
      // continuous.
      scheduleRestart(50)
    }
    // Segment results do not restart anything; the session runs until onEndOfSegmentedSession.
    override fun onSegmentResults(segmentResults: Bundle) {
      val text = segmentResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        ?.firstOrNull().orEmpty()
      if (text.isNotBlank()) emit(JSONObject().apply { put("type", "final"); put("text", text) })
    }
    override fun onEndOfSegmentedSession() { scheduleRestart(100) }
    override fun onError(error: Int) {
      Log.d(TAG, "error $error in mode $mode attempt $attempt")
      emit(JSONObject().apply { put("type", "error"); put("code", error); put("mode", mode) })
      when (error) {
        // Silence or no match restarts the same rung without counting as a failure.
        SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> scheduleRestart(50)
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
        SpeechRecognizer.ERROR_SERVER,
        SpeechRecognizer.ERROR_CLIENT,
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> {
          // Example: the first ERROR_SERVER sets fatalCount to 1 and retries the same rung after
          // 400 ms; a second one before onReadyForSpeech raises attempt and resets the count to 0.
          fatalCount++
          if (fatalCount >= 2) { attempt++; fatalCount = 0 }
          scheduleRestart(400)
        }
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> {
          // On-device model for this language isn't installed. Trigger the download
          // (API 33+) so a retry can use it, and drop to the next fallback.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
              recognizer?.triggerModelDownload(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                  .putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
              )
            } catch (e: Exception) { }
          }
          emitState("language-missing")
          // The rung is left at once; coming back to it needs a new startCaptions, which resets
          // attempt.
          attempt++
          scheduleRestart(300)
        }
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> {
          // No restart is scheduled, and with running false no later callback can schedule one.
          running = false
          emitState("no-permission")
        }
        else -> {
          // Any other error code is counted the same way as the fatal group above.
          fatalCount++
          if (fatalCount >= 2) { attempt++; fatalCount = 0 }
          scheduleRestart(400)
        }
      }
    }
    override fun onBeginningOfSpeech() { }
    override fun onBufferReceived(buffer: ByteArray?) { }
    override fun onEndOfSpeech() { }
    override fun onEvent(eventType: Int, params: Bundle?) { }
    override fun onRmsChanged(rmsdB: Float) { }
  }

  // On-device translation: ML Kit. Models are fetched via translateDownload; after
  // that translation runs on-device.

  private val translators = HashMap<String, Translator>()

  /** BCP-47/ISO code → ML Kit language tag, or null if unsupported. */
  private fun mlLang(code: String?): String? =
    code?.take(2)?.lowercase()?.let { TranslateLanguage.fromLanguageTag(it) }

  /**
   * The cache is keyed by the language pair, e.g. "de>en". Each Translator is created on first use
   * and kept until release.
   */
  private fun translatorFor(src: String, tgt: String): Translator {
    val key = "$src>$tgt"
    return translators.getOrPut(key) {
      Translation.getClient(
        TranslatorOptions.Builder().setSourceLanguage(src).setTargetLanguage(tgt).build()
      )
    }
  }

  @JavascriptInterface
  fun translateStatus(srcTag: String?, tgtTag: String?) {
    // Only the first two letters of each tag are used, so "pt-BR" and "pt-PT" map to the same
    // model.
    val s = mlLang(srcTag); val t = mlLang(tgtTag)
    if (s == null || t == null) {
      emit(JSONObject().apply { put("type", "tr-status"); put("src", srcTag); put("tgt", tgtTag); put("status", "unsupported") })
      return
    }
    // The answer is emitted later from the task callback, and a failed model lookup reports
    // needs-download.
    RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel::class.java)
      .addOnSuccessListener { models ->
        val have = models.map { it.language }.toSet() + TranslateLanguage.ENGLISH
        // Ready only when both languages are on-device; English always counts as present.
        val ready = s in have && t in have
        emit(JSONObject().apply {
          put("type", "tr-status"); put("src", srcTag); put("tgt", tgtTag)
          put("status", if (ready) "ready" else "needs-download")
        })
      }
      .addOnFailureListener {
        emit(JSONObject().apply { put("type", "tr-status"); put("src", srcTag); put("tgt", tgtTag); put("status", "needs-download") })
      }
  }

  @JavascriptInterface
  fun translateDownload(srcTag: String?, tgtTag: String?, wifiOnly: Boolean) {
    val s = mlLang(srcTag); val t = mlLang(tgtTag)
    if (s == null || t == null) {
      emit(JSONObject().apply { put("type", "tr-download"); put("ok", false) }); return
    }
    // Without wifiOnly, no download condition is set.
    val cond = DownloadConditions.Builder().apply { if (wifiOnly) requireWifi() }.build()
    // This caches a translator for the pair even if the download fails.
    translatorFor(s, t).downloadModelIfNeeded(cond)
      .addOnSuccessListener {
        emit(JSONObject().apply { put("type", "tr-download"); put("ok", true) })
      }
      .addOnFailureListener { e ->
        emit(JSONObject().apply { put("type", "tr-download"); put("ok", false); put("error", e.message ?: "") })
      }
  }

  @JavascriptInterface
  fun translate(id: String?, srcTag: String?, tgtTag: String?, text: String?) {
    val s = mlLang(srcTag); val t = mlLang(tgtTag)
    if (s == null || t == null || text.isNullOrBlank()) {
      emit(JSONObject().apply { put("type", "tr"); put("id", id); put("ok", false) }); return
    }
    // Input is cut to 1000 characters, and id is sent back so the page can match each reply to its
    // request.
    translatorFor(s, t).translate(text.take(1000))
      .addOnSuccessListener { out ->
        emit(JSONObject().apply { put("type", "tr"); put("id", id); put("ok", true); put("text", out) })
      }
      .addOnFailureListener {
        emit(JSONObject().apply { put("type", "tr"); put("id", id); put("ok", false) })
      }
  }

  @JavascriptInterface
  fun deleteTranslationModels() {
    val rmm = RemoteModelManager.getInstance()
    rmm.getDownloadedModels(TranslateRemoteModel::class.java).addOnSuccessListener { models ->
      val deletes = models.filter { m -> m.language != TranslateLanguage.ENGLISH }.map { m -> rmm.deleteDownloadedModel(m) }
      Tasks.whenAll(deletes).addOnSuccessListener { emit(JSONObject().apply { put("type", "tr-deleted") }) }
    }
  }

  /**
   * Called from native code, not the page. It tears down right away on the calling thread, and
   * shutdown still lets an already queued pipe close finish.
   */
  fun release() {
    running = false
    tearDown()
    translators.values.forEach { try { it.close() } catch (e: Exception) { } }
    translators.clear()
    ioExecutor.shutdown()
  }

  private companion object { const val TAG = "MeetiiCaptions" }
}
