/*
 * Keeps pairing credentials, the server choice, call settings and launcher settings in one private
 * SharedPreferences file, and switches a launcher activity alias on or off through PackageManager.
 * Each property reads and writes its own key, and every write uses apply(). Getters turn blank or
 * out-of-range stored values into null or a fallback. Pairing counts as present only when both the
 * token and the terminal id are set, and clearPairing removes both of them together with the
 * account label.
 */
package com.beldaza.phone

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import com.beldaza.phone.face.FaceSurfaceTheme
import com.beldaza.phone.face.LauncherGridMode

/**
 * Persistent pairing + alias state (`beldaza_phone_terminal`).
 */
class TerminalPrefs(private val context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("beldaza_phone_terminal", Context.MODE_PRIVATE)

    /**
     * Passes the constant through normalizeServerUrl and falls back to the raw constant if that
     * gives an empty string.
     */
    val defaultServerUrl: String
        get() = normalizeServerUrl(DEFAULT_CLOUD_SERVER_URL).ifEmpty { DEFAULT_CLOUD_SERVER_URL }

    var serverUrl: String
        get() = prefs.getString("server_url", null)?.trim().orEmpty().ifEmpty { defaultServerUrl }
        set(value) {
            val normalized = normalizeServerUrl(value)
            // Storing nothing for the default lets the getter keep following defaultServerUrl. For
            // example, "app.pet-relay.example/" normalizes to the default, so the saved key is
            // removed.
            if (normalized.isEmpty() || normalized == defaultServerUrl) {
                prefs.edit().remove("server_url").apply()
            } else {
                prefs.edit().putString("server_url", normalized).apply()
            }
        }

    /**
     * The getter maps a blank stored token to null, and setting null also reads back as null.
     */
    var deviceToken: String?
        get() = prefs.getString("device_token", null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString("device_token", value).apply()

    var terminalId: String?
        get() = prefs.getString("terminal_id", null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString("terminal_id", value).apply()

    /**
     * When nothing non-blank is saved, this falls back to the model name from
     * DeviceStatusCollector. The setter trims the value before storing it.
     */
    var terminalName: String
        get() =
            prefs.getString("terminal_name", null)?.takeIf { it.isNotBlank() }
                ?: DeviceStatusCollector.friendlyModelName()
        set(value) = prefs.edit().putString("terminal_name", value.trim()).apply()

    var accountLabel: String?
        get() = prefs.getString("account_label", null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString("account_label", value).apply()

    var autoAnswerUnknown: Boolean
        get() = prefs.getBoolean("auto_answer_unknown", false)
        set(value) = prefs.edit().putBoolean("auto_answer_unknown", value).apply()

    var autoAnswerPrompt: String?
        get() = prefs.getString("auto_answer_prompt", null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString("auto_answer_prompt", value).apply()

    var defaultSimSlot: Int?
        get() {
            // An unset key reads as 0. Only slots 1 and 2 are valid, so any other stored value
            // reads as null, and the setter removes the key for null or for values such as 3.
            val v = prefs.getInt("default_sim_slot", 0)
            return if (v == 1 || v == 2) v else null
        }
        set(value) {
            if (value == 1 || value == 2) {
                prefs.edit().putInt("default_sim_slot", value).apply()
            } else {
                prefs.edit().remove("default_sim_slot").apply()
            }
        }

    var faceTheme: FaceSurfaceTheme
        get() = FaceSurfaceTheme.fromId(prefs.getString("face_theme", null))
        set(value) = prefs.edit().putString("face_theme", value.id).apply()

    var gridMode: LauncherGridMode
        get() = LauncherGridMode.fromId(prefs.getString("launcher_grid_mode", null))
        set(value) = prefs.edit().putString("launcher_grid_mode", value.id).apply()

    /** Focused bot id; a blank value clears it. */
    var focusedBotId: String?
        get() = prefs.getString("focused_bot_id", null)?.takeIf { it.isNotBlank() }
        set(value) {
            if (value.isNullOrBlank()) prefs.edit().remove("focused_bot_id").apply()
            else prefs.edit().putString("focused_bot_id", value).apply()
        }

    /** Pinned bot ids; at most 9 distinct ids are stored. */
    var pinnedBotIds: List<String>
        get() {
            // The ids are stored as one comma-joined string. The getter trims entries and drops
            // empty ones again, but the limit of 9 and the removal of duplicates happen only in
            // the setter.
            val raw = prefs.getString("pinned_bot_ids", null) ?: return emptyList()
            return raw
                .split(",")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
        }
        set(value) {
            // For example, [" a", "b", "a", ""] is stored as "a,b". An id that contains a comma
            // reads back as separate entries.
            val cleaned = value.map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(9)
            prefs.edit().putString("pinned_bot_ids", cleaned.joinToString(",")).apply()
        }

    var onboardingDismissed: Boolean
        get() = prefs.getBoolean("onboarding_dismissed", false)
        set(value) = prefs.edit().putBoolean("onboarding_dismissed", value).apply()

    /**
     * True only when both the device token and the terminal id are non-blank.
     */
    val isPaired: Boolean
        get() = !deviceToken.isNullOrBlank() && !terminalId.isNullOrBlank()

    /**
     * The server URL, terminal name and other settings are left as they are.
     */
    fun clearPairing() {
        prefs.edit()
            .remove("device_token")
            .remove("terminal_id")
            .remove("account_label")
            .apply()
    }

    fun isLauncherAliasEnabled(): Boolean {
        // The alias component is named packageName plus ".LauncherAlias". This returns true only
        // for an explicit ENABLED state, so the default state counts as not enabled.
        val component = ComponentName(context, "${context.packageName}.LauncherAlias")
        return context.packageManager.getComponentEnabledSetting(component) ==
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    }

    fun setLauncherAliasEnabled(enabled: Boolean) {
        val component = ComponentName(context, "${context.packageName}.LauncherAlias")
        val state =
            if (enabled) {
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            } else {
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            }
        // DONT_KILL_APP keeps the app's process running while the component state changes.
        context.packageManager.setComponentEnabledSetting(
            component,
            state,
            PackageManager.DONT_KILL_APP,
        )
    }

    companion object {
        /** Server used when no server URL has been saved. */
        const val DEFAULT_CLOUD_SERVER_URL = "https://app.pet-relay.example"

        fun normalizeServerUrl(raw: String): String {
            val trimmed = raw.trim().trimEnd('/')
            if (trimmed.isEmpty()) return ""
            if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed
            return "https://$trimmed"
        }
    }
}
