/*
 * A one-shot layout listener that restores a saved scroll offset after the next layout. It acts
 * only while the activity's render revision still matches, so a stale restore cannot override a
 * newer render.
 */
package com.eldatec.gateway.ui

import android.view.View

class ScrollRestoreListener(
    private val revision: Int,
    private val activity: MainActivity,
    private val position: Int
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // The listener removes itself first, so it fires exactly once even when the revision no
        // longer matches.
        view.removeOnLayoutChangeListener(this)
        if (revision == activity.renderRevision) {
            activity.scroll.scrollTo(0, position)
            activity.restoringScroll = false
        }
    }
}
