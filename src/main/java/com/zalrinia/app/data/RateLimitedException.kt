/*
 * A plain Exception subclass that only passes its message to Exception.
 */
package com.zalrinia.app.data

class RateLimitedException(message: String) : Exception(message)
