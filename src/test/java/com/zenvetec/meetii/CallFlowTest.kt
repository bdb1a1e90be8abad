/*
 * Drives whole incoming-call flows under Robolectric. The page's MeetiiNative bridge reports a
 * call, the shadow TelecomManager admits it and returns the Connection, and each test pushes that
 * connection through answer, reject, decline, timeout, caller cancel or hang-up. A local
 * SignalingServer receives decline notices, and the tests read its declined list. Started and
 * stopped services are read as queues from the shadow application, so every check consumes
 * entries, and setUp drains them first.
 */
package com.zenvetec.meetii

import android.app.Activity
import android.content.Intent
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import signaling.SignalingServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadedWebViewShadow::class])
class CallFlowTest {
  private lateinit var signaling: SignalingServer
  private lateinit var mainController: ActivityController<MainActivity>
  private val main get() = mainController.get()
  private val app get() = shadowOf(RuntimeEnvironment.getApplication())

  @Before
  fun setUp() {
    // Port 0 lets the system pick a free port; the server's URL is set as a property before launch
    // and cleared in tearDown, so each test talks only to its own server.
    signaling = SignalingServer(0, false)
    System.setProperty("meetii.signaling.base", signaling.baseUrl())
    mainController = launchMain()
    // Drains whatever launching queued, so later service checks see only what the test itself
    // triggered.
    clearStartedServices()
  }

  @After
  fun tearDown() {
    System.clearProperty("meetii.signaling.base")
    signaling.stop()
  }

  private fun clearStartedServices() {
    // Each call pops one entry, so looping until null empties the queue.
    while (app.nextStartedService != null) Unit
    while (app.nextStoppedService != null) Unit
  }

  /** The page's MeetiiNative interface, as MainActivity registered it. */
  private val native get() = shadowOf(main.webView).getJavascriptInterface("MeetiiNative") as MeetiiNativeBridge

  /**
   * Pops only the next stopped service, so call it once per expected stop, after any earlier stops
   * have been consumed.
   */
  private fun ringtoneStopped() = app.nextStoppedService?.component?.className == RingtoneService::class.java.name

  /** The page reports a call through MeetiiNative; Telecom lets it in (job 7). */
  private fun incomingCall(room: String, nick: String = "Ana", mode: String = "audio"): Connection {
    native.incomingCall(room, nick, mode)
    val telecom = shadowOf(main.getSystemService(TelecomManager::class.java))
    // allowIncomingCall makes Telecom create the connection through MeetiiConnectionService with
    // the extras of the last reported call.
    return telecom.allowIncomingCall(telecom.lastIncomingCall)!!
  }

  /** Telecom asks for the call UI; the call screen that opens. */
  private fun callScreen(connection: Connection): Activity {
    // Opens the screen by starting an activity; that intent is then built into a real
    // IncomingCallActivity with setup, so its views exist.
    connection.onShowIncomingCallUi()
    val intent = app.nextStartedActivity
    assertEquals(IncomingCallActivity::class.java.name, intent.component!!.className)
    return Robolectric.buildActivity(IncomingCallActivity::class.java, intent).setup().get()
  }

  /**
   * Depth-first list of a view and all of its descendants, used to find text and buttons on a
   * screen.
   */
  private fun View.all(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

  private fun Activity.button(text: String) =
    window.decorView.all().filterIsInstance<Button>().single { it.text == text }

  private fun awaitDeclined(vararg rooms: String) {
    val deadline = System.currentTimeMillis() + 5000
    // Polls for up to five seconds until as many declines as expected have arrived; comparing
    // sorted lists ignores arrival order but still catches extra or duplicate rooms.
    while (signaling.declined.size < rooms.size && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertEquals(rooms.sorted(), signaling.declined.sorted())
  }

  @Test
  fun incomingCallRingsAndOpensCallScreenWithNick() {
    val connection = incomingCall("room1", nick = "Ana")
    assertEquals(Connection.STATE_RINGING, connection.state)
    assertEquals("Ana", connection.callerDisplayName)
    // After setUp's drain, the first service started must be the ringtone.
    assertEquals(RingtoneService::class.java.name, app.nextStartedService.component!!.className)
    val screen = callScreen(connection)
    assertTrue(screen.window.decorView.all().any { it is TextView && it.text == "Ana" })
  }

  @Test
  fun acceptButtonHandsRoomToMainActivity() {
    val screen = callScreen(incomingCall("room1", mode = "audio"))
    // Drops the ringtone start, so ringtoneStopped below reads the stop caused by the Accept
    // button.
    clearStartedServices()
    screen.button("Accept").performClick()
    assertTrue(ringtoneStopped())
    assertTrue(screen.isFinishing)
    val join = app.nextStartedActivity
    assertEquals(MainActivity::class.java.name, join.component!!.className)
    mainController.newIntent(join)
    main.finishPageLoad()
    // The join reaches the page only after it finishes loading, as a pending query carrying room
    // and mode.
    assertEquals("window.meetiiPendingQuery = \"join=room1&mode=audio\";", main.lastJs())
  }

  @Test
  fun telecomAnswerActivatesAndJoins() {
    val connection = incomingCall("room1", mode = "video")
    // Telecom's own answer path, without the screen's button, must activate the call, stop the
    // ringtone and start MainActivity with room and mode extras.
    connection.onAnswer()
    assertEquals(Connection.STATE_ACTIVE, connection.state)
    assertTrue(ringtoneStopped())
    val join = app.nextStartedActivity
    assertEquals("room1", join.getStringExtra(MainActivity.EXTRA_ROOM_CODE))
    assertEquals("video", join.getStringExtra(MainActivity.EXTRA_MODE))
  }

  @Test
  fun declineButtonAndTimeoutNotifyServer() {
    val first = callScreen(incomingCall("room1"))
    first.button("Decline").performClick()
    assertTrue(first.isFinishing)
    assertTrue(ringtoneStopped())
    val second = callScreen(incomingCall("room2"))
    // The unanswered screen is still open after 29 s and closed by 30 s; that timeout counts as a
    // decline too, so both rooms reach the server.
    ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS)
    assertFalse(second.isFinishing)
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    assertTrue(second.isFinishing)
    awaitDeclined("room1", "room2")
  }

  @Test
  fun telecomRejectNotifiesServerAndForgetsConnection() {
    // A room code with an underscore and a hyphen is still valid for the decline notice.
    val connection = incomingCall("room_1-A")
    connection.onReject()
    assertTrue(ringtoneStopped())
    assertEquals(DisconnectCause.REJECTED, connection.disconnectCause.code)
    // Forgotten: a later cancel for the room no longer reaches it.
    MeetiiConnectionService.cancelledByCaller("room_1-A")
    assertEquals(DisconnectCause.REJECTED, connection.disconnectCause.code)
    awaitDeclined("room_1-A")
  }

  @Test
  fun badOrMissingRoomCodeSendsNothing() {
    // A code with a space, a code with a quote, and null each send nothing; awaitDeclined's exact
    // list proves that only "ok" arrived.
    CallDeclineNotifier.notifyDeclined("room 1")
    CallDeclineNotifier.notifyDeclined("a\"b")
    CallDeclineNotifier.notifyDeclined(null)
    CallDeclineNotifier.notifyDeclined("ok")
    awaitDeclined("ok")
  }

  @Test
  fun callerCancelClosesOnlyThatRoomsScreen() {
    val connection = incomingCall("room1")
    val screen = callScreen(connection)
    val other = callScreen(incomingCall("room2"))
    // The broadcast carries the room code, so room2's screen must ignore it, while room1's
    // connection becomes CANCELED and its screen finishes.
    native.callCancelled("room1")
    // Delivers the broadcast to its receivers before the checks run.
    ShadowLooper.idleMainLooper()
    assertEquals(DisconnectCause.CANCELED, connection.disconnectCause.code)
    assertTrue(screen.isFinishing)
    assertFalse(other.isFinishing)
    val broadcast = app.broadcastIntents.last()
    assertEquals(IncomingCallActivity.ACTION_CALL_CANCELLED, broadcast.action)
    assertEquals(main.packageName, broadcast.`package`)
  }

  @Test
  fun hangUpStopsRingtoneAndForgetsConnection() {
    val connection = incomingCall("room1")
    connection.onDisconnect()
    assertTrue(ringtoneStopped())
    // Because onDisconnect forgot the room, this later cancel changes nothing and the cause stays
    // LOCAL.
    MeetiiConnectionService.cancelledByCaller("room1")
    assertEquals(DisconnectCause.LOCAL, connection.disconnectCause.code)
  }
}
