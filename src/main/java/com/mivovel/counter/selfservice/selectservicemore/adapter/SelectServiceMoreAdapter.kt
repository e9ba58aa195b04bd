/*
 * Binds a list of services into a RecyclerView with two row kinds, chosen by each item's isHerder.
 * A value of 1 gives a header showing the waiting-queue count, and any other value gives a
 * tappable service row. Service rows take their text and arrow colors from the counter detail in
 * Prefs. Rows whose service_code is in dataFilter get colorNotSelect text and ignore taps. Taps
 * pass through a one-shot isClick gate, which setClick must reopen before the next tap can reach
 * showPrintQueue.
 */
package com.mivovel.counter.selfservice.selectservicemore.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.checkCodeColor
import com.mivovel.counter.selfservice.manager.Prefs
import com.mivovel.counter.selfservice.model.ServiceList
import com.mivovel.counter.selfservice.selectservicemore.presenter.SelectServiceMoreContractor
import com.thekhaeng.pushdownanim.PushDownAnim

class SelectServiceMoreAdapter(private val mView: SelectServiceMoreContractor.View) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The adapter never calls a notify method itself, so the caller must do so after assigning.
     */
    var items: List<ServiceList> = ArrayList()
    /**
     * Taken from the parent in onCreateViewHolder; prefs, binding and setColorBackground all read
     * it with !!, so none may run before the first holder is created.
     */
    var context: Context? = null
    var dataFilter: ArrayList<String> = ArrayList()
    private val prefs: Prefs by lazy { Prefs(context!!) }

    /**
     * Starts false, so taps do nothing until setClick(true) is called.
     */
    private var isClick = false
    fun setClick(boolean: Boolean) {
        isClick = boolean
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            1 -> {
                val layoutHerder = layoutInflater.inflate(R.layout.item_service_header, parent, false)
                context = parent.context
                ViewHolderHeader(layoutHerder)
            }
            else -> {
                val layout = layoutInflater.inflate(R.layout.item_service, parent, false)
                context = parent.context
                ViewHolder(layout)
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].isHerder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        if (holder.itemViewType == 1) {
            val holderHeader = holder as ViewHolderHeader
            // Replaces "@@" in the resource text with the count; for example, a text "wait @@" and
            // a waitingQueue of 4 give "wait 4".
            val waitingQueue = context!!.resources.getString(R.string.select_service_wait_queq).replace("@@", item.waitingQueue.toString())
            holderHeader.view.findViewById<TextView>(R.id.waitQueue).text = waitingQueue
        } else {
            val viewHolser = holder as ViewHolder
            PushDownAnim
                .setPushDownAnimTo(viewHolser.view.findViewById<RelativeLayout>(R.id.bgRelativeLayout))
                .setScale(PushDownAnim.MODE_SCALE, 0.89f)
            // Requires serviceCounterDetailResponse, detail and the color to be non-null, or it
            // throws; Color.parseColor also throws IllegalArgumentException on a string it cannot
            // parse.
            val txtColor = checkCodeColor(prefs.serviceCounterDetailResponse?.detail?.main_color!!)
            val nextIconColor = checkCodeColor(prefs.serviceCounterDetailResponse?.detail?.secondary_color!!)
            viewHolser.view.findViewById<RelativeLayout>(R.id.bgRelativeLayout).background = setColorBackground(false)
            val ivVectorImage = ContextCompat.getDrawable(context!!, R.drawable.ic_next_icon)!!
            ivVectorImage.setColorFilter( Color.parseColor(nextIconColor), PorterDuff.Mode.SRC_IN);
            viewHolser.view.findViewById<ImageView>(R.id.isMoreImageView).setImageDrawable(ivVectorImage)
            viewHolser.view.findViewById<TextView>(R.id.nameTextView).text = item.service_name
            // Set on every bind before the filter loop, so a recycled row that was filtered before
            // gets the normal color back.
            viewHolser.view.findViewById<TextView>(R.id.nameTextView).setTextColor(Color.parseColor(txtColor))
            // Visibility is set in both branches because recycled holders keep the last value.
            if (item.lstChildService.isNotEmpty()) {
                viewHolser.view.findViewById<ImageView>(R.id.isMoreImageView).visibility = View.VISIBLE
            } else {
                viewHolser.view.findViewById<ImageView>(R.id.isMoreImageView).visibility = View.GONE
            }

            // For example, with dataFilter ["A1", "B2"], a row with service_code "B2" gets the
            // not-selectable look; a code not in the list keeps the colors set above.
            for (dataFind in dataFilter) {
                if (dataFind == item.service_code) {
                    viewHolser.view.findViewById<RelativeLayout>(R.id.bgRelativeLayout).background = setColorBackground(true)
                    viewHolser.view.findViewById<TextView>(R.id.nameTextView).setTextColor(ContextCompat.getColor(context!!, R.color.colorNotSelect))
                }
            }

            viewHolser.view.findViewById<RelativeLayout>(R.id.bgRelativeLayout).setOnClickListener {
                // The gate closes first, so a quick second tap is dropped; a filtered row reopens
                // it at once, while a normal row leaves it closed until setClick(true).
                if (isClick) {
                    isClick = false
                    val dataFind = dataFilter.find { it == item.service_code }
                    if (dataFind != item.service_code)
                        mView.showPrintQueue(item)
                    else
                        isClick = true
                }
            }

        }
    }

    /**
     * Reads secondary_color with !! and casts bg_item_service to LayerDrawable, so it throws if
     * that color is missing or the drawable is not a LayerDrawable.
     */
    private fun setColorBackground(isFilter: Boolean): LayerDrawable {
        val nextcolor = checkCodeColor(prefs.serviceCounterDetailResponse?.detail?.secondary_color!!)
        val layer = ContextCompat.getDrawable(context!!, R.drawable.bg_item_service) as LayerDrawable
        return layer
    }

    class ViewHolderHeader(val view: View) : RecyclerView.ViewHolder(view)
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)
}
