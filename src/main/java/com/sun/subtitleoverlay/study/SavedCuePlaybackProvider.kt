/*
 * Registers for activity lifecycle callbacks when the provider is created, then on each resume
 * walks the activity's content view tree and gives clickable, enabled views a pressed-state scale
 * animation. A layout listener, added once per activity, repeats the walk after layouts, so views
 * that appear later also get the animation. Weak maps record which activities and views are
 * already handled without keeping them alive. The companion maps a "#N" cue header to a cue index
 * and that cue's start time.
 */
package com.sun.subtitleoverlay.study

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.StateListAnimator
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.sun.subtitleoverlay.subtitle.SubtitleCue
import java.util.WeakHashMap

// Serves no data; it is only used to hook activity lifecycle callbacks at process start.
class SavedCuePlaybackProvider : ContentProvider(), Application.ActivityLifecycleCallbacks {
    /**
     * The value only marks that the layout listener has been added for that activity.
     */
    private val installedActivities = WeakHashMap<Activity, Boolean>()
    private val feedbackViews = WeakHashMap<View, Boolean>()

    override fun onCreate(): Boolean {
        // Without an Application context, no callbacks are registered and the provider reports
        // failure.
        val application = context?.applicationContext as? Application ?: return false
        application.registerActivityLifecycleCallbacks(this)
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?,
    ): Int = 0

    override fun onActivityResumed(activity: Activity) {
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        // put returns the previous value, which is null on an activity's first resume, so the
        // listener is attached only once per activity instance.
        if (installedActivities.put(activity, true) != true) {
            root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                root.post { installResponsiveFeedback(root) }
            }
        }
        // Runs on every resume, so views added while the activity was in the background are
        // covered.
        installResponsiveFeedback(root)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

    private fun installResponsiveFeedback(root: View) {
        fun visit(view: View) {
            // The map is checked only after the clickable and enabled tests pass, so a view that
            // is disabled now is examined again on later walks. Once it is marked, its animator is
            // never rebuilt.
            if (view.isClickable && view.isEnabled && feedbackViews.put(view, true) != true) {
                view.stateListAnimator = pressAnimator(view)
            }
            if (view is ViewGroup) {
                for (index in 0 until view.childCount) {
                    visit(view.getChildAt(index))
                }
            }
        }
        visit(root)
    }

    /**
     * StateListAnimator uses the first state that matches, so the empty spec added second acts as
     * the fallback and scales the view back to 1.
     */
    private fun pressAnimator(view: View): StateListAnimator =
        StateListAnimator().apply {
            addState(
                intArrayOf(android.R.attr.state_pressed),
                scaleAnimator(view, PRESSED_SCALE, PRESS_IN_DURATION_MS)
            )
            addState(
                IntArray(0),
                scaleAnimator(view, 1f, PRESS_OUT_DURATION_MS)
            )
        }

    /**
     * Both axes animate together from their current values to the target scale.
     */
    private fun scaleAnimator(view: View, scale: Float, durationMs: Long): AnimatorSet =
        AnimatorSet().apply {
            duration = durationMs
            playTogether(
                ObjectAnimator.ofFloat(view, View.SCALE_X, scale),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, scale)
            )
        }

    companion object {
        private const val PRESSED_SCALE = 0.965f
        private const val PRESS_IN_DURATION_MS = 55L
        private const val PRESS_OUT_DURATION_MS = 95L
        /**
         * Matches "#12 intro" as 12; "#12a" fails because there is no word boundary between the
         * digit and the letter.
         */
        private val CUE_HEADER = Regex("""^#(\d+)\b""")

        // Headers carry a 1-based cue number such as "#12"; returns the 0-based index.
        internal fun cueIndexFromHeader(value: CharSequence?): Int? =
            CUE_HEADER.find(value?.toString().orEmpty())
                ?.groupValues
                ?.getOrNull(1)
                ?.toIntOrNull()
                ?.minus(1)
                ?.takeIf { it >= 0 }

        /**
         * For example, "#2" with three cues gives index 1 and that cue's startMs; "#0", "#5" or a
         * header without a number gives null.
         */
        internal fun savedCueStartMs(cues: List<SubtitleCue>, header: CharSequence?): Long? =
            cueIndexFromHeader(header)
                ?.let { index ->
                    cues.getOrNull(index)
                }
                ?.startMs
    }
}
