/*
 * Draws a townlet scene onto a canvas at the current scale: the work bitmaps, an optional person
 * bitmap and NPC gift icons. It can also save that scene as a PNG. renderBitmap draws through
 * drawItems into a bitmap the size of the view, and getTownletBitmap writes that bitmap to the
 * townlet's drawCacheFile and returns it. The view's own onDraw runs only the ImageView drawing
 * and swallows any throwable it raises.
 */
package com.evrarel.pixelworld.drawboard

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.ImageView
import app.bitmap.BitmapCache
import app.bitmap.BitmapManagerProvider
import com.evrarel.pixelworld.bean.ComponentImage
import com.evrarel.pixelworld.bean.DrawWork
import com.evrarel.pixelworld.bean.Gift
import com.evrarel.pixelworld.bean.Townlet
import com.evrarel.pixelworld.utils.BitmapUtil
import java.io.FileOutputStream
import java.io.IOException

class DrawingItemImgView(context: Context, attrs: AttributeSet) : ImageView(context, attrs){

    private var scale: Float = 0f
    private var townlet: Townlet? = null
    private var drawWorks: List<DrawWork>? = null
    private var overlayAlpha: Int? = null
    private var personBitmap: Bitmap? = null

    private val pendingWorks = ArrayList<DrawWork>()
    private val loadThreshold = 5
    private var loadCount: Int? = 0


    private val bitmapPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val alphaPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val images: HashMap<String, ComponentImage> = HashMap()

    init {
        initView(context)
    }

    /**
     * Walks drawWorks from the end. The person is drawn once, just before the first work whose
     * level is below the person's level, so those works paint over the person. If no work
     * qualifies, the person is drawn after all works. A null drawWorks draws nothing at all. A
     * null personBitmap leaves personDrawn false and skips the person in both places.
     */
    private fun drawItems(canvas: Canvas) {
        // The person bitmap is drawn once, before the first work below the person's level
        var personDrawn = false
        val workImgs = drawWorks ?: return
        for (i in workImgs.indices.reversed()){
            val work = workImgs[i]
            townlet?.let { town ->
                if (town.person != null){
                    if(work.level < (town.person?.level?:0f)){
                        if(!personDrawn) {
                            personBitmap?.let {
                                BitmapUtil.drawCancas(canvas, it, scale, town.person!!.mapx.toFloat(), town.person!!.mapy.toFloat(), bitmapPaint)
                                personDrawn = true
                            }
                        }
                    }
                }
            }
            val image = images[work.uuid] ?: continue
            // Repeat works request their bitmap at the current scale, and all other works at 0f.
            val bitmap = BitmapCache.getInstance().getWorkBitmap(image.work, !image.work.hasDrawCache, if(image.work.isRepeat) scale else 0f)!!
            image.work.width = bitmap.width
            image.work.height = bitmap.height
            BitmapUtil.drawCancas(canvas, bitmap, scale, image.work.mapx.toFloat(), image.work.mapy.toFloat(), bitmapPaint)
            // The gift is placed at workWidth plus gift.x across and at gift.y down, not offset
            // from mapx or mapy.
            if (image.work.isNPC && image.work.hasCompletedReward == false) {
                image.work.gift?.let { gift ->
                    val giftBitmap = loadGiftBitmap(image.work, gift)!!
                    BitmapUtil.drawCancas(canvas, giftBitmap, scale, (image.work.workWidth + gift.x).toFloat(), gift.y.toFloat(), bitmapPaint)
                }
            }
            // Repaints the same bitmap with the progress alpha. A null overlayAlpha gives alpha 0,
            // so nothing is drawn.
            if (!image.work.clickable) {
                if(overlayAlpha == null || overlayAlpha != 0) {
                    alphaPaint.alpha = overlayAlpha?:0
                    if(alphaPaint.alpha != 0) {
                        BitmapUtil.drawCancas(canvas, bitmap, scale, image.work.mapx.toFloat(), image.work.mapy.toFloat(), alphaPaint)
                    }
                }
            }
        }
        if (!personDrawn) {
            townlet?.let { town ->
                if (town.person != null){
                    if(!personDrawn) {
                        personBitmap?.let {
                            BitmapUtil.drawCancas(canvas, it, scale, town.person!!.mapx.toFloat(), town.person!!.mapy.toFloat(), bitmapPaint)
                        }
                    }
                }
            }
        }
    }

    private fun initView(context: Context) {

    }

    /**
     * Uses the finished asset once the work is drawCompleted, otherwise the normal one. It loads
     * synchronously, while drawing.
     */
    private fun loadGiftBitmap(work: DrawWork, gift: Gift): Bitmap? {
        return if(work.drawCompleted) BitmapManagerProvider.getFromView(this).loadAssetSync(gift.assetsFinish)
        else BitmapManagerProvider.getFromView(this).loadAssetSync(gift.assetsNormal)
    }

    /**
     * Needs a laid-out view, because width and height come from the view and Bitmap.createBitmap
     * rejects a size of zero.
     */
    private fun renderBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.FILL

        val canvas = Canvas(bitmap)

        drawItems(canvas)

        return bitmap
    }

    /**
     * Requires townlet to be set. The rendered bitmap is written as PNG, which ignores the quality
     * argument, and is also returned to the caller.
     */
    @Throws(IOException::class)
    fun getTownletBitmap(): Bitmap {
        val result = renderBitmap()
        val file = townlet!!.drawCacheFile
        val out = FileOutputStream(file)
        result.compress(Bitmap.CompressFormat.PNG, 0, out)
        out.flush()
        out.close()
        return result
    }


    /**
     * Any throwable from the ImageView's own drawing is discarded. The works are not drawn here;
     * they are drawn only through renderBitmap.
     */
    override fun onDraw(canvas: Canvas) {
        try {
            super.onDraw(canvas)
        }catch (e: Throwable){}
    }


}
