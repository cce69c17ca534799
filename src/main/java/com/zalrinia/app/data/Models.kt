/*
 * Holds the moderation and post-lifetime constants; 14 days equals 1,209,600,000 ms.
 */
package com.zalrinia.app.data

/** Moderation thresholds. */
const val REPORTS_TO_FLAG = 3
const val POST_ACTIVE_DAYS = 14L
const val POST_ACTIVE_MS = POST_ACTIVE_DAYS * 86_400_000L
