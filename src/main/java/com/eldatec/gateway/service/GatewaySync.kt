/*
 * Holds the current SyncState and notifies listeners on the main thread after each change. change
 * applies its update under the lock, so concurrent updates are not lost. reset replaces the state
 * with a fresh SyncState.
 */
package com.eldatec.gateway.service

import android.os.Handler
import android.os.Looper

object GatewaySync {
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableSetOf<() -> Unit>()

    @Volatile
    var state = SyncState()
        private set

    @Synchronized
    fun observe(listener: () -> Unit) {
        listeners.add(listener)
    }

    @Synchronized
    fun remove(listener: () -> Unit) {
        listeners.remove(listener)
    }

    @Synchronized
    fun change(update: (SyncState) -> SyncState) {
        state = update(state)
        handler.post {
            synchronized(this) { listeners.toList() }.forEach { it() }
        }
    }

    fun reset() {
        change { SyncState() }
    }
}
