/*
 * Closed set of three modes, so a when over Mode can cover VIEW, SIGHTING and REPORT exhaustively.
 */
package com.zalrinia.app.ui.screens

internal enum class Mode { VIEW, SIGHTING, REPORT }
