package com.mivovel.counter.selfservice.customview

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.manager.BaseActivity
import com.mivovel.counter.selfservice.manager.Prefs
import com.mivovel.counter.selfservice.printer.update.PrintModel
import com.mivovel.counter.selfservice.printer.update.PrinterWrapper
import com.thekhaeng.pushdownanim.PushDownAnim
import kotlinx.android.synthetic.main.view_header.view.*

/**
 * The header of every screen: the counter's logo, the board's location and the printer status.
 * Tapping the printer status opens the printer settings. The context must be the BaseActivity
 * whose layout holds this view.
 */
class HeaderView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val prefs: Prefs by lazy { Prefs(context) }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_header, this, true)
        // Set here rather than in the layout, so a language change does not reset the status text.
        setStatusHeaderPrinter(false)
        PushDownAnim.setPushDownAnimTo(headerPrinterStatusTextView).setScale(PushDownAnim.MODE_SCALE, 0.89f)
        headerPrinterStatusTextView.setOnClickListener { showPrinterSetting() }
    }

    /**
     * Shows the location saved at login, and the counter's logo when its detail gives one.
     */
    fun setBoardDetail() {
        tvBoardLocation.text = prefs.locationName
        val logo = prefs.serviceCounterDetailResponse?.detail?.logo_img
        if (!logo.isNullOrBlank()) {
            Glide.with(context).load(logo).into(headerLogoImageView)
        }
    }

    fun setStatusHeaderPrinter(connected: Boolean) {
        headerPrinterStatusTextView.setText(
            if (connected) R.string.header_printer_connected else R.string.header_printer_disconnected
        )
        headerPrinterStatusTextView.setBackgroundColor(
            ContextCompat.getColor(
                context,
                if (connected) R.color.colorPrinterConnected else R.color.colorPrinterDisconnected
            )
        )
    }

    /**
     * A confirmed model reconnects the printer; "checkInfo" asks the printer for its info page.
     */
    private fun showPrinterSetting() {
        val dialogPrinterSetting = DialogPrinterSetting(context) { result ->
            val activity = context as BaseActivity
            if (result == "checkInfo") {
                activity.printerQueue(PrinterWrapper(listOf(PrintModel.CheckInfoPrinter)), true)
            } else {
                activity.reconnectPrinter()
            }
        }
        dialogPrinterSetting.showDialog {}
    }
}
