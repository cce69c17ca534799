package com.zalrinia.app.ui.screens

import com.zalrinia.app.data.NearbyPost

// Key for lazy list items: the id of the underlying post.
internal object NearbyPostKey : (NearbyPost) -> Any? {
    /**
     * Compose requires unique keys, so two entries sharing a post id would throw.
     */
    override fun invoke(it: NearbyPost): Any? = it.post.id
}
