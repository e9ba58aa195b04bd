/*
 * Base activity for the app's screens. It wraps the context for ViewPump and Restring, keeps the
 * screen on, and offers helpers for fragment transactions, activity transitions, locale switching,
 * the keyboard and the status bar. Printer state reaches it in one of two ways, chosen by the
 * printer name saved in Prefs. For most printers, onResume registers with EventBus so that
 * observablePrinter receives PrinterStatus events, and printerQueue posts print jobs. For the one
 * model named in onResume, the builder's commands are sent to starPortName and mCallback records
 * the result. Either way, the subclass's setStatusHeaderPrinter receives the connection state, and
 * EventBus registration lasts only from onResume to onPause.
 */
package com.mivovel.counter.selfservice.manager

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.printer.starmicronics.Communication
import com.mivovel.counter.selfservice.printer.starmicronics.getCommunicationResultMessage
import com.mivovel.counter.selfservice.printer.starmicronics.sendCommands
import com.mivovel.counter.selfservice.printer.update.PrinterEventType
import com.mivovel.counter.selfservice.printer.update.PrinterStatus
import com.mivovel.counter.selfservice.printer.update.PrinterWrapper
import com.starmicronics.starioextension.ICommandBuilder
import com.starmicronics.starioextension.StarIoExt
import dev.b3nedikt.restring.Restring
import dev.b3nedikt.reword.Reword
import es.dmoral.toasty.Toasty
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import io.reactivex.disposables.Disposable
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber
import uk.co.chrisjenx.calligraphy.CalligraphyConfig

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Connection flag set from PrinterConnected events. printerQueue posts jobs only while it is
     * true, unless the caller forces the post.
     */
    var isBixolonPrinterConnect = false
    /**
     * Set by finishNoAnim just before finish(). finish() reads it to choose a fade transition
     * instead of the slide back to the left.
     */
    var isFinishNoAnim: Boolean = false
    /**
     * Lazy, so Prefs is built on first use after the context is attached, not while the activity
     * object is being constructed.
     */
    private val prefs by lazy { Prefs(this) }

    /**
     * Null when the device has no Bluetooth service. LazyThreadSafetyMode.NONE skips locking, so
     * it must be first read on a single thread.
     */
    val bluetoothAdapter: BluetoothAdapter? by lazy(LazyThreadSafetyMode.NONE) {
        val manager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        manager?.adapter
    }

    /**
     * Created once per activity with StarLine emulation. onResume sends its commands to the Star
     * port, and the result decides the saved connection state.
     */
    val builder: ICommandBuilder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.StarLine)

    /**
     * The Star printer's port: the first bonded device's address, for example
     * "BT:00:11:22:33:44:55". With no adapter or no bonded device it is "BT:", which no printer
     * answers.
     */
    val starPortName: String
        get() = Constant.BT + (bluetoothAdapter?.bondedDevices?.firstOrNull()?.address ?: "")

    /**
     * Runs for every view inflated through the activity, so the keep-screen-on flag and the
     * default font are applied again each time. The font path is read from Prefs on each call, so
     * a changed setting affects later inflations.
     */
    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        CalligraphyConfig.initDefault(
            CalligraphyConfig.Builder()
                .setDefaultFontPath(prefs.fontPath)
                .setFontAttrId(R.attr.fontPath).build()
        )
        return super.onCreateView(name, context, attrs)
    }

    /**
     * Each subclass shows the printer connection in its own header. It is called from
     * observablePrinter and from mCallback.
     */
    abstract fun setStatusHeaderPrinter(printerConnected: Boolean)

    override fun attachBaseContext(newBase: Context) {
        // wrap for ViewPump & Restring
        super.attachBaseContext(ViewPumpContextWrapper.wrap(Restring.wrapContext(newBase)))
    }

    /**
     * Returns the resources of the wrapped base context, so getResources sees the Restring
     * wrapping and any configuration updates made on that context.
     */
    override fun getResources(): Resources = baseContext.resources

    /**
     * Launched in lifecycleScope, so the restart is cancelled if the activity is destroyed during
     * the one-second wait.
     */
    fun reconnectPrinter() {
        lifecycleScope.launch {
            stopPrinterService()
            // give the printer service time to stop before restarting it
            delay(1000)
            startPrinterService()
        }
    }

    /**
     * Hands the job to whichever EventBus subscriber takes PrinterWrapper. When both flags are
     * false, the job is dropped without notice.
     */
    fun printerQueue(
        prints: PrinterWrapper, connectPrinter: Boolean
    ) {
        if (isBixolonPrinterConnect || connectPrinter)
            EventBus.getDefault().post(prints)
    }

    /**
     * Delivered on the main thread, so the header and the toasts can be updated directly. Events
     * arrive only between onResume and onPause, and onResume also calls this once with the saved
     * state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun observablePrinter(status: PrinterStatus) {
        when (status) {
            is PrinterStatus.PrinterConnected -> {
                isBixolonPrinterConnect = status.isConnect
                setStatusHeaderPrinter(isBixolonPrinterConnect)
            }
            is PrinterStatus.PrinterEvent -> {
                Timber.d("PrinterStatus: $status")
                showPrinterMessage(status.eventType)
            }
            is PrinterStatus.Error -> {
                // Errors are only logged. The connection flag and the header keep their previous
                // values.
                Timber.e("PrinterStatus: error code ${status.error}")
            }
            else -> Timber.d("PrinterStatus: Unknown")
        }
    }

    /**
     * Maps printer events to toasts: warnings for offline and paper near empty, errors for paper
     * empty and power off, success for online and power on. Any other event type shows nothing.
     */
    private fun showPrinterMessage(eventType: PrinterEventType) {
        when (eventType) {
            PrinterEventType.PRINTER_OFF_LINE -> {
                Toasty.warning(this, "เครื่องพิมพ์ไม่พร้อมทำงาน", Toasty.LENGTH_LONG, true).show()
            }
            PrinterEventType.PRINTER_ON_LINE -> {
                Toasty.success(this, "เครื่องพิมพ์พร้อมทำงาน", Toasty.LENGTH_LONG, true).show()
            }
            PrinterEventType.RECEIPT_PAPER_NEAR_EMPTY -> {
                Toasty.warning(this, "กระดาษเครื่องพิมพ์ใกล้หมด", Toasty.LENGTH_LONG, true).show()
            }
            PrinterEventType.RECEIPT_PAPER_EMPTY -> {
                Toasty.error(this, "กระดาษเครื่องพิมพ์หมด!", Toasty.LENGTH_LONG, true).show()
            }
            PrinterEventType.POWER_ON -> {
                Toasty.success(this, "Printer : ON", Toasty.LENGTH_LONG, true).show()
            }
            PrinterEventType.POWER_OFF -> {
                Toasty.error(this, "Printer : OFF", Toasty.LENGTH_LONG, true).show()
            }
            else -> Unit
        }
    }

    /**
     * The cast is unchecked because of type erasure. A fragment of a different type under this tag
     * fails where the caller uses it as T, not here. An unknown tag returns null.
     */
    fun <T> getFragmentByTag(tag: String): T? {
        return supportFragmentManager.findFragmentByTag(tag) as T?
    }

    /**
     * An IllegalStateException from the fragment manager is logged and the pop is skipped. Every
     * helper below with the same catch follows this rule.
     */
    fun popBackStack() {
        try {
            supportFragmentManager.popBackStack()
        } catch (ex: IllegalStateException) {
            ex.printStackTrace()
        }
    }

    /**
     * commit() throws IllegalStateException once the state has been saved, so in that case the add
     * becomes a no-op. The fragment is not on the back stack, so Back does not remove it.
     */
    fun addFragment(containerViewId: Int, fragment: Fragment, tag: String) {
        try {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.add(containerViewId, fragment, tag)
            fragmentTransaction.commit()
        } catch (ex: IllegalStateException) {
            ex.printStackTrace()
        }
    }

    /**
     * The four animations are the enter-from-right and exit-to-left pair, plus the reverse pair
     * used when the entry is popped. The entry is named by the tag, which getTagCurrentFragment
     * then returns.
     */
    fun addFragmentAnim(containerViewId: Int, fragment: Fragment, tag: String) {
        try {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.setCustomAnimations(
                R.anim.pull_in_right,
                R.anim.push_out_left,
                R.anim.pull_in_left,
                R.anim.push_out_right
            )
            fragmentTransaction.add(containerViewId, fragment, tag)
            fragmentTransaction.addToBackStack(tag)
            fragmentTransaction.commit()
        } catch (ex: IllegalStateException) {
            ex.printStackTrace()
        }
    }

    /**
     * When no fragment has this tag, nothing is committed.
     */
    fun removeFragment(tag: String) {
        try {
            val currentFragment = supportFragmentManager.findFragmentByTag(tag)
            if (currentFragment != null) {
                val fragmentTransaction = supportFragmentManager.beginTransaction()
                fragmentTransaction.remove(currentFragment)
                fragmentTransaction.commit()
            }
        } catch (ex: IllegalStateException) {
            ex.printStackTrace()
        }
    }

    /**
     * Only the exit animation moves, sliding the fragment down. The enter animation is the
     * non-animating one.
     */
    fun removeBottomFragment(tag: String) {
        try {
            val currentFragment = supportFragmentManager.findFragmentByTag(tag)
            if (currentFragment != null) {
                val fragmentTransaction = supportFragmentManager.beginTransaction()
                fragmentTransaction.setCustomAnimations(R.anim.push_in_nonanim, R.anim.push_out_bottom)
                fragmentTransaction.remove(currentFragment)
                fragmentTransaction.commit()
            }
        } catch (ex: IllegalStateException) {
            ex.printStackTrace()
        }
    }

    /**
     * Replaces every fragment in the container without a back stack entry, so Back does not
     * restore the previous fragment.
     */
    fun replaceFragment(containerViewId: Int, fragment: Fragment) {
        try {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.replace(containerViewId, fragment)
            fragmentTransaction.commit()
        } catch (ex: IllegalStateException) {
            ex.printStackTrace()
        }
    }

    fun replaceFragment(containerViewId: Int, fragment: Fragment, tag: String?) {
        try {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.replace(containerViewId, fragment, tag)
            fragmentTransaction.commit()
        } catch (ex: IllegalStateException) {
            ex.printStackTrace()
        }
    }

    fun replaceFragmentToBackStack(containerViewId: Int, fragment: Fragment, tag: String) {
        try {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.setCustomAnimations(
                R.anim.pull_in_right,
                R.anim.push_out_left,
                R.anim.pull_in_left,
                R.anim.push_out_right
            )
            fragmentTransaction.replace(containerViewId, fragment, tag)
            fragmentTransaction.addToBackStack(tag)
            fragmentTransaction.commit()
        } catch (ex: IllegalStateException) {
            ex.printStackTrace()
        }
    }

    /**
     * commitAllowingStateLoss lets the replace go through after the state is saved, though the
     * change may be lost on restore. Nothing is done once the activity is finishing.
     */
    fun replaceFragmentAllowingStateLoss(containerViewId: Int, fragment: Fragment, tag: String) {
        try {
            if (!isFinishing) {
                val fragmentTransaction = supportFragmentManager.beginTransaction()
                fragmentTransaction.replace(containerViewId, fragment, tag)
                fragmentTransaction.commitAllowingStateLoss()
            }
        } catch (ex: IllegalStateException) {
            ex.printStackTrace()
        }
    }

    /**
     * Forward slide with no back stack entry, using commitAllowingStateLoss like
     * replaceFragmentAllowingStateLoss but without the isFinishing check.
     */
    fun replaceFragmentInRight(containerViewId: Int, fragment: Fragment) {
        try {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left)
            fragmentTransaction.replace(containerViewId, fragment)
            fragmentTransaction.commitAllowingStateLoss()
        } catch (ex: IllegalStateException) {
            ex.printStackTrace()
        }
    }

    fun replaceFragmentInRight(containerViewId: Int, fragment: Fragment, tag: String) {
        try {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left)
            fragmentTransaction.replace(containerViewId, fragment, tag)
            fragmentTransaction.commitAllowingStateLoss()
        } catch (ex: IllegalStateException) {
            ex.printStackTrace()
        }
    }

    /**
     * Backward counterpart of replaceFragmentInRight, sliding in from the left. Unlike most
     * helpers here it has no catch, so an IllegalStateException reaches the caller.
     */
    fun previousReplace(containerViewId: Int, fragment: Fragment) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(R.anim.pull_in_left, R.anim.push_out_right)
        fragmentTransaction.replace(containerViewId, fragment)
        fragmentTransaction.commitAllowingStateLoss()
    }

    fun previousReplace(containerViewId: Int, fragment: Fragment, tag: String) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(R.anim.pull_in_left, R.anim.push_out_right)
        fragmentTransaction.replace(containerViewId, fragment, tag)
        fragmentTransaction.commitAllowingStateLoss()
    }

    /**
     * A null or empty code leaves the locale unchanged. "zh-Hant" is mapped to Chinese with
     * Taiwan's country, because Locale("zh-Hant") would take the whole string as a language code.
     * For example, "th" gives Locale("th"), which becomes the default and is applied to this
     * activity's resources.
     */
    fun setDefaultLanguage(language: String?) {
        if (language == null || language.isEmpty()) return
        var locale: Locale = Locale(language)
        if (language == "zh-Hant")
            locale = Locale("zh", Locale.TAIWAN.country)
        Locale.setDefault(locale)
        val config = resources.configuration
        config.locale = locale
        resources.updateConfiguration(
            config,
            resources.displayMetrics
        )
    }

    /**
     * Reads the current first locale and switches only when the language differs. For example,
     * current "en" with language "th" sets "th" as the default and in the configuration. An empty
     * language keeps the current locale but still applies the configuration again. The contexts
     * from createConfigurationContext are not kept, so the change reaches this activity through
     * the final updateConfiguration.
     */
    fun wrap(context: Context, language: String) {
        val res = context.resources
        val configuration = res.configuration
        val newLocale: Locale? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.locales[0]
        } else {
            @Suppress("DEPRECATION")
            configuration.locale
        }
        if (language != "")
            if (newLocale!!.language != language) {
                val locale = Locale(language)
                Locale.setDefault(locale)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    configuration.setLocale(locale)
                } else {
                    configuration.locale = locale
                }
            }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            context.createConfigurationContext(configuration)
            createConfigurationContext(configuration)
        } else {
            context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
        }
        resources.updateConfiguration(configuration, resources.displayMetrics)
        Timber.d(Locale.getDefault().toString())
    }

    /**
     * Clearing the translucent flag and enabling system bar backgrounds is what lets
     * statusBarColor take effect. Below Lollipop nothing happens.
     */
    fun setStatusBarColor(color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.apply {
                clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                statusBarColor = color
            }
        }
    }

    /**
     * Returns the name of the top back stack entry, which is the tag given to addFragmentAnim or
     * replaceFragmentToBackStack. It returns an empty string when the back stack is empty, and
     * null for an entry added without a name. Fragments added without a back stack entry are not
     * reflected.
     */
    fun getTagCurrentFragment(): String? {
        val fragmentManager = supportFragmentManager
        return if (fragmentManager.backStackEntryCount > 0)
            fragmentManager.getBackStackEntryAt(fragmentManager.backStackEntryCount - 1).name
        else
            ""
    }

    /**
     * Assigning flags replaces any flags already set on the intent with FLAG_ACTIVITY_CLEAR_TASK
     * alone.
     */
    fun nextActivity(intent: Intent, requestCode: Int) {
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivityForResult(intent, requestCode)
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left)
    }

    fun previousActivity(intent: Intent, requestCode: Int) {
        startActivityForResult(intent, requestCode)
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right)
    }

    fun previousActivity() {
        finish()
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right)
    }

    fun bottomActivity(intent: Intent, requestCode: Int) {
        startActivityForResult(intent, requestCode)
        overridePendingTransition(R.anim.pull_in_bottom, R.anim.push_out_nonanim)
    }

    /**
     * Starts without a request code and uses the same slide-from-right transition as nextActivity,
     * not the bottom one.
     */
    fun bottomActivity(intent: Intent) {
        startActivity(intent)
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left)
    }

    /**
     * Passing 0 for both resource ids turns off the enter and exit animations.
     */
    fun noAnimActivity(intent: Intent) {
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    fun fadeActivity(intent: Intent) {
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * toggleSoftInput toggles, so if the keyboard is already showing this call hides it. Nothing
     * happens when the view does not take focus.
     */
    fun showKeyboard(view: View) {
        if (view.requestFocus()) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        }
    }

    /**
     * Uses the view's window token to hide the keyboard, after giving the view focus.
     */
    fun hideKeyboard(view: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        view.requestFocus()
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun finishNoAnim() {
        isFinishNoAnim = true
        finish()
    }

    /**
     * sendCommands calls this with the result. The printer counts as connected only when the
     * result message equals "Success". The value is saved in Prefs, where the EventBus path in
     * onResume also reads it, and then passed to the header.
     */
    private val mCallback = object : Communication.SendCallback {
        override fun onStatus(communicationResult: Communication.CommunicationResult?) {
            prefs.printerConnected = getCommunicationResultMessage(this@BaseActivity, communicationResult!!) == "Success"
            setStatusHeaderPrinter(prefs.printerConnected!!)
        }
    }

    private var flowDisposableBle: Disposable? = null

    /**
     * Runs the Bluetooth check first. It then either registers for EventBus or sends the Star
     * status commands, depending on the saved printer name.
     */
    override fun onResume() {
        super.onResume()
        // A device with no Bluetooth adapter skips this. When Bluetooth was off, it is switched on
        // and the printer service is restarted for printers other than the one checked below.
        if (bluetoothAdapter?.isEnabled == false) {
            bluetoothAdapter?.enable()
            if(prefs.printerName != "Star TSP654II")
                reconnectPrinter()
        }

        if(prefs.printerName != "Star TSP654II") {
            // Called directly before registering, so the header shows the last saved state before
            // any new event arrives.
            observablePrinter(PrinterStatus.PrinterConnected(prefs.printerConnected!!))
            EventBus.getDefault().register(this@BaseActivity)
        } else {
            // This printer model is checked directly instead of through EventBus.
            sendCommands(
                this@BaseActivity,
                builder.commands,
                starPortName,
                "",
                3000,
                5000,
                this,
                mCallback
            )
        }
    }

    /**
     * Disposes the BLE subscription if one is held and pairs with the registration made in
     * onResume.
     */
    override fun onPause() {
        super.onPause()
        flowDisposableBle?.let { it.dispose() }
        EventBus.getDefault().unregister(this@BaseActivity)
    }

    /**
     * overridePendingTransition is called after finish() to choose the exit animation: the slide
     * back to the left by default, or a fade when finishNoAnim set the flag.
     */
    override fun finish() {
        super.finish()

        if (!isFinishNoAnim) {
            isFinishNoAnim = false
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right)
        } else {
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    /**
     * Unlike setDefaultLanguage, this also updates Restring's locale and runs Reword on the
     * content view, so text already on screen is swapped without recreating the activity. The
     * layout direction follows the locale, so for example "ar" gives a right-to-left
     * configuration.
     */
    fun setLanguage(languageCode: String) {
        val res = resources
        val conf = res.configuration
        val newLocale = Locale(languageCode)
        Locale.setDefault(newLocale)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf?.setLocale(newLocale)
            createConfigurationContext(conf)
        } else {
            conf?.locale = newLocale
            res.updateConfiguration(conf, res.displayMetrics)
        }
        conf?.setLayoutDirection(newLocale)
        Restring.setLocale(newLocale)
        val rootView = window.decorView.findViewById<View>(android.R.id.content)
        Reword.reword(rootView)
        Timber.d("locale: " + newLocale.language)
        // Logs one string as it is resolved after the switch.
        Timber.e("setLanguage: " + resources.getString(R.string.input_phone_no_language))
    }
}
