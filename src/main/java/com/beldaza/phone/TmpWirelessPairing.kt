package com.beldaza.phone
import android.content.Context
suspend fun submitWirelessPairingCode(context: Context, code: String): String? = null
