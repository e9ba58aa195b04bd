// Stand-in for the Restring library, which no package registry here serves. Written from this app's
// calls: it keeps strings per locale and answers string lookups from them through a wrapped context.
package dev.b3nedikt.restring

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import android.view.View
import dev.b3nedikt.reword.Reword
import java.util.Locale

object Restring {
    private val strings = HashMap<Locale, HashMap<String, String>>()
    private var locale: Locale? = null

    /** Adds or replaces the strings of [locale], keyed by resource entry name. */
    fun setStrings(locale: Locale, strings: Map<String, Any?>) {
        val map = this.strings.getOrPut(locale) { HashMap() }
        for ((name, value) in strings) if (value != null) map[name] = value.toString()
    }

    fun setLocale(locale: Locale) {
        this.locale = locale
    }

    fun wrapContext(base: Context): Context = RestringContext(base)

    fun reword(view: View?) = Reword.reword(view)

    internal fun stringOf(name: String): String? {
        val current = locale ?: Locale.getDefault().also { locale = it }
        return strings[current]?.get(name)
    }
}

private class RestringContext(base: Context) : ContextWrapper(base) {
    private val res by lazy { RestringResources(base.resources) }

    override fun getResources(): Resources = res

    // AppCompat builds its resources through a configuration context; keep those wrapped too.
    override fun createConfigurationContext(overrideConfiguration: Configuration): Context =
        Restring.wrapContext(super.createConfigurationContext(overrideConfiguration))
}

/** The app's resources, except that a string the current locale holds comes from Restring. */
@Suppress("DEPRECATION")
private class RestringResources(base: Resources) :
    Resources(base.assets, base.displayMetrics, base.configuration) {

    init {
        // This constructor leaves drawable classes (e.g. a ProgressBar's) to the system class
        // loader, which under Robolectric is not the framework's: take the app resources' loader.
        try {
            val loader = Resources::class.java.getDeclaredField("mClassLoader")
            loader.isAccessible = true
            loader.set(this, loader.get(base))
        } catch (e: ReflectiveOperationException) {
            // kept the system class loader, which on a device loads the framework's drawables
        }
    }

    private fun restrung(id: Int): String? =
        try {
            Restring.stringOf(getResourceEntryName(id))
        } catch (e: NotFoundException) {
            null
        }

    override fun getText(id: Int): CharSequence = restrung(id) ?: super.getText(id)

    override fun getText(id: Int, def: CharSequence?): CharSequence? =
        (if (id != 0) restrung(id) else null) ?: super.getText(id, def)

    override fun getString(id: Int): String = getText(id).toString()
}
