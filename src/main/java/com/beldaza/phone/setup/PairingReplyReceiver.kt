/*
 * The pairing notification's direct reply: reads the typed code, pairs through
 * BuiltinShellController and replaces the prompt with the outcome.
 */
package com.beldaza.phone.setup

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Handles the pairing notification's direct reply by keeping only the digits of the typed code and
 * pairing through BuiltinShellController off the main thread. It then swaps the notification for a
 * success or failure status.
 */
class PairingReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != PairingNotificationHelper.ACTION_SUBMIT_CODE) return
        // Non-digits are dropped, so "12 34-56" becomes "123456"; with no reply text it returns
        // without pairing.
        val code = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(PairingNotificationHelper.KEY_PAIRING_CODE)
            ?.filter { it.isDigit() }?.toString() ?: return
        val app = context.applicationContext
        // Keeps the broadcast alive past onReceive; the finally block always releases it, even if
        // pairing throws.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val failure = BuiltinShellController.get(app).pairWithCode(code)
                // Null means paired, while connecting and starting the helper go on in the
                // background.
                if (failure == null) {
                    PairingNotificationHelper.showStatus(app, "配对成功", "正在连接无线调试并启动外壳助手")
                } else {
                    PairingNotificationHelper.showStatus(app, "配对未完成", failure)
                }
            } finally {
                pending.finish()
            }
        }
    }
}
