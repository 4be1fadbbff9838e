/*
 * Calls PhoneTerminalEngine.get once at process start, before any component starts.
 */
package com.beldaza.phone

import android.app.Application

class BeldazaPhoneApp : Application() {
    override fun onCreate() {
        super.onCreate()
        PhoneTerminalEngine.get(this)
    }
}
