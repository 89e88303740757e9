/*
 * Shows nail pattern images on cards whose background colour comes from each item's background
 * string, and tracks which pattern the user picked. A tap on an image starts a Glide bitmap load
 * on the network executor, stores the result in AppController.patternBitmap, and then, on the main
 * thread, marks that row as the only selected one, reports the item through the callback and
 * redraws. onBindViewHolder reads the selection from sparseArray and enlarges the selected card.
 * updateData swaps the list contents in place.
 */
package org.tensorflow.lite.examples.detection.adapters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.Log
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import org.tensorflow.lite.examples.detection.AppController
import org.tensorflow.lite.examples.detection.R
import org.tensorflow.lite.examples.detection.rest.models.nailPattern.PatternListItem
import org.tensorflow.lite.examples.detection.utils.AppExecutors

class NailPatternListAdapter(
    requireContext: Context,
    var data: MutableList<PatternListItem>,
    var nailPatternListAdapterCallBack: NailPatternListAdapterCallBack?
) :
    RecyclerView.Adapter<NailPatternListAdapter.ViewHolder>() {

    /**
     * Keyed by adapter position; every tap clears it before putting one true entry, so after a tap
     * at most one position reads as selected.
     */
    var sparseArray = SparseBooleanArray()

    var appExecutors = AppExecutors()


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var colorNailPattern: ImageView = itemView.findViewById(R.id.colorNailPattern)
        var root_: CardView = itemView.findViewById(R.id.root_)


        init {
            colorNailPattern.setOnClickListener {
                val pattern = data.getOrNull(adapterPosition)
                if (pattern != null)
                    // patternBitmap is nulled before loading so readers never see the previous
                    // pattern's bitmap while the new one is loading.
                    appExecutors?.networkIO()?.execute {
                        try {
                            AppController.patternBitmap = null
                            Glide
                                .with(colorNailPattern)
                                .asBitmap()
                                .load(pattern.image)
                                .into(object : CustomTarget<Bitmap>() {
                                    override fun onResourceReady(
                                        resource: Bitmap,
                                        transition: Transition<in Bitmap>?
                                    ) {
                                        AppController.patternBitmap = resource
                                        // Selection and callback wait until the bitmap is ready,
                                        // so the callback can read AppController.patternBitmap for
                                        // this pattern.
                                        updateAdapterList(pattern)
                                    }

                                    override fun onLoadCleared(placeholder: Drawable?) {

                                    }

                                })

                        } catch (e: Exception) {
                            // If starting the load throws, the item is still selected and
                            // reported, with patternBitmap left null.
                            updateAdapterList(pattern)
                        }


                    }
            }
        }

        @Synchronized
        private fun updateAdapterList(it: PatternListItem) {
            // adapterPosition is read when this runs, not at tap time; if the holder is no longer
            // bound it is -1 and no visible row ends up selected.
            appExecutors.mainThread()?.execute {
                sparseArray.clear()
                sparseArray.put(adapterPosition, true)
                nailPatternListAdapterCallBack?.nailPatternListAdapterCallBack(it)
                notifyDataSetChanged()
            }
        }

        // Declared nullable, so binding skips the background colour when the layout has no view
        // with this id.
        var cardBackGroundColor: CardView? = itemView.findViewById(R.id.cardBackGroundColor)

    }


    /**
     * Called on the main thread with the tapped item, after the selection is updated.
     */
    interface NailPatternListAdapterCallBack {
        fun nailPatternListAdapterCallBack(it: PatternListItem)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_pattern, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var item = data.getOrNull(position)
        if (item != null) {
            Glide
                .with(holder.colorNailPattern)
                .load(item.image)
                .into(holder.colorNailPattern)

        }
        // Holders are recycled, so unselected rows must be reset to scale 1 explicitly, not only
        // the selected one enlarged.
        if (sparseArray.get(position, false)) {
            holder.root_.scaleX = 1.15F
            holder.root_.scaleY = 1.15F
        } else {
            holder.root_.scaleX = 1F
            holder.root_.scaleY = 1F
        }
        // For example, a background of "#FF0000" gives opaque red; a null or unparseable value
        // throws and falls back to #FFEB3B.
        val color = try {
            Color.parseColor(item?.background)
        } catch (e: Exception) {
            Log.i("test", "exception man")
            Color.parseColor("#FFEB3B")
        }
        holder.cardBackGroundColor?.setCardBackgroundColor(color)
    }

    /**
     * Mutates the list passed to the constructor rather than replacing the reference.
     */
    fun updateData(patternsData: List<PatternListItem>) {
        data.clear()
        data.addAll(patternsData)
        notifyDataSetChanged()
    }
}
