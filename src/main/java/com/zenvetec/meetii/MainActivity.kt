/*
 * Hosts the Capacitor web app and turns launch intents into a query handed to the page. onCreate
 * sets up a notification channel, registers the Telecom phone account and exposes three JavaScript
 * interfaces. It also wraps the WebView client to retry failed main-frame loads, and installs a
 * chrome client for camera/mic permissions and image picking. Intents from onCreate and
 * onNewIntent go through handleIntent, which validates the room extras or the link query. A query
 * that arrives before the page has loaded is parked in pendingQuery and applied from onPageLoaded;
 * pageLoaded, mainFrameLoadFailed and retryCount are shared by the load listener and the retry
 * logic.
 */
package com.zenvetec.meetii

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.getcapacitor.BridgeActivity
import com.getcapacitor.WebViewListener

import org.json.JSONObject

class MainActivity : BridgeActivity() {
  companion object {
    const val EXTRA_ROOM_CODE = "roomCode"
    const val EXTRA_MODE = "mode"
    /**
     * Room codes and modes must be 1 to 64 letters, digits, underscores or hyphens: "abc-123"
     * passes, while "abc 123" fails on the space.
     */
    private val SAFE_ID = Regex("^[A-Za-z0-9_-]{1,64}$")
    /**
     * Link queries must be 1 to 512 characters from this set, so "join=abc&mode=audio" passes
     * while one containing "/" or ":" is dropped.
     */
    private val SAFE_QUERY = Regex("^[A-Za-z0-9%&=._~+-]{1,512}$")
    // Main-frame load failures are retried up to 3 times with a linearly
    // growing delay (1.2s, 2.4s, 3.6s).
    private const val MAX_LOAD_RETRIES = 3
    private const val RETRY_DELAY_BASE_MS = 1200L
    private const val MEDIA_PERMISSION_REQUEST_CODE = 5001
    private const val FILE_CHOOSER_REQUEST_CODE = 5002
  }

  /**
   * Holds the latest query that arrived before the page loaded; a newer intent overwrites it, so
   * only one parked query is ever applied.
   */
  private var pendingQuery: String? = null
  private var pageLoaded = false
  private var mainFrameLoadFailed = false
  /**
   * Reset to 0 when a page loads without a main-frame failure, so a later failure gets a fresh
   * set of retries.
   */
  private var retryCount = 0
  /**
   * Bound to the main looper so retried loads run on the WebView's thread.
   */
  val retryHandler: Handler = Handler(Looper.getMainLooper())

  private var captions: CaptionsBridge? = null

  override fun onDestroy() {
    captions?.release()
    captions = null
    super.onDestroy()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      val nm = getSystemService(android.content.Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
      val chan = android.app.NotificationChannel(
        "meetii_notes",
        getString(R.string.notes_channel_name),
        android.app.NotificationManager.IMPORTANCE_HIGH
      )
      chan.description = getString(R.string.notes_channel_description)
      nm.createNotificationChannel(chan)
    }
    // Registers Meetii's phone account with Telecom so incoming calls can use
    // the system call UI.
    TelecomHelper.registerPhoneAccount(this)
    val webView = bridge.webView
    webView.settings.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
    webView.addJavascriptInterface(MeetiiNativeBridge(this), "MeetiiNative")
    webView.addJavascriptInterface(NearbyBridge(this), "MeetiiNearby")
    captions = CaptionsBridge(this)
    // The value is non-null here because it was assigned on the line above; the same instance is
    // kept so onDestroy can release it.
    webView.addJavascriptInterface(captions!!, "MeetiiCaptions")

    bridge.addWebViewListener(object : WebViewListener() {
      override fun onPageLoaded(webView: WebView) {
        // The error page of a failed main-frame load is not the app's page: the retries go on and
        // a parked query waits for the page that loads.
        if (mainFrameLoadFailed) return
        // pageLoaded is set before the parked query is applied, so intents arriving from now on
        // are applied at once instead of being parked.
        pageLoaded = true
        retryCount = 0
        pendingQuery?.let { applyQuery(it) }
        pendingQuery = null
      }
    })

    // Retry main-frame load failures so intent launches still reach the app
    // when the WebView races network startup. Everything else is delegated
    // to the original client.
    val originalClient = bridge.webView.webViewClient
    // originalClient was captured before this replacement, so each override forwards to
    // Capacitor's client first and only then adds its own behaviour.
    bridge.webView.webViewClient = object : WebViewClient() {
      override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        originalClient.onReceivedError(view, request, error)
        if (request.isForMainFrame) {
          mainFrameLoadFailed = true
          // Once retryCount reaches 3, no further retry is posted and mainFrameLoadFailed stays
          // true, so onPageLoaded keeps returning early.
          if (retryCount < MAX_LOAD_RETRIES) {
            retryCount++
            val delay = RETRY_DELAY_BASE_MS * retryCount
            Log.d("MeetiiDebug", "main frame load failed (${error.description}), retry $retryCount/$MAX_LOAD_RETRIES in ${delay}ms")
            retryHandler.postDelayed({
              // Cleared just before reloading so the next onPageLoaded counts, unless this retry
              // also fails and onReceivedError sets it again.
              mainFrameLoadFailed = false
              view.loadUrl(request.url.toString())
            }, delay)
          }
        }
      }

      override fun onPageFinished(view: WebView, url: String?) {
        originalClient.onPageFinished(view, url)
      }

      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        originalClient.shouldOverrideUrlLoading(view, request)

      // Capacitor's client serves the bundled pages from here.
      override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        originalClient.shouldInterceptRequest(view, request)

      override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        originalClient.onPageStarted(view, url, favicon)
      }

      override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        originalClient.onReceivedHttpError(view, request, errorResponse)
      }

      override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean =
        originalClient.onRenderProcessGone(view, detail)
    }

    // Grants the page's camera/mic requests once the app holds both
    // permissions (asking for them first if needed), and serves file inputs
    // with an image picker.
    bridge.webView.webChromeClient = object : android.webkit.WebChromeClient() {
      override fun onPermissionRequest(request: PermissionRequest) {
        val cameraGranted = ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        val audioGranted = ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // Grants every resource the page asked for, but only once both permissions are held, even
        // if the page wanted just one of them.
        if (cameraGranted && audioGranted) {
          request.grant(request.resources)
        } else {
          // Parked until onRequestPermissionsResult answers it with grant or deny.
          pendingPermissionRequest = request
          ActivityCompat.requestPermissions(
            this@MainActivity,
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            MEDIA_PERMISSION_REQUEST_CODE
          )
        }
      }

      override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
      ): Boolean {
        // An earlier chooser that never got a result is answered with null first, so the WebView
        // is not left waiting on it when the new callback takes its place.
        pendingFileChooserCallback?.onReceiveValue(null)
        pendingFileChooserCallback = filePathCallback
        val intent = fileChooserParams.createIntent()
        // Overrides whatever accept type the page's file input asked for, so only images are
        // offered.
        intent.type = "image/*"
        return try {
          startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE)
          true
        } catch (_: ActivityNotFoundException) {
          pendingFileChooserCallback = null
          false
        }
      }
    }

    Log.d("MeetiiDebug", "onCreate intent extras=${intent?.extras} action=${intent?.action} data=${intent?.data}")
    handleIntent(intent)
  }

  private var pendingPermissionRequest: PermissionRequest? = null
  private var pendingFileChooserCallback: ValueCallback<Array<Uri>>? = null

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
      val callback = pendingFileChooserCallback
      pendingFileChooserCallback = null
      // Only the single URI in data.data is returned; a cancel or a result without data gives
      // null, which the WebView takes as no file chosen.
      val uri = if (resultCode == RESULT_OK) data?.data else null
      callback?.onReceiveValue(if (uri != null) arrayOf(uri) else null)
      return
    }
    super.onActivityResult(requestCode, resultCode, data)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode == MEDIA_PERMISSION_REQUEST_CODE) {
      val pending = pendingPermissionRequest ?: return
      pendingPermissionRequest = null
      // An empty result array, as when the dialog is interrupted, counts as refused, and the
      // page's request is denied.
      val allGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
      if (allGranted) {
        pending.grant(pending.resources)
      } else {
        pending.deny()
      }
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    Log.d("MeetiiDebug", "onNewIntent extras=${intent.extras} action=${intent.action} data=${intent.data}")
    handleIntent(intent)
  }

  private fun handleIntent(intent: Intent?) {
    // A call hand-off stops the ringtone and clears the incoming-call
    // notification (id 1001).
    if (intent?.getStringExtra(EXTRA_ROOM_CODE) != null) {
      RingtoneService.stop(this)
      (getSystemService(NOTIFICATION_SERVICE) as android.app.NotificationManager)
        .cancel(1001)
    }

    val query: String? = when {
      intent?.getStringExtra(EXTRA_ROOM_CODE) != null -> {
        val roomCode = intent.getStringExtra(EXTRA_ROOM_CODE) ?: ""
        val mode = intent.getStringExtra(EXTRA_MODE) ?: "video"
        // For roomCode "abc" with no mode extra this yields "join=abc&mode=video"; if either value
        // fails SAFE_ID no query is made, though the ringtone was already stopped above.
        if (SAFE_ID.matches(roomCode) && SAFE_ID.matches(mode)) {
          "join=$roomCode&mode=$mode"
        } else {
          null
        }
      }
      intent?.action == Intent.ACTION_VIEW -> {
        val data = intent.data
        // encodedQuery keeps percent escapes as they are, which is why SAFE_QUERY allows "%".
        val raw = data?.encodedQuery
        if (raw != null && SAFE_QUERY.matches(raw)) raw else null
      }
      else -> null
    }
    Log.d("MeetiiDebug", "handleIntent resolved query=$query")
    // With no valid query, any already parked query is left untouched.
    query ?: return
    if (pageLoaded) {
      applyQuery(query)
    } else {
      pendingQuery = query
    }
  }

  /**
   * Only assigns window.meetiiPendingQuery; no page function is called from here, and the callback
   * just logs the result.
   */
  private fun applyQuery(query: String) {
    Log.d("MeetiiDebug", "applyQuery firing for query=$query, webView url=${bridge.webView.url}")
    // JSONObject.quote turns the query into a properly escaped JS string literal.
    bridge.webView.evaluateJavascript(
      "window.meetiiPendingQuery = ${JSONObject.quote(query)};"
    ) { result -> Log.d("MeetiiDebug", "evaluateJavascript callback result=$result") }
  }
}
