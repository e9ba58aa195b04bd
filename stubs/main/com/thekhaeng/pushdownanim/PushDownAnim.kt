// Stand-in for the PushDownAnim library, which no package registry here serves. Written from this
// app's calls: a view shrinks to the given scale while pressed and returns on release.
package com.thekhaeng.pushdownanim

import android.view.MotionEvent
import android.view.View

object PushDownAnim {
    const val MODE_SCALE = 0

    fun setPushDownAnimTo(vararg views: View?): PushDown = PushDown(views.filterNotNull())

    class PushDown(private val views: List<View>) {
        /** [mode] is always [MODE_SCALE]: [scale] is the factor while pressed. */
        @Suppress("UNUSED_PARAMETER")
        fun setScale(mode: Int, scale: Float): PushDown {
            val listener = View.OnTouchListener { v, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> v.animate().scaleX(scale).scaleY(scale).setDuration(50).start()
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                        v.animate().scaleX(1f).scaleY(1f).setDuration(125).start()
                }
                // Not consumed, so the view's own click listener still runs.
                false
            }
            views.forEach { it.setOnTouchListener(listener) }
            return this
        }
    }
}
