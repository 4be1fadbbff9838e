/*
 * What the guided setup does in Settings for one kind of device: the page it starts from, the row
 * labels it taps, whether it taps a version entry or flips a switch, the rows that lead to the
 * version details, the preference keys that mark the build entry, how many taps turn developer
 * options on, and how wireless debugging is laid out.
 */
package com.beldaza.phone.setup

enum class DeveloperOptionsAction { TapVersion, EnableSwitch }

enum class WirelessSetupLayout { Standard, DeveloperOptionsSwitch }

data class DeveloperOptionsProfile(
    val start: DeveloperOptionsStart,
    val tapLabels: Set<String>,
    val action: DeveloperOptionsAction,
    val versionInfoLabels: Set<String> = emptySet(),
    val buildMarkerKeys: Set<String> = emptySet(),
    val developerTapCount: Int = 7,
    val wirelessLayout: WirelessSetupLayout = WirelessSetupLayout.Standard,
)
