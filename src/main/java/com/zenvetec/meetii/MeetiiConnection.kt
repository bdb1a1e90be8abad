/*
 * Wraps one incoming Meetii call as a self-managed Telecom connection, so the system routes
 * answer, reject and disconnect to it. Answering launches MainActivity with the room code and
 * mode. Rejecting, disconnecting or a caller cancellation stops RingtoneService, sets a matching
 * DisconnectCause and destroys the connection.
 */
package com.zenvetec.meetii

import android.content.Context
import android.content.Intent
import android.telecom.Connection
import android.telecom.DisconnectCause

// Self-managed Telecom connection for a single incoming Meetii call.
internal class MeetiiConnection(
  private val context: Context,
  private val roomCode: String?,
  private val mode: String
) : Connection() {

  init {
    connectionProperties = Connection.PROPERTY_SELF_MANAGED
    setAudioModeIsVoip(true)
  }

  override fun onAnswer() {
    setActive()
    RingtoneService.stop(context)
    // MainActivity's handleIntent() picks up the roomCode/mode extras and joins the call.
    if (roomCode != null) {
      context.startActivity(Intent(context, MainActivity::class.java).apply {
        putExtra(MainActivity.EXTRA_ROOM_CODE, roomCode)
        putExtra(MainActivity.EXTRA_MODE, mode)
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
      })
    }
  }

  override fun onReject() {
    RingtoneService.stop(context)
    CallDeclineNotifier.notifyDeclined(roomCode)
    setDisconnected(DisconnectCause(DisconnectCause.REJECTED))
    // Removes this call's entry from MeetiiConnectionService, as onDisconnect also does.
    MeetiiConnectionService.forgetConnection(roomCode)
    destroy()
  }

  override fun onDisconnect() {
    RingtoneService.stop(context)
    setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
    MeetiiConnectionService.forgetConnection(roomCode)
    destroy()
  }

  // Ends the connection when the caller hangs up before this device answered.
  fun cancelledByCaller() {
    RingtoneService.stop(context)
    setDisconnected(DisconnectCause(DisconnectCause.CANCELED))
    destroy()
  }

  override fun onShowIncomingCallUi() {
    // Telecom calls this for a self-managed call so the app shows its own ringing screen; the
    // caller name falls back to "" when it is unset.
    context.startActivity(Intent(context, IncomingCallActivity::class.java).apply {
      putExtra(IncomingCallActivity.EXTRA_FROM_NICK, callerDisplayName ?: "")
      putExtra(MainActivity.EXTRA_ROOM_CODE, roomCode)
      putExtra(MainActivity.EXTRA_MODE, mode)
      flags = Intent.FLAG_ACTIVITY_NEW_TASK
    })
  }
}
