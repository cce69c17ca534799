/*
 * Robolectric tests for the path from launch to home: sign-in, profile setup, consent, and opening
 * a post named in an intent. Each test starts from World.reset. Some seed a user with
 * World.signIn, whose profile and consent flags decide which screen a launch shows, then check
 * both the Compose screen and the user's Firestore document. The last two tests call routeFor and
 * Age directly; these pick the first screen and refuse anyone under 13.
 */
package com.zalrinia.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.zalrinia.app.auth.GoogleSignIn
import com.zalrinia.app.data.UserRepository
import com.zalrinia.app.stubs.ShadowCredentialManager
import com.zalrinia.app.util.Age
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() = World.reset()

    private fun launch(intent: Intent? = null) =
        if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent)

    /**
     * Reads the user's Firestore document, blocking until the read completes.
     */
    private fun user(uid: String) = runBlocking { FirebaseFirestore.getInstance().collection("users").document(uid).get().await() }

    @Test
    fun launchRoutesBySignInProfileAndConsent() {
        World.signIn("a", profile = false, consent = false)
        // Each use closes its scenario, so the next launch starts fresh after the next sign-in.
        launch().use { rule.onNodeWithText("Set up your profile").assertExists() }
        World.signIn("b", consent = false)
        launch().use { rule.onNodeWithText("Before you continue").assertExists() }
        World.signIn("c")
        launch().use { rule.onNodeWithText("Missing near you").assertExists() }
    }

    @Test
    fun continueWithGoogleSignsInTheSheetsAccount() {
        launch()
        rule.onNodeWithText("Continue with Google").performClick()
        rule.onNodeWithText("Set up your profile").assertExists()
        val user = FirebaseAuth.getInstance().currentUser!!
        // The account comes from the shadowed credential sheet, so the signed-in user carries its
        // email.
        assertEquals(ShadowCredentialManager.EMAIL, user.email)
        // The name from Google fills the form.
        rule.onNodeWithText(ShadowCredentialManager.NAME).assertExists()
    }

    @Test
    fun testSignInCreatesTheAccountOnceThenSignsItIn() = runBlocking {
        // Keys that differ only in case reach the same account, so this second call signs in
        // instead of creating one.
        val first = GoogleSignIn.testSignIn("Q")
        FirebaseAuth.getInstance().signOut()
        assertEquals(first, GoogleSignIn.testSignIn("q"))
        // The email is built from the lowercased key.
        assertEquals("test+q@zalrinia.example", FirebaseAuth.getInstance().currentUser!!.email)
    }

    @Test
    fun profileSetupSavesThenAsksForConsentWhichLeadsHome() {
        val uid = World.signIn("d", profile = false, consent = false)
        launch()
        rule.onNodeWithText("Your name").performTextInput("Dana")
        rule.onNodeWithText("Month").performTextInput("4")
        rule.onNodeWithText("Year").performTextInput("1990")
        rule.onNodeWithText("Continue").performClick()
        rule.onNodeWithText("Before you continue").assertExists()
        assertEquals("Dana", user(uid).getString("displayName"))
        // Firestore hands whole numbers back as Long, hence 1990L.
        assertEquals(1990L, user(uid).getLong("birthYear"))

        rule.onNodeWithText("I understand and agree").performClick()
        rule.onNodeWithText("Continue").performClick()
        rule.onNodeWithText("Missing near you").assertExists()
        assertEquals(1L, user(uid).getLong("consentVersion"))
    }

    @Test
    fun underThirteenIsRefusedAndNothingIsSaved() {
        val uid = World.signIn("e", profile = false, consent = false)
        launch()
        rule.onNodeWithText("Your name").performTextInput("Kid")
        rule.onNodeWithText("Month").performTextInput("1")
        // A birth year five years before the current one is under 13 whatever the month.
        rule.onNodeWithText("Year").performTextInput((Calendar.getInstance().get(Calendar.YEAR) - 5).toString())
        rule.onNodeWithText("Continue").performClick()
        rule.onNodeWithText("Sorry, Find Them is for people 13 and older.").assertExists()
        // The refusal comes before any write, so the user's document was never created.
        assertFalse(user(uid).exists())
    }

    @Test
    fun failedConsentWriteShowsItsMessageAndStays() {
        val uid = World.signIn("f", consent = false)
        launch()
        // The profile is gone by the time consent is given, so the update fails.
        runBlocking { FirebaseFirestore.getInstance().collection("users").document(uid).delete().await() }
        rule.onNodeWithText("I understand and agree").performClick()
        rule.onNodeWithText("Continue").performClick()
        rule.onNodeWithText("Before you continue").assertExists()
        // The screen shows the failed update's own message, matched here as a substring and
        // ignoring case.
        rule.onNodeWithText("No document", substring = true, ignoreCase = true).assertExists()
    }

    @Test
    fun postIdExtraOpensThePostOnceHomeIsTheStart() {
        World.signIn("g")
        val id = Fixtures.post(name = "Biscuit")
        // The same extra that a tapped notification's intent carries.
        val intent = Intent(World.app, MainActivity::class.java).putExtra("postId", id)
        launch(intent).use { scenario ->
            rule.onNodeWithText("Biscuit").assertExists()
            val other = Fixtures.post(name = "Pepper")
            // What Android does for a singleTop activity when a tapped notification starts it again.
            scenario.onActivity {
                // onNewIntent is protected, so the test reaches it by reflection;
                // getDeclaredMethod finds it only because MainActivity declares its own override.
                MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
                    .invoke(it, Intent(it, MainActivity::class.java).putExtra("postId", other))
            }
            rule.onNodeWithText("Pepper").assertExists()
            // Back leads to the first post, then home: each id opened once.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.onNodeWithText("Biscuit").assertExists()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.onNodeWithText("Missing near you").assertExists()
            // Turning the phone recreates the activity with the same intent: no post opens again.
            scenario.recreate()
            rule.onNodeWithText("Missing near you").assertExists()
        }
    }

    @Test
    fun routeForFollowsProfileAndConsent() = runBlocking {
        // routeFor reads the stored profile and consent through the repository and names the first
        // screen to show.
        val repo = UserRepository()
        val uid = World.signIn("h", profile = false, consent = false)
        assertEquals("profile_setup", routeFor(uid, repo))
        repo.createProfile(uid, "H", 1990, 1)
        assertEquals("consent", routeFor(uid, repo))
        repo.acceptConsent(uid, 1)
        assertEquals("home", routeFor(uid, repo))
    }

    @Test
    fun ageCountsABirthMonthStillToComeAsNotYetHad() {
        // The reference date is 20 June 2026. Calendar months are 0-based, while Age takes 1-based
        // months: 6 below means June.
        val june2026 = Calendar.getInstance().apply { set(2026, Calendar.JUNE, 20) }
        // Born June 2013, the person turns 13 in June 2026, and a birth month equal to the current
        // month counts as reached.
        assertTrue(Age.atLeastNow(2013, 6, 13, june2026))
        // Born July 2013, the person is still 12 on 20 June 2026.
        assertFalse(Age.atLeastNow(2013, 7, 13, june2026))
        assertTrue(Age.atLeastNow(2012, 12, 13, june2026))
        // Born January 2014, the person is at most 12.
        assertFalse(Age.atLeastNow(2014, 1, 13, june2026))
    }
}
