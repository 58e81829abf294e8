/*
 * Shows a palette of colour swatches in a RecyclerView. Each row paints its colour into a layer of
 * the item background and shows either its 1-based number or a completed icon. The adapter's
 * selectedIndex is shared with every view holder: bind enlarges and bolds the matching row, and a
 * click compares its tag with that index. A click on a new swatch changes the selection, rebinds
 * all rows and reports onColorSelected. A click on the swatch that is already selected reports
 * onColorLocated instead.
 */
package app.adapters

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView

import com.evrarel.pixelworld.R
import com.evrarel.pixelworld.bean.ColorPaint
import com.evrarel.pixelworld.music.SoundPoolPlayerUtil
import com.evrarel.pixelworld.utils.doAnalytics

import helper.ContextHelper

class ColorPoolAdapter(private var colors: List<ColorPaint>, val enableClick: () -> Boolean) : RecyclerView.Adapter<ColorPoolAdapter.ColorViewHolder>() {
    interface ColorSelectListener {
        fun onColorLocated(color: Int, index: Int)
        fun onColorSelected(color: Int, index: Int)
    }


    /**
     * While null, clicks still change the selection and play the sound, but nothing outside the
     * adapter is told.
     */
    private var listener: ColorSelectListener? = null
    /**
     * Set on attach to a quarter of the RecyclerView width; for example, 1080 px gives 270. It
     * stays 0 if the list has no width yet at attach time.
     */
    private var itemWidth: Int = 0
    /**
     * -1 matches no position, so every row renders in the unselected style.
     */
    private var selectedIndex = -1
    /**
     * Flipped on the first tagged click, so the first-selection event is logged once per adapter
     * instance.
     */
    private var hasSelected = false



    fun clearSelection() {
        selectedIndex = -1
        // A full rebind is needed because the old and new selected rows both change style.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return colors.size
    }

    /**
     * Indexes straight into colors, so an index outside 0 until size throws.
     */
    fun getColor(i: Int): Int {
        return colors[i].color
    }

    fun isCompleted(i: Int): Boolean {
        return colors[i].completed
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        itemWidth = recyclerView.width / 4
    }

    override fun onBindViewHolder(colorViewHolder: ColorViewHolder, i: Int) {
        colorViewHolder.bind(i)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ColorViewHolder {
        return ColorViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_color_pool, viewGroup, false))
    }

    fun setCallBack(colorSelectListener: ColorSelectListener) {
        listener = colorSelectListener
    }

    fun setSelectedIndex(i: Int) {
        // Only stores the index and does not notify, so the caller must refresh the list for it to
        // show.
        selectedIndex = i
    }

    fun setColors(list: List<ColorPaint>) {
        // Swaps the list without notifying; getItemCount and bind read the new list only after the
        // caller triggers a refresh.
        colors = list
    }

    // Black text on light colours, white text on dark ones
    fun contrastColor(color: Int): Int {
        // For example, pure red has a luminance of about 0.21, which is at most 0.5, so it gets
        // white text.
        return if (ColorUtils.calculateLuminance(color) > 0.5) Color.BLACK else Color.WHITE
    }

    inner class ColorViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        private val background: ImageView = view.findViewById(R.id.ivNumBg)
        private val numberText: TextView = view.findViewById(R.id.tvNum)
        private val completeIcon: ImageView = view.findViewById(R.id.ivComplete)
        private var position = 0

        init {
            background.setOnClickListener(this)
        }

        fun bind(i: Int) {
            position = i

            // Assumes the item's ImageView holds a LayerDrawable whose itemColor layer is a
            // GradientDrawable; any other drawable makes these casts throw.
            val layerDrawable = background.drawable as LayerDrawable
            val gradientDrawable = layerDrawable.findDrawableByLayerId(R.id.itemColor) as GradientDrawable
            gradientDrawable.setColor(getColor(position))

            if (isCompleted(position)) {
                numberText.visibility = View.GONE
                completeIcon.visibility = View.VISIBLE
            } else {
                numberText.visibility = View.VISIBLE
                completeIcon.visibility = View.GONE
                // Labels are 1-based: position 0 shows "1".
                numberText.text = (position + 1).toString()
                numberText.setTextColor(contrastColor(getColor(position)))
            }
            // The position is stored as the tag so onClick can read back which swatch was tapped.
            background.tag = position
            background.isSelected = position == this@ColorPoolAdapter.selectedIndex

            // Both branches set size, padding and typeface, because a recycled holder keeps the
            // values from its previous row. The selected row gets 18sp bold text with 3dp bottom
            // padding; other rows get 14sp normal text with 8dp.
            if (position == this@ColorPoolAdapter.selectedIndex) {
                numberText.textSize = 18f
                numberText.setPadding(0, 0, 0, ContextHelper.dpToPx(3))
                completeIcon.setPadding(0, 0, 0, ContextHelper.dpToPx(3))
                numberText.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            } else {
                numberText.textSize = 14f
                numberText.setPadding(0, 0, 0, ContextHelper.dpToPx(8))
                completeIcon.setPadding(0, 0, 0, ContextHelper.dpToPx(8))
                numberText.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
            }
        }

        override fun onClick(view: View) {
            // Checked before anything else, so when disabled there is no sound, no analytics and
            // no callback.
            if (!enableClick()) return

            if (view.tag != null) {
                SoundPoolPlayerUtil.playOld(ContextHelper.getContext(this), R.raw.sound_color)
                if (!hasSelected) {
                    doAnalytics.logEvent("填色_选色", null).logEventFacebook("color_select", null)
                    hasSelected = true
                }

                // The tag is parsed back from text. For example, tapping row 2 while selectedIndex
                // is -1 selects 2; tapping row 2 again takes the locate branch.
                val tag = view.tag.toString().toInt()
                if (tag != selectedIndex) {
                    selectedIndex = tag
                    notifyDataSetChanged()
                    doAnalytics.logEvent("填色_选色", null).logEventFacebook("color_select", null)
                    listener?.onColorSelected(getColor(tag), tag)
                } else {
                    doAnalytics.logEvent("填色_定位", null).logEventFacebook("color_locate", null)
                    listener?.onColorLocated(getColor(tag), tag)
                }
            }
        }
    }
}
