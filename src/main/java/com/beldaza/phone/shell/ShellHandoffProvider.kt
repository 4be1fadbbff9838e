/*
 * The app's end of the helper handoff (authority <pkg>.shell.handoff): call("attach") from the
 * shell UID hands the helper's BeldazaShellService binder to BuiltinShellController and answers
 * accepted with this process's token binder; every other caller is refused.
 */
package com.beldaza.phone.shell

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Process
import com.beldaza.phone.setup.BuiltinShellController

class ShellHandoffProvider : ContentProvider() {
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != BeldazaHelperMain.METHOD_ATTACH) return super.call(method, arg, extras)
        val binder = extras?.getBinder(BeldazaHelperMain.KEY_BINDER)
        if (Binder.getCallingUid() != Process.SHELL_UID || binder == null) {
            return Bundle().apply {
                putBoolean(BeldazaHelperMain.KEY_ACCEPTED, false)
                putString(BeldazaHelperMain.KEY_REASON, "caller is not the shell helper")
            }
        }
        BuiltinShellController.get(context!!).onHelperAttached(binder, extras.getInt(BeldazaHelperMain.KEY_PID))
        return Bundle().apply {
            putBoolean(BeldazaHelperMain.KEY_ACCEPTED, true)
            // The helper watches this binder's death to learn that the app process ended.
            putBinder(BeldazaHelperMain.KEY_TOKEN, TOKEN)
        }
    }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    private companion object {
        val TOKEN = Binder()
    }
}
