/*
 * Shows the four props in propNames order in a RecyclerView. Each bind reads the prop's stock from
 * GameProps and shows either a count badge or an ad label. A click passes three checks and then
 * reports the prop name and position. selectedPosition and isAnimating are read on each bind, so
 * callers must rebind the rows after changing them. While isAnimating is true, the selected row
 * spins a shared drawable through the single animator, which is cancelled on rebind or when the
 * adapter detaches.
 */
package com.evrarel.pixelworld.adapter

import android.animation.ValueAnimator
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.utils.CommonUtil
import com.evrarel.pixelworld.utils.GameProps
import helper.ContextHelper

class PropsAdapter(val enableClick: () -> Boolean, private val onItemClick: ((prop: String, pos: Int) -> Unit)?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * A single animator for the whole adapter, so starting a spinner on one row cancels the one
     * before it.
     */
    private var animator: ValueAnimator? = null
    /**
     * -1 means no row is selected.
     */
    var selectedPosition = -1
    var isAnimating = false
        private set
    /**
     * One drawable instance for all rows, whose level the animator drives.
     */
    private val rotateDrawable by lazy { ContextCompat.getDrawable(ContextHelper.getContext(this), R.drawable.progress_share_uploading) }
    val propNames = arrayOf("PROPS_WAND", "PROPS_MAGIC_BRUSH", "PROPS_BRUSH", "PROPS_BUCKET")

    override fun getItemCount(): Int = propNames.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PropsViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_props, parent, false)
        return PropsViewHolder(v)
    }

    fun bindItem(holder: PropsViewHolder, position: Int) {
        val item = propNames[position]
        holder.bind(item)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as PropsViewHolder, position)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Stops the infinitely repeating animator so it does not keep running after the list is
        // gone.
        animator?.cancel()
    }

    inner class PropsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val contentImage: ImageView = itemView.findViewById(R.id.ivContent)
        private val highLevelImage: ImageView = itemView.findViewById(R.id.ivHighLevel)
        private val countText: TextView = itemView.findViewById(R.id.tvNum)
        private val loadingImage: ImageView = itemView.findViewById(R.id.ivLoading)

        init {
            itemView.setOnClickListener {
                // The click only goes through when CommonUtil.isFastClick() returns true.
                if (!CommonUtil.isFastClick()) return@setOnClickListener
                // adapterPosition can be -1 while an item is being removed or a layout is pending,
                // and indexing propNames with it would throw.
                if (adapterPosition < 0 || adapterPosition >= propNames.size) return@setOnClickListener
                if (!enableClick()) return@setOnClickListener
                onItemClick?.invoke(propNames[adapterPosition], adapterPosition)
            }
        }

        fun bind(item: String) {
            // An unknown name gets a count of 0 and therefore shows the ad label.
            val count = when (item) {
                "PROPS_WAND" -> {
                    highLevelImage.visibility = View.VISIBLE
                    contentImage.setImageResource(R.drawable.toolbtn_magic)
                    GameProps.wandCount
                }
                "PROPS_MAGIC_BRUSH" -> {
                    highLevelImage.visibility = View.VISIBLE
                    contentImage.setImageResource(R.drawable.toolbtn_brush)
                    GameProps.magicBrushCount
                }
                "PROPS_BRUSH" -> {
                    highLevelImage.visibility = View.GONE
                    contentImage.setImageResource(R.drawable.toolbtn_gun)
                    GameProps.brushCount
                }
                "PROPS_BUCKET" -> {
                    highLevelImage.visibility = View.GONE
                    contentImage.setImageResource(R.drawable.toolbtn_bucket)
                    GameProps.bucketCount
                }
                else -> 0
            }

            if (count > 0) {
                // For example, 150 shows "99+" at 8dp and 42 shows "42" at 10dp.
                countText.text = if (count > 99) "99+" else count.toString()
                countText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, if (count > 99) 8f else 10f)
                countText.setBackgroundResource(R.drawable.img_toollabel_num)
            } else {
                // A count of 0 or less shows the ad tag.
                countText.setText(R.string.tag_ad)
                countText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                countText.setBackgroundResource(R.drawable.img_toollabel_ad)
            }

            // The selected look appears only when the prop is in stock.
            contentImage.isSelected = adapterPosition == selectedPosition && count > 0

            if (isAnimating && selectedPosition == adapterPosition) {
                // Clears the count so the spinner is not covered by text.
                countText.text = ""

                loadingImage.setImageDrawable(rotateDrawable)
                animator?.cancel()
                // 0 to 10000 is the full Drawable level range, so the drawable turns one full
                // cycle per second and repeats forever.
                val levelAnimator = ValueAnimator.ofInt(0, 10000)
                levelAnimator.interpolator = LinearInterpolator()
                levelAnimator.addUpdateListener {
                    rotateDrawable?.level = (it.animatedValue as Int)
                }
                levelAnimator.repeatCount = ValueAnimator.INFINITE
                levelAnimator.duration = 1000
                levelAnimator.start()
                animator = levelAnimator
            } else {
                // Holders are recycled, so rows that are not spinning must drop any spinner they
                // showed before.
                loadingImage.setImageDrawable(null)
            }
        }
    }
}
