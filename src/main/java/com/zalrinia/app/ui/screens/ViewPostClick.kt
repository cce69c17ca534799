/*
 * Click handler that navigates to the post's detail route built from its id, without the report
 * flag.
 */
package com.zalrinia.app.ui.screens

import androidx.navigation.NavHostController
import com.zalrinia.app.data.LostPost

internal class ViewPostClick(
    private val navController: NavHostController,
    private val post: LostPost,
) : () -> Unit {
    override fun invoke() {
        navController.navigate("post/${post.id}")
    }
}
