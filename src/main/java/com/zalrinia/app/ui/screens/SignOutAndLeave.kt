/*
 * Suspending sign-out sequence that ends the Google session, clears Blocks, then navigates to the
 * sign_in route through goFresh, in that order.
 */
package com.zalrinia.app.ui.screens

import android.content.Context
import androidx.navigation.NavHostController
import com.zalrinia.app.auth.GoogleSignIn
import com.zalrinia.app.data.Blocks
import com.zalrinia.app.goFresh

suspend fun signOutAndLeave(context: Context, navController: NavHostController) {
    GoogleSignIn.signOut(context)
    Blocks.clear()
    navController.goFresh("sign_in")
}
