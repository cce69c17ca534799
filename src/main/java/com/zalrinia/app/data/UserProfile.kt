package com.zalrinia.app.data

import java.util.Date

/** 用户档案数据类 */
data class UserProfile(
    var uid: String = "",
    var displayName: String = "",
    var birthYear: Int = 0,
    var birthMonth: Int = 0,
    var consentVersion: Int = 0,
    var consentAcceptedAt: Date? = null,
    var postCount: Int = 0,
    var postWindowStart: Date? = null,
    var lastPostId: String? = null,
    var blocked: List<Map<String, Any>> = emptyList()
)
