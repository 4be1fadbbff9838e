/*
 * Blocks and restores audio playback for packages through appops shell commands sent to the
 * injected runCmd, treating a first result value of zero as success. A package is recorded as
 * muted only after its ignore command succeeds. The lock guards only the muted set, never the
 * shell calls.
 */
package com.beldaza.phone.shell

/**
 * Mute/unmute launched app audio on the virtual display via appops PLAY_AUDIO.
 * Packages visible on the main display, this app and a fixed set of system
 * packages are never muted.
 */
class VirtualDisplayAudioMuter(
    private val ownPackageName: String,
    private val runCmd: (String) -> Pair<Int, String>,
) {
    private val lock = Any()
    private val mutedPackages = linkedSetOf<String>()

    fun mutedSnapshot(): Set<String> = synchronized(lock) { mutedPackages.toSet() }

    fun muteForVirtualDisplay(packageName: String?, visibleOnMainDisplay: Set<String>): Boolean {
        val pkg = packageName?.trim().orEmpty()
        if (pkg.isEmpty() || pkg == ownPackageName || pkg in NEVER_MUTE_PACKAGES) return false
        if (pkg in visibleOnMainDisplay) return false
        // An already-muted package reports success without running the command again.
        if (synchronized(lock) { mutedPackages.contains(pkg) }) return true
        val result = runCmd("appops set ${shellQuote(pkg)} PLAY_AUDIO ignore")
        if (result.first == 0) {
            synchronized(lock) { mutedPackages.add(pkg) }
            return true
        }
        return false
    }

    fun restorePackage(packageName: String?) {
        val pkg = packageName?.trim().orEmpty()
        if (pkg.isEmpty()) return
        // Only packages this instance recorded are restored, and each is dropped from the set
        // whatever the allow command returns.
        val wasMuted = synchronized(lock) { mutedPackages.remove(pkg) }
        if (wasMuted) runCmd("appops set ${shellQuote(pkg)} PLAY_AUDIO allow")
    }

    fun restoreAll() {
        // The set is copied and cleared under the lock, and the commands then run outside it.
        val copy = synchronized(lock) {
            val out = mutedPackages.toList()
            mutedPackages.clear()
            out
        }
        copy.forEach { pkg ->
            runCmd("appops set ${shellQuote(pkg)} PLAY_AUDIO allow")
        }
    }

    private fun shellQuote(value: String): String {
        // Wraps the value in single quotes and turns each ' into '\'' so the shell reads it
        // literally.
        return "'" + value.replace("'", "'\\''") + "'"
    }

    companion object {
        private val NEVER_MUTE_PACKAGES = setOf(
            "android",
            "com.android.systemui",
            "com.android.settings",
            "com.android.permissioncontroller",
            "com.google.android.permissioncontroller",
            "com.android.incallui",
            "com.android.dialer",
        )
    }
}
