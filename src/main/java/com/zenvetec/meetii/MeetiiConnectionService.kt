/*
 * Turns Telecom's incoming-call requests into ringing MeetiiConnection objects.
 * TelecomHelper.reportIncomingCall packs the room code, nick and mode into extras. Telecom passes
 * those extras to onCreateIncomingConnection, which builds the connection, starts RingtoneService
 * and stores the connection in a process-wide map keyed by room code. Both companion functions
 * remove that entry, and cancelledByCaller also hands the removed connection the caller's hang-up.
 */
package com.zenvetec.meetii

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import java.util.concurrent.ConcurrentHashMap

// Creates the MeetiiConnection for each incoming call Telecom accepts, and keeps it by room code
// until the call ends.
class MeetiiConnectionService : ConnectionService() {
  companion object {
    /**
     * Lives in the companion, so every service instance and every companion caller shares this one
     * map; it is concurrent because the companion can be called from threads other than Telecom's.
     */
    private val connections = ConcurrentHashMap<String, MeetiiConnection>()

    fun forgetConnection(roomCode: String?) {
      if (roomCode != null) connections.remove(roomCode)
    }

    // The caller hung up before this device answered.
    fun cancelledByCaller(roomCode: String?) {
      // remove returns null for an unknown or already-forgotten room, so a cancel that arrives
      // after a reject or hang-up reaches nothing.
      if (roomCode != null) connections.remove(roomCode)?.cancelledByCaller()
    }
  }

  override fun onCreateIncomingConnection(
    connectionManagerPhoneAccount: PhoneAccountHandle?,
    request: ConnectionRequest
  ): Connection {
    val extras = request.extras
    val roomCode = extras?.getString(MainActivity.EXTRA_ROOM_CODE)
    // Mode falls back to "video" when the extras or the key are missing, and a null room code is
    // still passed into the connection.
    val connection = MeetiiConnection(
      applicationContext,
      roomCode,
      extras?.getString(MainActivity.EXTRA_MODE) ?: "video"
    )
    connection.setCallerDisplayName(
      extras?.getString(IncomingCallActivity.EXTRA_FROM_NICK),
      TelecomManager.PRESENTATION_ALLOWED
    )
    connection.setRinging()
    // A call without a room code is never stored, so cancelledByCaller can't reach it; a repeated
    // room code overwrites the earlier connection.
    if (roomCode != null) connections[roomCode] = connection
    RingtoneService.start(this)
    return connection
  }
}
