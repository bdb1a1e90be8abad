/*
 * Checks how MainActivity hosts the web app under Robolectric: start-up wiring, and how room
 * hand-offs and deep links reach the page as window.meetiiPendingQuery. It also covers retries of
 * failed main-frame loads, camera and microphone permission for the page, and the file picker.
 * Most checks read the shadow WebView's last loaded URL or last evaluated script. Time-based
 * behaviour is stepped with the main looper.
 */
package com.zenvetec.meetii

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadedWebViewShadow::class])
class MainActivityTest {

  /**
   * Only the URL and the main-frame flag vary; the other members are fixed, so the WebViewClient
   * callbacks can be called directly.
   */
  private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }

  @Test
  fun startLoadsBridgeRegistersInterfacesChannelAndPhoneAccount() {
    val activity = launchMain().get()
    val web = shadowOf(activity.webView)
    for (name in listOf("MeetiiNative", "MeetiiNearby", "MeetiiCaptions")) {
      assertNotNull(name, web.getJavascriptInterface(name))
    }
    assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.startsWith("https://localhost"))
    val page = web.webViewClient.shouldInterceptRequest(activity.webView, request("https://localhost/"))
    assertTrue(String(page!!.data.readBytes()).contains("<html", ignoreCase = true))
    val channel = appContext.getSystemService(NotificationManager::class.java)
      .getNotificationChannel("meetii_notes")
    assertEquals(activity.getString(R.string.notes_channel_name), channel.name)
    assertEquals(activity.getString(R.string.notes_channel_description), channel.description)
    val telecom = appContext.getSystemService(TelecomManager::class.java)
    // single() also fails if more than one self-managed account was registered.
    val account = telecom.getPhoneAccount(telecom.selfManagedPhoneAccounts.single())
    assertEquals("Meetii", account.label)
    assertTrue(account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED))
  }

  /**
   * The exact script the activity evaluates to hand a query to the page; for example,
   * query("join=room2&mode=audio").
   */
  private fun query(q: String) = "window.meetiiPendingQuery = \"$q\";"

  @Test
  fun joinHandOffStopsRingtoneClearsNoticeAndWaitsForPage() {
    val notices = appContext.getSystemService(NotificationManager::class.java)
    // Posted before launch, so the test can see the hand-off clear it.
    notices.notify(1001, Notification.Builder(appContext, "calls").setSmallIcon(android.R.drawable.sym_call_incoming).build())
    val controller = launchMain(Intent(appContext, MainActivity::class.java).putExtra("roomCode", "room_1"))
    val activity = controller.get()
    // A launch that carries a room code stops the ringtone as soon as the activity starts.
    assertEquals(RingtoneService::class.java.name, shadowOf(activity.application).nextStoppedService.component!!.className)
    assertTrue(shadowOf(notices).allNotifications.isEmpty())
    // Nothing is sent before the page loads; the join then goes out with mode defaulting to video.
    assertNull(activity.lastJs())
    activity.finishPageLoad()
    assertEquals(query("join=room_1&mode=video"), activity.lastJs())
    // Once the page is up, a new hand-off is applied at once; a bad id or mode is dropped.
    controller.newIntent(Intent().putExtra("roomCode", "room2").putExtra("mode", "a;b"))
    // The mode "a;b" is rejected, so the last script stays the first join.
    assertEquals(query("join=room_1&mode=video"), activity.lastJs())
    controller.newIntent(Intent().putExtra("roomCode", "room2").putExtra("mode", "audio"))
    assertEquals(query("join=room2&mode=audio"), activity.lastJs())
  }

  @Test
  fun deepLinkQueryPassesOnlyWhenSafe() {
    // Percent-encoding passes through untouched, so ab%20c stays encoded in the query.
    val controller = launchMain(Intent(Intent.ACTION_VIEW, Uri.parse("com.zenvetec.meetii://open?join=ab%20c&mode=video")))
    val activity = controller.get()
    activity.finishPageLoad()
    assertEquals(query("join=ab%20c&mode=video"), activity.lastJs())
    // Queries with quotes, angle brackets or a raw space are rejected, and nothing new is
    // evaluated.
    for (bad in listOf("a=\"x\"", "a=<b>", "a=b c")) {
      controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("com.zenvetec.meetii://open?$bad")))
      assertEquals(query("join=ab%20c&mode=video"), activity.lastJs())
    }
  }

  /**
   * Each main-frame error reloads the failed URL after 1200 ms times the attempt number, at most
   * three times before a successful load; sub-frame errors are ignored.
   */
  @Test
  fun mainFrameErrorsRetryThreeTimesWithGrowingDelay() {
    val activity = launchMain(Intent(appContext, MainActivity::class.java).putExtra("roomCode", "room_1")).get()
    val web = activity.webView
    val client = shadowOf(web).webViewClient
    val error = object : WebResourceError() {
      override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
      override fun getDescription() = "host lookup"
    }
    fun fail(url: String, mainFrame: Boolean = true) = client.onReceivedError(web, request(url, mainFrame), error)
    fun loadedAfter(ms: Long): String? {
      ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
      return shadowOf(web).lastLoadedUrl
    }
    // The error page of a failed load finishes loading too; a parked hand-off waits for the app's page.
    fail("https://localhost/start")
    activity.finishPageLoad()
    assertNull(activity.lastJs())
    // The first retry comes 1200 ms after the error.
    assertEquals("https://localhost/start", loadedAfter(1200))
    activity.finishPageLoad()
    assertEquals(query("join=room_1&mode=video"), activity.lastJs())
    // That load gives a fresh set of retries; error pages give none.
    for ((i, delay) in listOf(1200L, 2400L, 3600L).withIndex()) {
      fail("https://localhost/$i")
      activity.finishPageLoad()
      // One millisecond short of the delay the URL must not have been reloaded yet, and one
      // millisecond later it has; the delays are 1200, 2400 and 3600 ms.
      assertFalse(loadedAfter(delay - 1) == "https://localhost/$i")
      assertEquals("https://localhost/$i", loadedAfter(1))
    }
    // A fourth failure after three retries reloads nothing, and neither does the sub-frame error,
    // so even after 10 s the last loaded URL is still the third retry's.
    fail("https://localhost/3")
    activity.finishPageLoad()
    fail("https://localhost/sub", mainFrame = false)
    assertEquals("https://localhost/2", loadedAfter(10_000))
  }

  private class PageRequest : PermissionRequest() {
    var granted: Array<String>? = null
    var denied = false
    override fun getOrigin(): Uri = Uri.parse("https://localhost")
    /**
     * The page asks for camera and microphone, which map to the two Android permissions in media.
     */
    override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
    override fun grant(resources: Array<String>) { granted = resources }
    override fun deny() { denied = true }
  }

  @Test
  fun cameraAndMicAskedForThenGrantedOrDenied() {
    val activity = launchMain().get()
    val chrome = shadowOf(activity.webView).webChromeClient
    val media = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    val first = PageRequest()
    chrome.onPermissionRequest(first)
    // While the permissions aren't held, the page's request waits and the activity asks Android
    // for both.
    val asked = shadowOf(activity).lastRequestedPermission
    assertArrayEquals(media, asked.requestedPermissions)
    assertNull(first.granted)
    activity.onRequestPermissionsResult(asked.requestCode, media, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
    assertArrayEquals(first.resources, first.granted)
    val second = PageRequest()
    chrome.onPermissionRequest(second)
    // An empty result, as when the dialog is dismissed, denies the waiting page request.
    activity.onRequestPermissionsResult(asked.requestCode, media, intArrayOf())
    assertTrue(second.denied)
    // Once both permissions are held, later page requests are granted at once without asking.
    shadowOf(activity.application).grantPermissions(*media)
    val third = PageRequest()
    chrome.onPermissionRequest(third)
    assertArrayEquals(third.resources, third.granted)
  }

  @Test
  fun fileInputOpensImagePickerAndReturnsChoice() {
    val activity = launchMain().get()
    val chrome = shadowOf(activity.webView).webChromeClient
    val params = object : WebChromeClient.FileChooserParams() {
      override fun getMode() = MODE_OPEN
      // The page accepts any type, yet the picker intent is narrowed to images.
      override fun getAcceptTypes() = arrayOf("*/*")
      override fun isCaptureEnabled() = false
      override fun getTitle() = null
      override fun getFilenameHint() = null
      override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }
    val answers = mutableListOf<List<Uri>?>()
    fun open(): Intent {
      assertTrue(chrome.onShowFileChooser(activity.webView, { answers += it?.toList() }, params))
      return shadowOf(activity).nextStartedActivityForResult.intent
    }
    val unanswered = open()
    assertEquals("image/*", unanswered.type)
    // Opening a second chooser while the first is unanswered answers the first with null.
    val picker = open()
    assertEquals(listOf<List<Uri>?>(null), answers)
    val photo = Uri.parse("content://media/photo/1")
    // A chosen photo comes back as a one-element list, and a cancel comes back as null.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(photo))
    shadowOf(activity).receiveResult(open(), Activity.RESULT_CANCELED, null)
    assertEquals(listOf(null, listOf(photo), null), answers)
  }
}
