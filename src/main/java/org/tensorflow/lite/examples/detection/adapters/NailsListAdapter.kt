/*
 * Shows a list of nail colour chips, painting each from its item's colour code string and
 * enlarging the one the user picked. A tap records that row as the only entry in sparseArray,
 * passes the item to callBack and redraws every row, so onBindViewHolder can rescale both the old
 * and the new choice. updateData resets the selection together with the data, and
 * ifAnyItemSelected lets callers check whether a choice currently exists.
 */
package org.tensorflow.lite.examples.detection.adapters

import android.content.Context
import android.graphics.Color
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.rest.models.brands.ColorsItem

class NailsListAdapter(
    contextt: Context,
    var data: MutableList<ColorsItem>,
    var callBack: CallBack
) : RecyclerView.Adapter<NailsListAdapter.ViewHolder>() {

    var contextt: Context = contextt
    var sparseArray = SparseBooleanArray()


    /**
     * Checks stored values rather than the map size; right after updateData the map is empty and
     * this returns false.
     */
    fun ifAnyItemSelected(): Boolean {
        for (i in 0 until sparseArray.size())
            if (sparseArray.get(sparseArray.keyAt(i)))
                return true
        return false
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var colorNail: ImageView = itemView.findViewById(R.id.colorNail)
        var roundChip: RelativeLayout = itemView.findViewById(R.id.roundChip)
        init {
            colorNail.setOnClickListener {
                val colorsItem = data.getOrNull(adapterPosition)
                if (colorsItem != null) {
                    // Clearing first keeps a single selection; the position is taken at tap time,
                    // and getOrNull ignores a tap while it is -1.
                    sparseArray.clear()
                    sparseArray.put(adapterPosition, true)
                    callBack.callBack(colorsItem)
                    notifyDataSetChanged()
                }
            }
        }

        var root_: CardView = itemView.findViewById(R.id.root_)

    }

    interface CallBack {
        fun callBack(colorsItem: ColorsItem)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_nails, parent, false)
        )

    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var item = data.getOrNull(position)
        item?.let {
            // A code that Color.parseColor rejects, such as "blue1", is silently skipped.
            try {
                holder.colorNail.setBackgroundColor(Color.parseColor(it.code))
            } catch (e: Exception) {
            }
            // Selection scaling only runs when an item exists for this position.
            if (sparseArray.get(position, false)) {
                holder.root_.scaleX = 1.15F
                holder.root_.scaleY = 1.15F
            } else {
                holder.root_.scaleX = 1F
                holder.root_.scaleY = 1F

            }
        }

    }

    fun updateData(it: List<ColorsItem>) {
        // The selection is cleared because its keys are positions in the old list.
        sparseArray.clear()
        data.clear()
        data.addAll(it)
        notifyDataSetChanged()
    }
}
