// Stand-in for the Reword library, which no package registry here serves. Written from this app's
// calls: RewordInterceptor (registered with ViewPump by the Application) remembers which string
// resources a view's text and hint were inflated from, and Reword.reword sets them again from the
// view's (Restring-wrapped) resources.
package dev.b3nedikt.reword

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mivovel.counter.selfservice.R
import io.github.inflationx.viewpump.InflateResult
import io.github.inflationx.viewpump.Interceptor

object Reword {
    /** Callers pass findViewById results, which are nullable against API 35; null does nothing. */
    fun reword(view: View?) {
        if (view is TextView) {
            val res = view.context.resources
            (view.getTag(R.id.reword_text) as? Int)?.let { view.text = res.getText(it) }
            (view.getTag(R.id.reword_hint) as? Int)?.let { view.hint = res.getText(it) }
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) reword(view.getChildAt(i))
        }
    }
}

object RewordInterceptor : Interceptor {
    private const val ANDROID = "http://schemas.android.com/apk/res/android"

    override fun intercept(chain: Interceptor.Chain): InflateResult {
        val result = chain.proceed(chain.request())
        val view = result.view
        val attrs = result.attrs
        if (view is TextView && attrs != null) {
            val text = attrs.getAttributeResourceValue(ANDROID, "text", 0)
            val hint = attrs.getAttributeResourceValue(ANDROID, "hint", 0)
            if (text != 0) view.setTag(R.id.reword_text, text)
            if (hint != 0) view.setTag(R.id.reword_hint, hint)
            // A view inflated after a language switch starts in the current language.
            Reword.reword(view)
        }
        return result
    }
}
