/*
 * Lists notification DataItem records as item_notification rows. Each row shows a bell icon picked
 * from the item's readStatus, plus its title and contents. Taps are resolved back to the item at
 * the holder's current position and sent to CallBack. updateData swaps the contents of the held
 * list and redraws every row.
 */
package org.tensorflow.lite.examples.detection.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.rest.models.notifications.DataItem

class NotificationListAdapter(
    requireContext: Context,
    var data: MutableList<org.tensorflow.lite.examples.detection.rest.models.notifications.DataItem>,
    var callBack: CallBack
) : RecyclerView.Adapter<NotificationListAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var newsLogo = itemView.findViewById<ImageView>(R.id.newsLogo)
        var title = itemView.findViewById<TextView>(R.id.title)
        var subTitle = itemView.findViewById<TextView>(R.id.subTitle)
        var root_ = itemView.findViewById<LinearLayout>(R.id.root_)

        init {
            root_.setOnClickListener {
                // A holder with no position yields -1, and getOrNull turns that into null, so the
                // tap does nothing rather than crashing.
                data.getOrNull(adapterPosition)?.let { callBack.callBack(it) }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false)
        return ViewHolder(itemView)
    }

    /**
     * The list is non-null here, so the count is its size directly.
     */
    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val getItemData = data.getOrNull(position)
        // getOrNull returns null for an index outside the list, and the whole bind is then
        // skipped.
        getItemData?.let {
            // Any readStatus other than 1, null included, gets ic_bell_colored, and only 1 gets
            // ic_notification_bell. Both branches load an icon, so a recycled view never keeps the
            // previous row's bell.
            if (it.readStatus == null || it.readStatus != 1) {
                Glide.with(holder.newsLogo).load(R.drawable.ic_bell_colored)
                    .error(R.drawable.ic_bell_colored).into(holder.newsLogo)
            } else {
                Glide.with(holder.newsLogo).load(R.drawable.ic_notification_bell)
                    .error(R.drawable.ic_notification_bell).into(holder.newsLogo)
            }
            holder.title.text = it.title
            holder.subTitle.text = it.contents

        }
    }

    fun updateData(data: MutableList<org.tensorflow.lite.examples.detection.rest.models.notifications.DataItem>) {
        // The new items are copied into the list the adapter was built with, which keeps that same
        // list instance. notifyDataSetChanged then rebinds every row.
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    interface CallBack {
        fun callBack(dataItem: org.tensorflow.lite.examples.detection.rest.models.notifications.DataItem)
    }
}
