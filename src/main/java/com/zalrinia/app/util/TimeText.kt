package com.zalrinia.app.util

import java.text.DateFormat
import java.util.Date

/** Times as people read them: "25 min ago", and the full date and time. */
object TimeText {
    fun ago(d: Date?): String {
        if (d == null) return "at an unknown time"
        val minutes = (System.currentTimeMillis() - d.time) / 60_000L
        return when {
            minutes < 1 -> "just now"
            minutes < 60 -> "$minutes min ago"
            minutes < 24 * 60 -> "${minutes / 60} h ago"
            minutes < 2 * 24 * 60 -> "yesterday"
            else -> "${minutes / (24 * 60)} days ago"
        }
    }

    fun full(d: Date?): String =
        if (d == null) "unknown" else DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(d)
}
