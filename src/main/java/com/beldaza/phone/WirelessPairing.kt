/*
 * The wizard's pairing-code dialog: pairs through BuiltinShellController; null when the code was
 * accepted, else the message to show.
 */
package com.beldaza.phone

import android.content.Context
import com.beldaza.phone.setup.BuiltinShellController

suspend fun submitWirelessPairingCode(context: Context, code: String): String? =
    BuiltinShellController.get(context).pairWithCode(code)
