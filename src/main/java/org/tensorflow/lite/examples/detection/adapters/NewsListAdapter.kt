package org.tensorflow.lite.examples.detection.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import org.tensorflow.lite.examples.detection.R

class NewsListAdapter(
    requireContext: Context,
    var data: MutableList<String>,
    var callBack: CallBack,
) :
    RecyclerView.Adapter<NewsListAdapter.ViewHolder>() {
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.title)
        var root_: ConstraintLayout = itemView.findViewById(R.id.root_)


        init {
            root_.setOnClickListener {

                // Passes the title string at the holder's current position, not the one it had
                // when bound. Before the list is laid out again after updateData the position is
                // -1, and getOrNull makes such a tap do nothing.
                data.getOrNull(adapterPosition)?.let { callBack.callBack(it) }
            }
        }
    }

    interface CallBack {
        fun callBack(it: String)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_news, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions come from getItemCount, so they stay within data's bounds.
        val item = data[position]
        holder.title.text = item
    }

    /**
     * The list given to the constructor is cleared and refilled in place, not replaced.
     */
    fun updateData(data: List<String>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }
}
