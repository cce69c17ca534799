/*
 * Writes and reads user profile documents in the Firestore users collection, keyed by uid. A
 * profile must exist before acceptConsent, which updates only the two consent fields; getProfile
 * maps the stored document back to UserProfile.
 */
package com.zalrinia.app.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

/** 用户仓库 */
class UserRepository {

    private val db = FirebaseFirestore.getInstance()

    /** 创建用户档案 */
    suspend fun createProfile(
        uid: String,
        displayName: String,
        birthYear: Int,
        birthMonth: Int
    ) {
        // set replaces any existing document at this uid, so calling it again resets consent and
        // post counters.
        db.collection("users").document(uid).set(
            mapOf(
                "uid" to uid,
                "displayName" to displayName.take(60),
                "birthYear" to birthYear,
                "birthMonth" to birthMonth,
                "consentVersion" to 0,
                "consentAcceptedAt" to null,
                "postCount" to 0,
                "postWindowStart" to null,
                "lastPostId" to null
            )
        ).await()
    }

    /** 接受协议 */
    suspend fun acceptConsent(uid: String, version: Int) {
        // The acceptance time comes from the server clock, not the device.
        db.collection("users").document(uid).update(
            mapOf(
                "consentAcceptedAt" to FieldValue.serverTimestamp(),
                "consentVersion" to version
            )
        ).await()
    }

    /** 获取用户档案 */
    suspend fun getProfile(uid: String): UserProfile? {
        val doc = db.collection("users").document(uid).get().await()
        // Returns null when no document exists for this uid.
        return doc.toObject(UserProfile::class.java)
    }
}
