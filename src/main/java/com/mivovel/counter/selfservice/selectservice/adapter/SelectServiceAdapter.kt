/*
 * Shows services as rows, plus header entries (view type 1) that display a waiting-queue count.
 * Tapping a service row opens a sub-list or the print step through the
 * SelectServiceContractor.View callbacks. Colours come from the counter detail stored in Prefs,
 * which is built from the context captured when the first holder is created. The caller supplies
 * items, the filtered service codes that grey out rows, and a click flag. Each accepted tap clears
 * that flag, so setClick(true) must be called again before the next row responds.
 */
package com.mivovel.counter.selfservice.selectservice.adapter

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
import com.mivovel.counter.selfservice.selectservice.presenter.SelectServiceContractor
import com.thekhaeng.pushdownanim.PushDownAnim

import timber.log.Timber

class SelectServiceAdapter(
    val mView: SelectServiceContractor.View
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Set in onCreateViewHolder and null before the first holder is created. prefs and the bind
     * code depend on that order.
     */
    var context: Context? = null
    var items = mutableListOf<ServiceList>()
    /**
     * Starts false, so rows ignore taps until setClick(true) is called.
     */
    private var isClick : Boolean = false


    private val prefs: Prefs by lazy {
        Prefs(context!!)
    }
    /**
     * The list passed to setDataFilterList is kept by reference, not copied.
     */
    private var dataFilterList: ArrayList<String> = arrayListOf()

    fun setClick(isClick: Boolean) {
        this.isClick = isClick
    }

    fun setDataFilterList(data: ArrayList<String>) {
        dataFilterList = data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 1) {
            run {
                val view =
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.item_service_header,
                        parent,
                        false
                    )
                context = parent.context
                ViewHolderHeader(view)
            }
        } else {
            run {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_service, parent, false)
                context = parent.context
                ViewHolder(view)
            }
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * The item's isHerder value is the view type. 1 selects the header layout and branch, and any
     * other value selects the service row.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].isHerder
    }

    override fun onBindViewHolder(p0: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        Timber.d("p0.itemViewType : ${p0.itemViewType}")
        if (p0.itemViewType != 1) {
            val view = p0 as ViewHolder
            PushDownAnim.setPushDownAnimTo(view.view.findViewById<RelativeLayout>(R.id.bgRelativeLayout))
                .setScale(PushDownAnim.MODE_SCALE, 0.89f)

            // The !! throws if the stored counter detail or its secondary colour is missing. The
            // same holds for main_color below.
            val secondary_color = prefs.serviceCounterDetailResponse?.detail?.secondary_color!!
            val color = checkCodeColor(secondary_color)
            // Each bind first resets the background, arrow and text colour, because a recycled
            // holder still carries the look of the row it showed before.
            view.view.findViewById<RelativeLayout>(R.id.bgRelativeLayout).background = setColorBackground(false)
            val ivVectorImage = ContextCompat.getDrawable(context!!, R.drawable.ic_next_icon)
            ivVectorImage!!.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN)
            view.view.findViewById<ImageView>(R.id.isMoreImageView).setImageDrawable(ivVectorImage)
            view.view.findViewById<TextView>(R.id.nameTextView).text = item.service_name

            val main_color = prefs.serviceCounterDetailResponse?.detail?.main_color!!
            val colorMain = checkCodeColor(main_color)
            view.view.findViewById<TextView>(R.id.nameTextView).setTextColor(Color.parseColor(colorMain))

            if (item.lstChildService.isNotEmpty()) {
                view.view.findViewById<ImageView>(R.id.isMoreImageView).visibility = View.VISIBLE
            } else {
                view.view.findViewById<ImageView>(R.id.isMoreImageView).visibility = View.GONE
            }

            // A row whose own code is in the filter list gets the filtered background and the
            // not-selected text colour, replacing the main colour set above.
            dataFilterList.forEach {
                if (it == item.service_code) {
                    view.view.findViewById<RelativeLayout>(R.id.bgRelativeLayout).background = setColorBackground(true)
                    view.view.findViewById<TextView>(R.id.nameTextView).setTextColor(ContextCompat.getColor(context!!, R.color.colorNotSelect))
                }
            }

            if (item.lstChildService.isNotEmpty()){
                // A child counts as filtered when its code is in the list. When every child
                // matches, the parent is greyed and its arrow is tinted #A8A8A8.
                val childNotFilter = item.lstChildService.filter { filter ->
                    dataFilterList.contains(filter.service_code)
                }
                // Example: with three children and two of their codes in the filter list, 2 is not
                // equal to 3, so this check does not grey the parent. A parent with no children
                // skips the check entirely.
                if (childNotFilter.size == item.lstChildService.size) {
                    view.view.findViewById<RelativeLayout>(R.id.bgRelativeLayout).background = setColorBackground(true)
                    view.view.findViewById<TextView>(R.id.nameTextView).setTextColor(ContextCompat.getColor(context!!, R.color.colorNotSelect))
                    ivVectorImage.setColorFilter(Color.parseColor("#A8A8A8"), PorterDuff.Mode.SRC_IN)
                    view.view.findViewById<ImageView>(R.id.isMoreImageView).setImageDrawable(ivVectorImage)

                }
            }

            view.view.findViewById<RelativeLayout>(R.id.bgRelativeLayout).setOnClickListener{
                // The flag is cleared before acting, so a second tap is ignored until the view
                // calls setClick(true) again.
                if (isClick){
                    isClick = false
                    val dataFind = dataFilterList.find { it == item.service_code }
                    // find returns the matching code when it is present, so this branch is taken
                    // when the row's code is in the filter list.
                    if (dataFind == item.service_code) {
                        // Service already filtered out: re-enable clicks without opening anything
                        isClick = true
                    } else {
                        // Rows with children open the next level, and rows without children go to
                        // the print step.
                        if (item.lstChildService.isNotEmpty()){
                            mView.showMore(item)
                        } else {
                            mView.showPrintQueue(item)
                        }
                    }
                }
            }
        } else {
            val view = p0 as ViewHolderHeader
            // The string resource holds an @@ placeholder. For example, a waitingQueue of 4 puts 4
            // where @@ stood.
            val text = context!!.resources.getString(R.string.select_service_wait_queq)
            view.view.findViewById<TextView>(R.id.waitQueue).text = text.replace("@@",item.waitingQueue.toString())

        }

    }

    /**
     * Loads bg_item_service as a LayerDrawable from the captured context. Like the bind code, it
     * throws if the stored secondary colour is missing.
     */
    private fun setColorBackground(isFilter : Boolean) : LayerDrawable {
        val secondary_color = prefs.serviceCounterDetailResponse?.detail?.secondary_color!!
        val color = checkCodeColor(secondary_color)
        return ContextCompat.getDrawable(context!!, R.drawable.bg_item_service) as LayerDrawable
    }



    /**
     * Both holders keep the inflated root view, so onBindViewHolder looks up child views by id on
     * every bind.
     */
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)
    class ViewHolderHeader(val view: View) : RecyclerView.ViewHolder(view)


}
