package com.zenvetec.meetii

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.webkit.ValueCallback
import android.webkit.WebView
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/**
 * Capacitor reports a page load only at progress 100; Robolectric's WebView stays at 0. Keeps
 * every script the WebView was asked to evaluate.
 */
@Implements(WebView::class)
class LoadedWebViewShadow : ShadowWebView() {
  val evaluated = mutableListOf<String>()

  @Implementation
  protected fun getProgress(): Int = 100

  @Implementation
  override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
    evaluated += script
    super.evaluateJavascript(script, callback)
  }
}

val appContext: Context get() = RuntimeEnvironment.getApplication()

/**
 * What the host gives a real app: an installed WebView, a locked keyguard, and the manifest's
 * content providers (ML Kit's init provider) created at start, which Robolectric does only on use.
 * Each test stands for a new process, so ML Kit's process-wide context of the last one is dropped.
 */
fun prepareHost() {
  MlKitContext::class.java.declaredFields.single { it.type == MlKitContext::class.java }
    .apply { isAccessible = true }.set(null, null)
  appContext.contentResolver.acquireContentProviderClient("com.zenvetec.meetii.mlkitinitprovider")!!.close()
  ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
    packageName = "com.android.webview"
    versionName = "120.0.0.0"
  })
  shadowOf(appContext.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
}

fun launchMain(intent: Intent = Intent(appContext, MainActivity::class.java)): ActivityController<MainActivity> {
  prepareHost()
  return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

val MainActivity.webView: WebView get() = bridge.webView

/** Plays the WebView finishing its page load. */
fun MainActivity.finishPageLoad() {
  shadowOf(webView).webViewClient.onPageFinished(webView, webView.url)
  ShadowLooper.idleMainLooper()
}

fun MainActivity.lastJs(): String? = shadowOf(webView).lastEvaluatedJavascript
