package com.zenvetec.meetii

import android.content.Context

// window.MeetiiNearby: registered on the WebView; it offers the page no calls yet.
class NearbyBridge(@Suppress("unused") private val context: Context)
