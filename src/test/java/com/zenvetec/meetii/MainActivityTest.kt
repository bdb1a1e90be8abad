package com.zenvetec.meetii

import android.app.NotificationManager
import android.content.Context
import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadedWebViewShadow::class])
class MainActivityTest {

  @Test
  fun startLoadsBridgeRegistersInterfacesChannelAndPhoneAccount() {
    val activity = launchMain().get()
    val web = shadowOf(activity.webView)
    for (name in listOf("MeetiiNative", "MeetiiNearby", "MeetiiCaptions")) {
      assertNotNull(name, web.getJavascriptInterface(name))
    }
    assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.startsWith("https://localhost"))
    val channel = appContext.getSystemService(NotificationManager::class.java)
      .getNotificationChannel("meetii_notes")
    assertEquals(activity.getString(R.string.notes_channel_name), channel.name)
    assertEquals(activity.getString(R.string.notes_channel_description), channel.description)
    val telecom = appContext.getSystemService(TelecomManager::class.java)
    val account = telecom.getPhoneAccount(telecom.selfManagedPhoneAccounts.single())
    assertEquals("Meetii", account.label)
    assertTrue(account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED))
  }
}
