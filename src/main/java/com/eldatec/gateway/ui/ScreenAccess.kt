/*
 * Picks the screen to show. An unlinked or pending device is forced to pair, and any unrecognised
 * requested name falls back to home.
 */
package com.eldatec.gateway.ui

object ScreenAccess {
    fun resolve(linked: Boolean, pending: Boolean, requested: String): String {
        if (!linked || pending) return "pair"
        return if (requested in setOf(
                "home", "pair", "settings", "permissions", "logs", "sims", "system", "config"
            )) requested else "home"
    }
}
