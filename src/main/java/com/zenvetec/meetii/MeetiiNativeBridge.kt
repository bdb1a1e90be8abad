package com.zenvetec.meetii

import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface

// The page's way in for calls (window.MeetiiNative).
class MeetiiNativeBridge(private val context: Context) {

  @JavascriptInterface
  fun incomingCall(roomCode: String?, fromNick: String?, mode: String?) {
    TelecomHelper.reportIncomingCall(context, roomCode, fromNick, mode)
  }

  // The caller hung up: ends that room's connection and closes its call screen.
  @JavascriptInterface
  fun callCancelled(roomCode: String?) {
    MeetiiConnectionService.cancelledByCaller(roomCode)
    context.sendBroadcast(
      Intent(IncomingCallActivity.ACTION_CALL_CANCELLED)
        .setPackage(context.packageName)
        .putExtra(MainActivity.EXTRA_ROOM_CODE, roomCode)
    )
  }
}
