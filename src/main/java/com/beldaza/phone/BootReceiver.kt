/*
 * On boot or after an app update, restarts the terminal service if the device is paired, then
 * restores the builtin shell on a background coroutine.
 */
package com.beldaza.phone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.beldaza.phone.setup.BuiltinShellController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                val app = context.applicationContext
                val prefs = TerminalPrefs(app)
                // Only the service start depends on pairing; the shell restore runs either way.
                if (prefs.isPaired) {
                    PhoneTerminalService.start(app)
                }
                // goAsync keeps the broadcast alive past onReceive until finish is called, so the
                // IO coroutine can complete.
                val pending = goAsync()
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    try {
                        BuiltinShellController.get(app).restoreAfterBoot()
                    } finally {
                        // finish runs in finally so it still happens if the restore throws.
                        pending.finish()
                    }
                }
            }
        }
    }
}
