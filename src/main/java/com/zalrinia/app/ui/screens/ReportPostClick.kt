/*
 * Click handler that opens the post's detail route with the report query flag set to true.
 */
package com.zalrinia.app.ui.screens

import androidx.navigation.NavHostController
import com.zalrinia.app.data.LostPost

internal class ReportPostClick(
    private val navController: NavHostController,
    private val post: LostPost,
) : () -> Unit {
    override fun invoke() {
        navController.navigate("post/${post.id}?report=true")
    }
}
