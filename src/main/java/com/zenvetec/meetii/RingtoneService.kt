/*
 * Plays the default ringtone as a started service. start and stop are plain
 * startService/stopService calls. onStartCommand creates and loops the Ringtone once, and
 * onDestroy, reached after stop, silences it and drops it.
 */
package com.zenvetec.meetii

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.IBinder

// Plays the device's default ringtone, looping, from start until stop.
class RingtoneService : Service() {
  companion object {
    fun start(context: Context) {
      context.startService(Intent(context, RingtoneService::class.java))
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, RingtoneService::class.java))
    }
  }

  private var ringtone: Ringtone? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Repeated starts while it is already ringing leave the current ringtone alone, so a second
    // call doesn't layer a second playback.
    if (ringtone == null) {
      // getRingtone can return null, in which case nothing plays and the field stays null, so the
      // next start tries again.
      ringtone = RingtoneManager.getRingtone(
        this,
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
      )?.apply {
        isLooping = true
        play()
      }
    }
    // If the process is killed, the service is not recreated, so ringing does not resume by
    // itself.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    ringtone?.stop()
    ringtone = null
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null
}
