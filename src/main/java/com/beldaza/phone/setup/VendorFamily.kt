/*
 * The vendor families DeviceProfile tells apart, each with the lowercase manufacturer and brand
 * names that claim it, and the vendor system skins with their display labels.
 */
package com.beldaza.phone.setup

enum class VendorFamily(val names: Set<String>) {
    Xiaomi(setOf("xiaomi", "redmi", "poco")),
    Oplus(setOf("oppo", "oneplus", "realme")),
    Honor(setOf("honor")),
    Vivo(setOf("vivo", "iqoo")),
    Samsung(setOf("samsung")),
    Huawei(setOf("huawei")),
    Google(setOf("google")),
    Generic(emptySet()),
}

enum class SystemSkin(val label: String) {
    HyperOS("HyperOS"),
    MIUI("MIUI"),
    ColorOS("ColorOS"),
    RealmeUI("realme UI"),
    OxygenOS("OxygenOS"),
    MagicOS("MagicOS"),
    OriginOS("OriginOS"),
    OneUI("One UI"),
    HarmonyOS("HarmonyOS"),
    EMUI("EMUI"),
}
