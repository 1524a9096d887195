/*
 * Holds the app's dark palette as ARGB ints, parsed once from hex strings when the object is first
 * used.
 */
package com.eldatec.gateway.ui

import android.graphics.Color

object GatewayColors {
    val background = Color.parseColor("#070D15")
    val surface = Color.parseColor("#101A27")
    val surfaceSecondary = Color.parseColor("#162234")
    val border = Color.parseColor("#233143")
    val text = Color.parseColor("#EEF3FC")
    val muted = Color.parseColor("#A1B2CA")
    /**
     * GatewayIcon's one-argument constructor uses this colour as its default tint.
     */
    val blue = Color.parseColor("#65BAFF")
    val purple = Color.parseColor("#967CFF")
    val green = Color.parseColor("#22DFA0")
    val red = Color.parseColor("#FF8498")
    val yellow = Color.parseColor("#E9C378")
}
