/*
 * Shows a ringing screen over the lock screen and ends when the user answers or declines, the
 * caller cancels, or the timer runs out. onCreate reads the caller nick, room code and mode from
 * the launching intent. It then registers a receiver for caller cancellation, builds the views in
 * code and starts a one-shot timer. Each exit path cancels the timer and stops RingtoneService
 * before finish(). onDestroy cancels the timer again and unregisters the receiver.
 */
package com.zenvetec.meetii

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

// Full-screen incoming-call screen shown over the lock screen. If the user
// does not answer within RING_TIMEOUT_MS the call is declined automatically.
class IncomingCallActivity : AppCompatActivity() {
  companion object {
    const val EXTRA_FROM_NICK = "fromNick"
    const val ACTION_CALL_CANCELLED = "com.zenvetec.meetii.CALL_CANCELLED"
    private const val RING_TIMEOUT_MS = 30_000L
    /**
     * Both IDs are generated once, when the companion loads, so the buttons made in buildLayout
     * and the findViewById lookups in onCreate share them.
     */
    private val ACCEPT_ID = View.generateViewId()
    private val DECLINE_ID = View.generateViewId()
  }

  private var countdownTimer: CountDownTimer? = null
  /**
   * Set from the intent in onCreate before the receiver is registered; when it is null, a cancel
   * broadcast without a room code also matches, since null equals null.
   */
  private var callRoomCode: String? = null

  // Dismisses this screen when the caller cancels the call for this same room.
  private val cancelReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (intent.getStringExtra(MainActivity.EXTRA_ROOM_CODE) != callRoomCode) return
      countdownTimer?.cancel()
      RingtoneService.stop(this@IncomingCallActivity)
      finish()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // On API 27 and later the activity attributes replace the window flags, and
    // requestDismissKeyguard is given a null callback, so its outcome is not reported.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
      (getSystemService(KEYGUARD_SERVICE) as KeyguardManager).requestDismissKeyguard(this, null)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
          WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
          WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
      )
    }

    val fromNick = intent.getStringExtra(EXTRA_FROM_NICK) ?: getString(R.string.app_name)
    val roomCode = intent.getStringExtra(MainActivity.EXTRA_ROOM_CODE)
    val mode = intent.getStringExtra(MainActivity.EXTRA_MODE) ?: "video"
    callRoomCode = roomCode

    // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
    ContextCompat.registerReceiver(
      this,
      cancelReceiver,
      IntentFilter(ACTION_CALL_CANCELLED),
      ContextCompat.RECEIVER_NOT_EXPORTED
    )

    setContentView(buildLayout(fromNick))

    // The interval equals the total, so onTick does no work and only onFinish matters: after 30
    // 000 ms with no button press, decline() runs just as if Decline were tapped.
    countdownTimer = object : CountDownTimer(RING_TIMEOUT_MS, RING_TIMEOUT_MS) {
      override fun onTick(millisUntilFinished: Long) {}
      override fun onFinish() {
        decline()
      }
    }.start()

    // These lookups depend on setContentView above having already added the buttons.
    findViewById<Button>(ACCEPT_ID).setOnClickListener { accept(roomCode, mode) }
    findViewById<Button>(DECLINE_ID).setOnClickListener { decline() }
    // Incoming-call notification id
    (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
      .cancel(1001)
  }

  private fun buildLayout(fromNick: String): LinearLayout {
    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setBackgroundColor(Color.parseColor("#0A0714"))
      setPadding(48, 48, 48, 48)
    }
    root.addView(TextView(this).apply {
      text = getString(R.string.incoming_call_title)
      setTextColor(Color.parseColor("#B6B1C7"))
      textSize = 14f
      gravity = Gravity.CENTER
    })
    root.addView(TextView(this).apply {
      text = fromNick
      setTextColor(Color.WHITE)
      textSize = 32f
      gravity = Gravity.CENTER
      setPadding(0, 24, 0, 96)
    })
    val actions = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER
    }
    // Decline is added first, so it sits on the left, with a 64-pixel spacer before Accept.
    actions.addView(Button(this).apply {
      id = DECLINE_ID
      text = getString(R.string.decline_call_action)
      setBackgroundColor(Color.parseColor("#EF4444"))
      setTextColor(Color.WHITE)
    })
    actions.addView(View(this).apply {
      layoutParams = LinearLayout.LayoutParams(64, 1)
    })
    actions.addView(Button(this).apply {
      id = ACCEPT_ID
      text = getString(R.string.accept_call_action)
      setBackgroundColor(Color.parseColor("#5BC0A0"))
      setTextColor(Color.WHITE)
    })
    root.addView(actions)
    return root
  }

  private fun accept(roomCode: String?, mode: String) {
    countdownTimer?.cancel()
    RingtoneService.stop(this)
    // With no room code the screen only closes; the ring stops but no call is joined.
    if (roomCode != null) {
      startActivity(Intent(this, MainActivity::class.java).apply {
        putExtra(MainActivity.EXTRA_ROOM_CODE, roomCode)
        putExtra(MainActivity.EXTRA_MODE, mode)
        // NEW_TASK and CLEAR_TOP bring MainActivity to the front, where handleIntent (from
        // onCreate or onNewIntent) turns these extras into a join query.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
      })
    }
    finish()
  }

  private fun decline() {
    countdownTimer?.cancel()
    RingtoneService.stop(this)
    // Reads the room code from the launching intent, the same value held in callRoomCode; a null
    // room code is passed on as is.
    CallDeclineNotifier.notifyDeclined(intent.getStringExtra(MainActivity.EXTRA_ROOM_CODE))
    finish()
  }

  override fun onDestroy() {
    countdownTimer?.cancel()
    unregisterReceiver(cancelReceiver)
    super.onDestroy()
  }
}
