/*
 * Lists ModelStore entries as item_shops rows that show each store's name and street. A tapped row
 * is resolved by its current adapter position and passed to ShopListCallBack. updateData empties
 * the held list in place, copies in the new stores and refreshes all rows.
 */
package org.tensorflow.lite.examples.detection.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.rest.models.stores.ModelStore

class ShopListAdapter(
    contextt: Context,
    var data: MutableList<ModelStore>,
    var shopListCallBack: ShopListCallBack
) : RecyclerView.Adapter<ShopListAdapter.ViewHolder>() {

    var contextt: Context = contextt

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title = itemView.findViewById<TextView>(R.id.title)
        var subTitle = itemView.findViewById<TextView>(R.id.subTitle)
        var root_ = itemView.findViewById<LinearLayout>(R.id.root_)

        init {
            root_.setOnClickListener {
                // adapterPosition is -1 when the holder has no position. getOrNull returns null
                // for it, so the tap is dropped.
                data.getOrNull(adapterPosition)?.let { shopListCallBack.shopListCallBack(it) }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_shops, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // get throws for an index outside the list. RecyclerView only binds positions below
        // getItemCount, which is the size of this same list.
        data.get(position).let {
            holder.title.text = it.storeName
            holder.subTitle.text = it.street
        }
    }

    fun updateData(data: MutableList<ModelStore>?) {
        this.data.clear()
        // A null argument just empties the list, which leaves zero rows after the refresh.
        data?.let { this.data.addAll(it) }
        notifyDataSetChanged()
    }

    interface ShopListCallBack {
        fun shopListCallBack(it: ModelStore)
    }
}
