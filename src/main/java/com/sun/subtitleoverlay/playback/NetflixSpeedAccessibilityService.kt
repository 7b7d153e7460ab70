/*
 * Drives the Netflix playback-speed menu through the accessibility tree until a requested speed is
 * shown as selected. request() starts a session on the connected instance, and begin() resets the
 * session state and starts a 250 ms poll. Each poll tick and each Netflix accessibility event
 * calls inspect(), which first opens the speed menu, then clicks the matching option, then reports
 * success. finish() stops polling and hands the result to the callback. The result is false on
 * timeout, interruption, destruction, cancel, or when a newer request replaces the session.
 */
package com.sun.subtitleoverlay.playback

import android.accessibilityservice.AccessibilityService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.Toast

class NetflixSpeedAccessibilityService : AccessibilityService() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A non-null value marks an active session; polling and event handling do nothing while it is
     * null.
     */
    private var target: Float? = null
    private var deadline = 0L
    private var openedMenu = false
    private var clickedChoice = false
    private var completion: ((Boolean) -> Unit)? = null
    private val poll = object : Runnable {
        override fun run() {
            // inspect() may call finish(), which clears target, so the check is repeated before
            // rescheduling.
            if (target != null) { inspect(); if (target != null) handler.postDelayed(this, 250) }
        }
    }

    override fun onServiceConnected() { instance = this }
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (target != null && event?.packageName?.toString() == NETFLIX_PACKAGE) inspect()
    }
    override fun onInterrupt() = finish(false)
    override fun onDestroy() { finish(false); if (instance === this) instance = null; super.onDestroy() }

    private fun begin(speed: Float, callback: (Boolean) -> Unit) {
        // Finishing first passes false to any earlier caller before its callback is overwritten.
        finish(false); target = speed; completion = callback; openedMenu = false; clickedChoice = false
        deadline = SystemClock.elapsedRealtime() + 12_000
        Toast.makeText(this, "Show Netflix playback controls. SC will select the requested speed.", Toast.LENGTH_LONG).show()
        handler.post(poll)
    }

    private fun inspect() {
        val requested = target ?: return
        // A session ends as failed 12 seconds after begin().
        if (SystemClock.elapsedRealtime() >= deadline) return finish(false)
        val active = rootInActiveWindow
        val root = if (active != null && active.packageName?.toString() == NETFLIX_PACKAGE) active else {
            // When nothing or this app is focused, look for Netflix in the topmost application window.
            val searchWindows = active == null || active.packageName?.toString() == packageName
            active?.recycle()
            if (!searchWindows) return
            // The application window with the highest layer is taken as the one on top.
            windows.sortedByDescending { it.layer }
                .firstOrNull { it.type == AccessibilityWindowInfo.TYPE_APPLICATION }?.root ?: return
        }
        // The window found on top may belong to another app, so it is released and this attempt
        // ends.
        if (root.packageName?.toString() != NETFLIX_PACKAGE) { root.recycle(); return }
        val nodes = mutableListOf<AccessibilityNodeInfo>()
        // root becomes nodes[0], so the finally block below also recycles it.
        collect(nodes, root, 0)
        try {
            val netflixNodes = nodes.filter { it.isVisibleToUser && it.packageName?.toString() == NETFLIX_PACKAGE }
            val selected = netflixNodes.firstOrNull { NetflixSpeedLabels.speed(label(it)) == requested }
            // After a click, a matched node whose label also reads as a menu counts as success.
            // For example, "Speed 1.5x" parses to 1.5 and starts with "speed ".
            if (selected != null && (selected.isChecked || selected.isSelected || clickedChoice && NetflixSpeedLabels.isMenu(label(selected)))) return finish(true)
            val options = netflixNodes.mapNotNull { NetflixSpeedLabels.speed(label(it)) }.distinct()
            // Three or more distinct speed labels suggest the option list is open. clickedChoice
            // stays false if no clickable ancestor took the click, so a later pass retries.
            if (!clickedChoice && selected != null && options.size >= 3) { clickedChoice = click(selected); return }
            // The menu is clicked at most once per session; a failed click leaves openedMenu false
            // so it is tried again.
            if (!openedMenu && !clickedChoice) netflixNodes.firstOrNull { NetflixSpeedLabels.isMenu(label(it)) }?.let { openedMenu = click(it) }
        } finally { nodes.forEach { it.recycle() } }
    }

    private fun collect(output: MutableList<AccessibilityNodeInfo>, node: AccessibilityNodeInfo, depth: Int) {
        // The walk stops at 300 nodes or below depth 25 to bound work per pass.
        if (output.size >= 300 || depth > 25) return
        output += node
        for (i in 0 until node.childCount) node.getChild(i)?.let { collect(output, it, depth + 1) }
    }
    /**
     * Identical text and description appear once, so "1x" does not become "1x 1x".
     */
    private fun label(node: AccessibilityNodeInfo) = listOfNotNull(node.text, node.contentDescription)
        .map(CharSequence::toString).distinct().joinToString(" ")
    private fun click(node: AccessibilityNodeInfo): Boolean {
        // A copy is walked so recycling here does not release a node that inspect() still recycles
        // later.
        var current: AccessibilityNodeInfo? = AccessibilityNodeInfo.obtain(node)
        // The node and up to three ancestors are tried, and the first that is clickable and
        // enabled gets the click.
        repeat(4) {
            val candidate = current ?: return false
            if (candidate.packageName?.toString() != NETFLIX_PACKAGE) { candidate.recycle(); return false }
            if (candidate.isClickable && candidate.isEnabled) return candidate.performAction(AccessibilityNodeInfo.ACTION_CLICK).also { candidate.recycle() }
            val parent = candidate.parent; candidate.recycle(); current = parent
        }
        current?.recycle(); return false
    }
    private fun finish(success: Boolean) {
        // completion is cleared before the call, so each callback runs at most once.
        handler.removeCallbacks(poll); val callback = completion; completion = null; target = null; callback?.invoke(success)
    }

    companion object {
        const val NETFLIX_PACKAGE = "com.netflix.mediaclient"
        private var instance: NetflixSpeedAccessibilityService? = null
        val isConnected get() = instance != null
        /**
         * Returns false without starting when no service is connected or the speed is not an exact
         * member of the list.
         */
        fun request(speed: Float, callback: (Boolean) -> Unit): Boolean {
            val service = instance ?: return false
            if (speed !in NetflixSpeedLabels.speeds) return false
            service.begin(speed, callback); return true
        }
        fun cancel() { instance?.finish(false) }
    }
}
