package com.zalrinia.app.location

data class LatLng(val lat: Double, val lng: Double)
