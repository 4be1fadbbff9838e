package com.beldaza.phone

/** 解析出的可启动应用。 */
data class LauncherAppEntry(
    val packageName: String,
    val label: String,
    val category: BotAppCategory,
    val isAiRecommended: Boolean
)
