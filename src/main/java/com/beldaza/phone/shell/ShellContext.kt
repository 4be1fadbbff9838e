/*
 * The Context a bare app_process helper works with: the system context of a fresh ActivityThread,
 * re-based on the shell package so services see "com.android.shell" as the caller.
 */
package com.beldaza.phone.shell

import android.content.Context

object ShellContext {
    fun create(): Context {
        val activityThread = Class.forName("android.app.ActivityThread")
        val thread = activityThread.getMethod("systemMain").invoke(null)
        val system = activityThread.getMethod("getSystemContext").invoke(thread) as Context
        return runCatching { system.createPackageContext("com.android.shell", 0) }.getOrDefault(system)
    }
}
