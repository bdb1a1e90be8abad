/*
 * Tests the MeetiiCaptions JavaScript interface against Robolectric's speech recognizer and the ML
 * Kit translation models. setUp installs a recognition service and marks on-device recognition
 * available before launching MainActivity. Every outcome is read back from scripts the WebView
 * evaluated. events() parses each window.__meetiiCaptionEvent call and clears the log, so each
 * helper sees only what happened since the previous read. Recognizer errors are fed one at a time
 * with a second of main-looper time between them.
 */
package com.zenvetec.meetii

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Base64
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadedWebViewShadow::class])
class CaptionsBridgeTest {
  private lateinit var controller: ActivityController<MainActivity>
  private lateinit var captions: CaptionsBridge
  private val web get() = Shadow.extract<LoadedWebViewShadow>(controller.get().webView)

  @Before
  fun setUp() {
    // Registers a service that answers RecognitionService.SERVICE_INTERFACE, so the package
    // manager reports that a recognizer exists.
    val recognizer = ComponentName("com.example.asr", "com.example.asr.Recognizer")
    shadowOf(appContext.packageManager).apply {
      addServiceIfNotPresent(recognizer)
      addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
    controller = launchMain()
    captions = web.getJavascriptInterface("MeetiiCaptions") as CaptionsBridge
  }

  /** The events that reached window.__meetiiCaptionEvent since the last call. */
  private fun events(): List<JSONObject> {
    ShadowLooper.idleMainLooper()
    val sent = web.evaluated.filter { it.startsWith("window.__meetiiCaptionEvent") }
    web.evaluated.clear()
    // The argument between the first "(" and the last ")" is a JSON string literal whose content
    // is the event object; for example, the argument "{\"type\":\"state\"}" yields the object
    // {"type":"state"}.
    return sent.map { JSONObject(JSONTokener(it.substringAfter("(").substringBeforeLast(")")).nextValue() as String) }
  }

  private fun states() = events().filter { it.getString("type") == "state" }
    .map { it.getString("state") + ":" + it.getString("mode") + (if (it.has("onDevice")) ":" + it.getBoolean("onDevice") else "") }

  /**
   * Read fresh on every use, because a restart can replace the recognizer; failing below keeps the
   * old one on purpose.
   */
  private val recognizer get() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

  private fun fail(vararg errors: Int): List<String> {
    for (error in errors) {
      recognizer.triggerOnError(error)
      // One second of looper time lets any delayed restart after this error run before the next
      // error is fed.
      ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
    }
    return states()
  }

  private fun results(text: String) = Bundle().apply {
    putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
  }

  @Test
  fun statusReportsRecognizerAndSdk() {
    val status = JSONObject(captions.captionsStatus())
    // Compared as one string, so a changed key order or an extra key also fails; 35 is the SDK
    // level the test runs on.
    assertEquals("{\"recognizer\":true,\"onDevice\":true,\"stream\":true,\"translate\":true,\"sdk\":35}", status.toString())
  }

  @Test
  fun captionsStreamResultsAndStepDownTheLadder() {
    assertTrue(captions.startCaptions("es-ES"))
    assertEquals(listOf("listening:stream:true"), states())
    assertEquals("es-ES", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    recognizer.triggerOnPartialResults(results("hola"))
    recognizer.triggerOnResults(results("hola mundo"))
    val texts = events().filter { it.has("text") }.map { it.getString("type") + ":" + it.getString("text") }
    assertEquals(listOf("partial:hola", "final:hola mundo"), texts)
    // A no-match error restarts on the same rung, seen as a single listening state.
    assertEquals(listOf("listening:stream:true"), fail(SpeechRecognizer.ERROR_NO_MATCH))
    // Two server errors in a row: the first retries on-device, and the second steps down to
    // streaming that is not on-device.
    assertEquals(listOf("listening:stream:true", "listening:stream:false"),
      fail(SpeechRecognizer.ERROR_SERVER, SpeechRecognizer.ERROR_SERVER))
    val failing = recognizer
    // failing keeps the recognizer that saw the error, because its download request is checked
    // after the bridge has moved on.
    val languageMissing = fail(SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED)
    assertEquals("es-ES", failing.latestModelDownloadIntent!!.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    // A missing language requests an es-ES model download and switches to microphone input, back
    // on-device.
    assertEquals(listOf("language-missing:stream", "listening:mic:true"), languageMissing)
    // Not checked here, but the next assertion's first state shows these two errors leave the mic
    // rung off-device.
    fail(SpeechRecognizer.ERROR_CLIENT, SpeechRecognizer.ERROR_CLIENT)
    assertEquals(listOf("listening:mic:false", "unavailable:mic"),
      fail(SpeechRecognizer.ERROR_CLIENT, SpeechRecognizer.ERROR_CLIENT))
  }

  @Test
  fun missingPermissionStopsCaptions() {
    captions.startCaptions(null)
    // A null language falls back to en-US.
    assertEquals("en-US", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    // A permission error ends captions at once instead of stepping down; the first state is the
    // start's own.
    assertEquals(listOf("listening:stream:true", "no-permission:stream"), fail(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS))
  }

  @Test
  fun fedAudioReachesRecognizerPipeAndStopReports() {
    captions.startCaptions("en-US")
    // The bridge hands the recognizer the read end of a pipe as its audio source, and fed audio is
    // written into it.
    val source = recognizer.lastRecognizerIntent
      .getParcelableExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, ParcelFileDescriptor::class.java)
    val pcm = byteArrayOf(1, 2, 3, 4, 5, 6)
    captions.feedAudio(Base64.encodeToString(pcm, Base64.NO_WRAP))
    // The bridge writes on its own thread; Robolectric's pipe reads as empty until then.
    val input = ParcelFileDescriptor.AutoCloseInputStream(source)
    var read = byteArrayOf()
    val deadline = System.currentTimeMillis() + 5000
    while (read.size < pcm.size && System.currentTimeMillis() < deadline) {
      // Asks only for the bytes still missing, so partial reads add up to exactly the six fed
      // bytes.
      read += input.readNBytes(pcm.size - read.size)
      Thread.sleep(5)
    }
    assertArrayEquals(pcm, read)
    // Drains earlier events, so states() below sees only the stop.
    events()
    captions.stopCaptions()
    assertEquals(listOf("stopped:stream"), states())
    assertTrue(recognizer.isDestroyed)
    // The app's copy of the read end is closed with the session.
    assertThrows(IllegalStateException::class.java) { source.fd }
  }

  /**
   * Clears old events, runs one bridge call, and requires that call to emit exactly one event, its
   * reply.
   */
  private fun translation(call: () -> Unit): JSONObject {
    events()
    call()
    return events().single()
  }

  @Test
  fun translationDownloadTranslateAndDeleteModels() {
    fun status(src: String, tgt: String) = translation { captions.translateStatus(src, tgt) }.getString("status")
    // xx-XX has no model language; es-ES needs a download because only English is present at
    // first.
    assertEquals("unsupported", status("xx-XX", "en-US"))
    assertEquals("needs-download", status("es-ES", "en-US"))
    // Translating before the download fails instead of returning text.
    assertEquals(false, translation { captions.translate("1", "es", "en", "hola") }.getBoolean("ok"))
    assertEquals(true, translation { captions.translateDownload("es-ES", "en-US", true) }.getBoolean("ok"))
    assertEquals("ready", status("es-ES", "en-US"))
    val done = translation { captions.translate("2", "es-ES", "en-US", "hola") }
    assertEquals("2", done.getString("id"))
    // The reply keeps the request id, and the pair is reduced from es-ES/en-US to es/en.
    assertEquals("[es>en] hola", done.getString("text"))
    val long = translation { captions.translate("3", "es", "en", "a".repeat(1500)) }.getString("text")
    // Text over 1000 characters is cut before translation, so 1500 'a's come back as 1000.
    assertEquals("[es>en] " + "a".repeat(1000), long)
    // Blank text, here a single space, is refused.
    assertEquals(false, translation { captions.translate("4", "es", "en", " ") }.getBoolean("ok"))
    assertEquals("tr-deleted", translation { captions.deleteTranslationModels() }.getString("type"))
    val kept = RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel::class.java)
    // Lets the model list's task deliver its result before it is read.
    ShadowLooper.idleMainLooper()
    // After deletion only en is still listed, so English is kept while the downloaded es model is
    // removed.
    assertEquals(setOf("en"), kept.result.map { it.language }.toSet())
    assertEquals("needs-download", status("es-ES", "en-US"))
  }

  @Test
  fun destroyReleasesRecognizer() {
    captions.startCaptions("en-US")
    // Tearing the activity down must also destroy the recognizer the bridge holds.
    controller.pause().stop().destroy()
    assertTrue(recognizer.isDestroyed)
  }
}
