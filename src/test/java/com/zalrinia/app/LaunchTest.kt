/*
 * One Robolectric test: with no one signed in after World.reset, launching MainActivity must show
 * the Google sign-in button.
 */
package com.zalrinia.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun signedOutLaunchShowsSignIn() {
        World.reset()
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Continue with Google").assertExists()
    }
}
