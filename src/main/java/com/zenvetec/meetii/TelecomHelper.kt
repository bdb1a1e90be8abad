/*
 * Registers one self-managed Telecom phone account and reports incoming calls on it. The account
 * and each reported call use the same handle, built from MeetiiConnectionService's component and a
 * fixed id. That shared handle is how Telecom routes addNewIncomingCall back to that service.
 * Telecom accepts a report only on a registered account, so registerPhoneAccount has to run before
 * reportIncomingCall.
 */
package com.zenvetec.meetii

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

// Meetii's self-managed Telecom phone account, and incoming calls reported on it.
object TelecomHelper {
  private const val ACCOUNT_ID = "meetii"

  private fun accountHandle(context: Context) =
    PhoneAccountHandle(ComponentName(context, MeetiiConnectionService::class.java), ACCOUNT_ID)

  private fun telecom(context: Context) =
    context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager

  fun registerPhoneAccount(context: Context) {
    // The self-managed capability means the app shows its own call UI rather than the system's.
    val account = PhoneAccount.builder(accountHandle(context), context.getString(R.string.app_name))
      .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
      .build()
    telecom(context).registerPhoneAccount(account)
  }

  // Telecom hands these extras to MeetiiConnectionService.onCreateIncomingConnection.
  fun reportIncomingCall(context: Context, roomCode: String?, fromNick: String?, mode: String?) {
    // Null arguments are stored as null entries; MeetiiConnectionService then reads null, and for
    // mode it falls back to video.
    val extras = Bundle().apply {
      putString(MainActivity.EXTRA_ROOM_CODE, roomCode)
      putString(IncomingCallActivity.EXTRA_FROM_NICK, fromNick)
      putString(MainActivity.EXTRA_MODE, mode)
    }
    telecom(context).addNewIncomingCall(accountHandle(context), extras)
  }
}
