/*
 * Binds a list of PremiumData to item_premium pages. Each page's url is loaded with Glide, with
 * landscape_image_ shown when loading fails. The list object is held by reference: updateData
 * refills it in place, and clicks look it up at the holder's current position.
 */
package org.tensorflow.lite.examples.detection.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.rest.models.premiumData.DataType
import org.tensorflow.lite.examples.detection.rest.models.premiumData.PremiumData

/**
 * Pages of the premium pager (ViewPager2): each page shows a picture, or a video's frame with a
 * play mark. A tap on a page is handed to callBack.
 */
class PremiumListAdapter(
    requireContext: Context,
    var data: MutableList<PremiumData>,
    var callBack: CallBack
) : RecyclerView.Adapter<PremiumListAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var premiumImage: ImageView = itemView.findViewById(R.id.premiumImage)
        var playIcon: ImageView = itemView.findViewById(R.id.playIcon)

        init {
            itemView.setOnClickListener {
                // adapterPosition is RecyclerView.NO_POSITION (-1) while a holder is unbound or
                // pending, so getOrNull drops such taps instead of throwing.
                data.getOrNull(adapterPosition)?.let { callBack.callBack(itemView, it) }
            }
        }
    }

    interface CallBack {
        fun callBack(view: View, premiumData: PremiumData)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_premium, parent, false)
        )
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        // Set on every bind because holders are recycled; otherwise a picture page reusing a
        // video's holder would keep the play mark.
        holder.playIcon.visibility = if (item.type == DataType.Video) View.VISIBLE else View.GONE
        Glide.with(holder.premiumImage).load(item.url)
            .apply(RequestOptions().error(R.drawable.landscape_image_)).into(holder.premiumImage)
    }

    /**
     * Replaces the pages with a copy of data.
     */
    fun updateData(data: List<PremiumData>) {
        // Clears and refills the list in place, so anyone holding the list passed to the
        // constructor sees the new contents too; notifyDataSetChanged rebinds every page.
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }
}
