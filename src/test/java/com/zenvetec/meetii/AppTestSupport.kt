package com.zenvetec.meetii

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/** Capacitor reports a page load only at progress 100; Robolectric's WebView stays at 0. */
@Implements(WebView::class)
class LoadedWebViewShadow : ShadowWebView() {
  @Implementation
  protected fun getProgress(): Int = 100
}

val appContext: Context get() = RuntimeEnvironment.getApplication()

/** What the host gives a real app: an installed WebView and a locked keyguard. */
fun prepareHost() {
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
