/*
 * Shows four game tools in a fixed order, each with its icon, an optional high-level badge and a
 * stock count read from GameProps. A positive count appears as a number capped at "99+". A zero
 * count shows an ad label on a different background. Clicks pass a debounce check and the
 * enableClick gate, then report the tool name and position through onItemClick. The selected
 * position is set by the caller; when isAnimating is true, binding the selected row starts an
 * endlessly repeating level animation on one shared progress drawable, and detaching cancels it.
 */
package app.adapters

import android.animation.ValueAnimator
import android.graphics.drawable.Drawable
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

class PropsAdapter(val enableClick: () -> Boolean, private val onItemClick: ((String, Int) -> Unit)?) : RecyclerView.Adapter<PropsAdapter.PropsViewHolder>() {
    /**
     * This order fixes the positions: 0 is the wand and 3 is the bucket. It also makes
     * getItemCount return 4.
     */
    private val propNames = arrayOf("PROPS_WAND", "PROPS_MAGIC_BRUSH", "PROPS_BRUSH", "PROPS_BUCKET")
    private var selectedPosition = -1
    /**
     * Only one animator is kept, so starting a new one in bind first cancels the previous one.
     */
    private var animator: ValueAnimator? = null

    /**
     * Loaded on first use and shared by every holder, so any row showing it displays the same
     * animated level.
     */
    private val progressDrawable: Drawable? by lazy<Drawable?> {
        ContextCompat.getDrawable(ContextHelper.getContext(this@PropsAdapter), R.drawable.progress_share_uploading)
    }
    
    var isAnimating: Boolean = false
        /**
         * Only the adapter can assign it; bind reads it to decide whether the selected row shows
         * the loading state.
         */
        private set

    override fun getItemCount(): Int = propNames.size

    override fun onBindViewHolder(viewHolder: PropsViewHolder, i: Int) {
        viewHolder.bind(propNames[i])
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): PropsViewHolder {
        return PropsViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_props, viewGroup, false))
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Without this, the infinite animator would keep running after the list is gone.
        animator?.cancel()
    }

    // The JVM name getPropNames would clash with the getter of propNames.
    @JvmName("propNamesOf")
    fun getPropNames(): Array<out String> = this.propNames

    fun getSelectedPosition(): Int = this.selectedPosition

    fun setSelectedPosition(position: Int) {
        // Stores the value without notifying; the highlight changes only when rows are rebound.
        selectedPosition = position
    }

    inner class PropsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val countText: TextView = view.findViewById(R.id.tvNum)
        private val highLevelBadge: ImageView = view.findViewById(R.id.ivHighLevel)
        private val icon: ImageView = view.findViewById(R.id.ivContent)
        private val loadingIcon: ImageView = view.findViewById(R.id.ivLoading)

        init {
            itemView.setOnClickListener { v ->
                handleClick(v)
            }
        }

        private fun handleClick(view: View) {
            // The click continues only when CommonUtil.isFastClick() returns true.
            if (!CommonUtil.isFastClick()) return
            val adapterPosition = adapterPosition
            // adapterPosition is -1 while the holder has no position, such as during removal, and
            // this range check rejects it.
            if (adapterPosition >= 0 && adapterPosition < getPropNames().size) {
                if (!enableClick()) return
                onItemClick?.invoke(getPropNames()[adapterPosition], adapterPosition)
            }
        }

        private fun updateProgressLevel(valueAnimator: ValueAnimator) {
            // The animator's 0 to 10000 output maps straight onto the drawable level range.
            progressDrawable?.level = valueAnimator.animatedValue as Int
        }

        fun bind(item: String) {
            // Stays 0 for a name not listed below, so such an item would show the ad label.
            var count: Int = 0
            when (item) {
                "PROPS_BUCKET" -> {
                    highLevelBadge.visibility = View.GONE
                    icon.setImageResource(R.drawable.toolbtn_bucket)
                    count = GameProps.bucketCount
                }
                "PROPS_BRUSH" -> {
                    highLevelBadge.visibility = View.GONE
                    icon.setImageResource(R.drawable.toolbtn_gun)
                    count = GameProps.brushCount
                }
                "PROPS_WAND" -> {
                    highLevelBadge.visibility = View.VISIBLE
                    icon.setImageResource(R.drawable.toolbtn_magic)
                    count = GameProps.wandCount
                }
                "PROPS_MAGIC_BRUSH" -> {
                    highLevelBadge.visibility = View.VISIBLE
                    icon.setImageResource(R.drawable.toolbtn_brush)
                    count = GameProps.magicBrushCount
                }

            }

            if (count > 0) {
                // For example, 150 shows "99+" at 8dp and 42 shows "42" at 10dp.
                countText.text = if (count > 99) "99+" else count.toString()
                countText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, if (count > 99) 8.0f else 10.0f)
                countText.setBackgroundResource(R.drawable.img_toollabel_num)
            } else {
                countText.setText(R.string.tag_ad)
                countText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                countText.setBackgroundResource(R.drawable.img_toollabel_ad)
            }
            // A selected tool with zero stock is not highlighted.
            icon.isSelected = adapterPosition == getSelectedPosition() && count > 0
            
            // Show a looping progress animation on the selected item while busy
            if (isAnimating && getSelectedPosition() == adapterPosition) {
                // Blanks the count so only the progress drawable shows.
                countText.text = ""
                loadingIcon.setImageDrawable(progressDrawable)
                animator?.cancel()
                // Runs linearly from 0 to 10000 in 1000 ms and repeats forever, so the level makes
                // one full sweep per second.
                val levelAnimator = ValueAnimator.ofInt(0, 10000)
                levelAnimator.interpolator = LinearInterpolator()
                levelAnimator.addUpdateListener(this@PropsViewHolder::updateProgressLevel)
                levelAnimator.repeatCount = ValueAnimator.INFINITE
                levelAnimator.duration = 1000
                levelAnimator.start()
                animator = levelAnimator
            } else {
                // Clears the loading image so a recycled holder does not keep it.
                loadingIcon.setImageDrawable(null)
            }
        }
    }
}
