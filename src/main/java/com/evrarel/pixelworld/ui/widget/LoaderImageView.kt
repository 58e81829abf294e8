/*
 * An ImageView that shows a bitmap asset by name. Setting the name asks the bitmap manager for the
 * asset, and its callback installs the image. If drawing throws while the shown bitmap is
 * recycled, the same load runs again.
 */
package com.evrarel.pixelworld.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import app.bitmap.BitmapManagerProvider

class LoaderImageView : AppCompatImageView {
    private var assetsName: String? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    fun getAssetsName(): String? {
        return assetsName
    }

    fun setAssetsName(name: String?) {
        assetsName = name
        loadAssetsImage()
    }

    private fun loadAssetsImage() {
        // A null or empty name loads nothing and leaves the current image in place.
        if (assetsName != null && assetsName!!.length > 0) {
            val bitmapMgr = BitmapManagerProvider.getFromView(this)
            // The callback clears the drawable's paint flags, turning off bitmap filtering and
            // anti-aliasing so scaled pixels stay hard-edged.
            bitmapMgr.loadAsset(assetsName!!, {
                setImageBitmap(it)
                (drawable as? BitmapDrawable)?.paint?.flags = 0
            })
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Every throwable from drawing is caught. A reload only happens when the current bitmap is
        // recycled; other errors just leave the frame undrawn.
        try {
            super.onDraw(canvas)
        } catch (t: Throwable) {
            // Reload the asset when the shown bitmap was recycled elsewhere
            val bd = drawable as? BitmapDrawable
            val bitmap = bd?.bitmap
            if (bitmap != null && bitmap.isRecycled) {
                loadAssetsImage()
            }
        }
    }
}
