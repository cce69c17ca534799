package com.zalrinia.app.tips

/**
 * The outcome of handing a tap to Google Play, mapped onto plain words.
 * Cancelling is not an error and shows nothing.
 */
enum class TipAnswer { OK, CANCELED, ALREADY_OWNED, UNAVAILABLE, NETWORK, OTHER }
