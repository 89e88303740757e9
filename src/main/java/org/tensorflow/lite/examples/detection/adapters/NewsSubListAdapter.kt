/*
 * Shows a nullable, mutable list of news DataItem records as rows from item_sub_news, with each
 * row's title, contents and image bound by position. A tapped row is looked up by its current
 * position and passed to the caller's CallBack. updateData refills the held list in place and then
 * redraws every row.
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
import com.bumptech.glide.request.RequestOptions

import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.rest.models.newsData.DataItem

class NewsSubListAdapter(
    requireContext: Context,
    var data: MutableList<DataItem>?,
    var callBack: CallBack,
) : RecyclerView.Adapter<NewsSubListAdapter.ViewHolder>() {


    var newsType = ""

    val PremiumItem = "PremiumItem"
    val NormalItem = "NormalItem"

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var newsLogo = itemView.findViewById<ImageView>(R.id.newsLogo)
        var title = itemView.findViewById<TextView>(R.id.title)
        var subTitle = itemView.findViewById<TextView>(R.id.subTitle)
        var root_ = itemView.findViewById<LinearLayout>(R.id.root_)

        init {
            root_.setOnClickListener {
                // adapterPosition is -1 (NO_POSITION) while the holder is not bound to a position.
                // getOrNull then returns null, so such taps are ignored instead of throwing.
                data?.getOrNull(adapterPosition)?.let {
                    callBack.callBack(it)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_sub_news, parent, false)
        return ViewHolder(itemView)
    }

    /**
     * A null list counts as empty, so no rows are drawn.
     */
    override fun getItemCount(): Int = data?.size ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val getItemData = data?.getOrNull(position)
        holder.title.text = getItemData?.title
        holder.subTitle.text = getItemData?.contents
        //load image
        Glide.with(holder.newsLogo).load(getItemData?.images)
            .apply(RequestOptions().error(R.drawable.landscape_image_)).into(holder.newsLogo)

    }

    fun updateData(data: MutableList<DataItem>?) {
        // Items are copied into the list held since construction instead of replacing the
        // reference. If that list is null, both clear and addAll are skipped.
        this.data?.clear()
        data?.let {
            this.data?.addAll(it)
        }
        // Every row is rebound because no per-item change set is worked out.
        notifyDataSetChanged()
    }

    interface CallBack {
        fun callBack(it: DataItem)
    }
}
