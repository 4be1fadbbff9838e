/*
 * Works out the device's vendor family and, where one can be found, its vendor system skin with a
 * version string and major number, using build fields and system properties. `current` gathers the
 * `Build` values and a reflective property reader, passes them to `resolve`, and keeps the result
 * in a volatile field. `resolve` sets the family through `family`, then reads that family's skin
 * properties in a fixed priority. It falls back to a prefix match on the display string, and then
 * to a profile that holds only the family.
 */
package com.beldaza.phone.setup

import android.os.Build

data class DeviceProfile(
    val family: VendorFamily,
    val skin: SystemSkin? = null,
    val skinVersion: String? = null,
    val skinMajor: Int? = null,
) {
    /**
     * Joins the skin label and the version with a space; a missing version drops the suffix, and a
     * missing skin falls back to the family's enum name.
     */
    val displayLabel: String
        get() = skin?.let { "${it.label}${skinVersion?.let { version -> " $version" }.orEmpty()}" }
            ?: family.name

    companion object {
        /**
         * Volatile makes the written profile visible to other threads; concurrent first calls may
         * each resolve, and the last write wins.
         */
        @Volatile
        private var cached: DeviceProfile? = null

        fun current(): DeviceProfile {
            return cached ?: resolve(
                manufacturer = Build.MANUFACTURER,
                brand = Build.BRAND,
                product = Build.PRODUCT,
                display = Build.DISPLAY.orEmpty(),
                incremental = Build.VERSION.INCREMENTAL.orEmpty(),
                property = ::readSystemProperty,
            ).also { cached = it }
        }

        fun family(
            manufacturer: String?,
            brand: String?,
            product: String? = null,
        ): VendorFamily {
            // Emulator product names give Google whatever the manufacturer says.
            if (product?.trim().orEmpty().let {
                    it.startsWith("sdk_gphone") || it.startsWith("sdk_phone")
                }
            ) {
                return VendorFamily.Google
            }

            // Manufacturer is checked before brand, and blank values are skipped; keys are
            // lowercased, so a family matches only if its `names` hold the lowercase form.
            for (value in listOf(manufacturer, brand)) {
                val key = value?.trim()?.lowercase().orEmpty()
                if (key.isEmpty()) continue
                // The first enum entry in declaration order wins when several claim the same key.
                VendorFamily.entries.firstOrNull { key in it.names }?.let { return it }
            }
            return VendorFamily.Generic
        }

        fun resolve(
            manufacturer: String?,
            brand: String?,
            product: String?,
            display: String,
            incremental: String,
            property: (String) -> String?,
        ): DeviceProfile {
            val family = family(manufacturer, brand, product)

            // Blank property values count as absent, so each fallback chain moves on to its next
            // source.
            fun value(name: String): String? = property(name)?.trim()?.takeIf { it.isNotEmpty() }
            fun profile(
                skin: SystemSkin,
                version: String,
                major: Int?,
            ): DeviceProfile = DeviceProfile(family, skin, version, major)

            return when (family) {
                VendorFamily.Xiaomi -> {
                    // HyperOS is checked before MIUI, so a device reporting both is profiled as
                    // HyperOS.
                    val hyperOs = value(HYPER_OS) ?: display.namedVersion("HyperOS")
                    if (hyperOs != null) {
                        profile(SystemSkin.HyperOS, hyperOs, hyperOs.major("HyperOS"))
                    } else {
                        val version = value(MIUI) ?: display.namedVersion("MIUI")
                        if (version != null) {
                            profile(
                                SystemSkin.MIUI,
                                version,
                                version.major("MIUI") ?: incremental.major("MIUI"),
                            )
                        } else {
                            DeviceProfile(family)
                        }
                    }
                }

                VendorFamily.Oplus -> {
                    val realmeUi = value(REALME_UI) ?: display.namedVersion("RealmeUI")
                    // OxygenOS is read only when no RealmeUI value was found, so RealmeUI takes
                    // precedence.
                    val oxygenOs = if (realmeUi == null) {
                        value(OXYGEN_OS) ?: display.namedVersion("OxygenOS")
                    } else {
                        null
                    }
                    when {
                        realmeUi != null -> profile(SystemSkin.RealmeUI, realmeUi, realmeUi.major("RealmeUI"))
                        oxygenOs != null -> profile(SystemSkin.OxygenOS, oxygenOs, oxygenOs.major("OxygenOS"))
                        else -> {
                            // The ColorOS keys are tried in list order, and the first non-blank
                            // one wins.
                            val version = colorOsProperties.firstNotNullOfOrNull(::value)
                                ?: display.namedVersion("ColorOS")
                            if (version != null) {
                                profile(SystemSkin.ColorOS, version, version.major("ColorOS"))
                            } else {
                                DeviceProfile(family)
                            }
                        }
                    }
                }

                VendorFamily.Honor -> {
                    val version = magicOsProperties.firstNotNullOfOrNull(::value)
                        ?: display.namedVersion("MagicOS")
                    if (version != null) {
                        profile(SystemSkin.MagicOS, version, version.major("MagicOS"))
                    } else {
                        DeviceProfile(family)
                    }
                }

                VendorFamily.Vivo -> {
                    // The property value counts only if it begins with "OriginOS"; otherwise the
                    // display string is tried.
                    val version = value(ORIGIN_OS)?.namedVersion("OriginOS")
                        ?: display.namedVersion("OriginOS")
                    if (version != null) {
                        // A version matching `originOcean` has no leading digits to parse, so its
                        // major is set to 2 directly.
                        val major = if (originOcean.containsMatchIn(version)) {
                            2
                        } else {
                            version.major("OriginOS")
                        }
                        profile(SystemSkin.OriginOS, version, major)
                    } else {
                        DeviceProfile(family)
                    }
                }

                VendorFamily.Samsung -> {
                    // Encoded as major * 10000 + minor * 100
                    val raw = value(ONE_UI)?.toIntOrNull()
                    if (raw != null) {
                        // E.g. raw 50100 gives 50100 / 10000 = 5 and 50100 / 100 % 10 = 1, so the
                        // version is "5.1" and the major is 5.
                        profile(SystemSkin.OneUI, "${raw / 10000}.${raw / 100 % 10}", raw / 10000)
                    } else {
                        DeviceProfile(family)
                    }
                }

                VendorFamily.Huawei -> {
                    // HarmonyOS wins over EMUI; EMUI strings are stripped of "EmotionUI", so
                    // "EmotionUI_10.1.0" becomes "10.1.0", which gives 10.
                    val harmony = value(HARMONY_OS)
                    if (harmony != null) {
                        profile(SystemSkin.HarmonyOS, harmony, harmony.major("HarmonyOS"))
                    } else {
                        value(EMUI)?.let { version ->
                            profile(SystemSkin.EMUI, version, version.major("EmotionUI"))
                        } ?: DeviceProfile(family)
                    }
                }

                // No skin lookup is done for these families.
                VendorFamily.Google, VendorFamily.Generic -> DeviceProfile(family)
            }
        }

        /**
         * Calls `SystemProperties.get(name, "")` by reflection; any thrown exception, a non-String
         * result or a blank value yields null.
         */
        internal fun readSystemProperty(name: String): String? =
            runCatching {
                Class.forName("android.os.SystemProperties")
                    .getMethod("get", String::class.java, String::class.java)
                    .invoke(null, name, "") as? String
            }
                .getOrNull()
                ?.trim()
                ?.takeIf { it.isNotEmpty() }

        /**
         * Returns the whole trimmed string, prefix included, and only when it starts with the
         * prefix, ignoring case.
         */
        private fun String.namedVersion(prefix: String): String? =
            trim().takeIf { it.startsWith(prefix, ignoreCase = true) }

        private fun String?.major(romName: String): Int? {
            val trimmed = this?.trim() ?: return null
            // Strips the skin name plus any spaces, underscores or hyphens after it, e.g. "HyperOS
            // 1.0.3" becomes "1.0.3", which gives 1.
            val versionPart = if (trimmed.startsWith(romName, ignoreCase = true)) {
                trimmed.drop(romName.length).trimStart(' ', '_', '-')
            } else {
                trimmed
            }
            return versionPrefix.find(versionPart)?.groupValues?.get(1)?.toIntOrNull()
        }

        private const val HYPER_OS = "ro.mi.os.version.name"
        private const val MIUI = "ro.miui.ui.version.name"
        private const val REALME_UI = "ro.build.version.realmeui"
        private const val OXYGEN_OS = "ro.oxygen.version"
        private const val HARMONY_OS = "hw_sc.build.platform.version"
        private const val EMUI = "ro.build.version.emui"
        private const val ONE_UI = "ro.build.version.oneui"
        private const val ORIGIN_OS = "ro.vivo.os.build.display.id"

        /**
         * Order sets priority in `firstNotNullOfOrNull`.
         */
        private val colorOsProperties = listOf(
            "ro.build.version.oplusrom.display",
            "ro.product.version",
            "ro.build.version.oplusrom",
            "ro.build.version.opporom",
        )
        private val magicOsProperties = listOf(
            "ro.honor.version.magic",
            "ro.build.version.magic",
            "ro.build.magic.version",
            "ro.build.version.magicos",
        )
        /**
         * The one or two digits must be followed by the end, a dot, whitespace, "_" or "-"; "V140"
         * therefore gives null rather than 14.
         */
        private val versionPrefix = Regex("""^(?:V|OS)?\s*([0-9]{1,2})(?:$|[.\s_-])""", RegexOption.IGNORE_CASE)
        private val originOcean = Regex("""^OriginOS[\s_-]+Ocean(?:$|[.\s_-])""", RegexOption.IGNORE_CASE)
    }
}
