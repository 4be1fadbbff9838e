/*
 * Helpers that map a bot status string to a Chinese label and read the device clock, both for
 * display and for a late-night check.
 */
package com.beldaza.phone

import java.util.Calendar

private fun statusLabelZh(status: String, vdActive: Boolean): String {
    // An active virtual display outranks any status.
    if (vdActive) return "虚拟屏操作中"
    // Matching ignores case, and any unlisted or empty status gets the idle label.
    return when (status.lowercase()) {
        "thinking", "starting", "running" -> "思考中"
        "streaming" -> "输出中"
        "waiting_input", "waiting_approval" -> "等你确认"
        "success", "completed", "delighted" -> "已完成"
        "failed", "error" -> "遇到问题"
        "queued", "waiting" -> "排队中"
        "ringing" -> "通话中"
        "executing", "tool", "working" -> "干活中"
        else -> "待命"
    }
}

private fun formatNowClock(): String =
    java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(java.util.Date())

// Late night runs from 23:00 until 06:00.
private fun isLateNightHour(): Boolean {
    val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    // The night wraps past midnight, so either bound is enough: hours 23 and 2 pass, and 6 fails.
    return hour >= 23 || hour < 6
}
