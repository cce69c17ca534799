package com.zalrinia.app.util

import java.util.Calendar

object Age {
    /**
     * Whether someone born in [month] of [year] is at least [minAge] today. Only month and year are
     * known, so the birthday counts as the 1st: in the birth month the new age already holds.
     */
    fun atLeastNow(year: Int, month: Int, minAge: Int, now: Calendar = Calendar.getInstance()): Boolean {
        val thisMonth = now.get(Calendar.MONTH) + 1
        val age = now.get(Calendar.YEAR) - year - if (thisMonth < month) 1 else 0
        return age >= minAge
    }
}
