/*
 * Provides bitmap helpers for a pixel-art drawing screen. Converters draw an input bitmap into a
 * new one through a colour matrix, a scale or horizontal repetition. Draw helpers place or tile a
 * bitmap on the caller's Canvas, with positions multiplied by a scale factor. Comparators order
 * draw lists, and lookups read screen size and navigation-bar height. Most converters pass the
 * input to ContextHelper.recycle after drawing, except getColorBitmap and getGrayBitmap with
 * isRecycle false. The only shared state is the cached screen width and height, filled lazily from
 * the display or set by callers.
 */
package com.evrarel.pixelworld.utils

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.RectF
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.ViewConfiguration
import android.view.WindowManager


import com.evrarel.pixelworld.bean.DrawMap
import com.evrarel.pixelworld.bean.DrawWork
import helper.ContextHelper

/**
 * Every function touching `ContextHelper.recycle` calls it only after the draw has finished
 * reading that bitmap; keep that order.
 */
class BitmapUtil private constructor() {

    companion object {

        /**
         * Cached screen size shared by the pixel getters and setters below; 0 means not read yet.
         */
        private var widthPx = 0
        private var heightPx = 0
        /**
         * 缩放Bitmap
         */
        fun createCircleImage(source: Bitmap, mScale: Float?): Bitmap {
            val paint = Paint()
            // Target size is the source size times mScale, truncated: a 100x50 source at 1.5 gives
            // 150x75. A null mScale throws at the !! before anything is created.
            val target = Bitmap.createBitmap(
                (source.width * mScale!!).toInt(),
                (source.height * mScale).toInt(), Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(target)
            val dst = RectF(0f, 0f, source.width * mScale, source.height * mScale)
            // Flags 0 turns bitmap filtering and anti-aliasing off, and the 0,0 draw filter
            // changes nothing, so enlarged pixels stay hard-edged blocks.
            paint.flags = 0
            canvas.drawFilter = PaintFlagsDrawFilter(0, 0)
            canvas.drawBitmap(source, null, dst, paint)
            ContextHelper.recycle(source)
            return target
        }

        /**
         * 取黑的bitmap
         */
        fun getBlackBitmap(mBitmap: Bitmap): Bitmap {
            // Same size as the input, always ARGB_8888 whatever the input's config.
            val rBitmap = Bitmap.createBitmap(
                mBitmap.width,
                mBitmap.height,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(rBitmap)
            val paint = Paint()
            // The matrix zeroes red, green and blue and copies alpha (fourth row 0,0,0,1,0), so
            // the result is a black silhouette with the input's transparency.
            val cm = ColorMatrix(
                floatArrayOf(0f, 0f, 0f, 0f, 0f,
                    0f, 0f, 0f, 0f, 0f,
                    0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 0f)
            )
            paint.colorFilter = ColorMatrixColorFilter(cm)
            paint.isAntiAlias = true
            // Unlike the scaling helpers, this draw filter turns anti-aliasing and bitmap
            // filtering on.
            canvas.drawFilter = PaintFlagsDrawFilter(
                0,
                Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
            )
            canvas.drawBitmap(mBitmap, 0f, 0f, paint)
            ContextHelper.recycle(mBitmap)
            return rBitmap
        }

        fun getColorBitmap(
            baseBitmap: Bitmap,
            r: Float,
            g: Float,
            b: Float,
            alpha: Float
        ): Bitmap {

            // Keeps the input's config, while the other converters force ARGB_8888.
            val bmp: Bitmap = Bitmap.createBitmap(baseBitmap.width, baseBitmap.height, baseBitmap.config)
            val canvas = Canvas(bmp)
            val paint = Paint()

            // Each channel is multiplied by its argument over 128: 128 leaves it unchanged, 64
            // halves it, and 255 nearly doubles it, with results clamped at 255. Alpha is scaled
            // the same way.
            var tr = r / 128f
            var tg = g / 128f
            var tb = b / 128f

            Log.i("main", "R：G：B=$tr：$tg：$tb")

            val colorMatrix = floatArrayOf(
                tr, 0f, 0f, 0f, 0f,
                0f, tg, 0f, 0f, 0f,
                0f, 0f, tb, 0f, 0f,
                0f, 0f, 0f, alpha / 128f, 0f
            )
            val radiusBulbColorMatrix = ColorMatrix()
            radiusBulbColorMatrix.set(colorMatrix)

            // The filter is built from the float array directly, and the identity Matrix draws the
            // input at the origin at full size.
            paint.colorFilter = ColorMatrixColorFilter(colorMatrix)
            val matrix = Matrix()
            // baseBitmap is not passed to ContextHelper.recycle here, unlike the other converters.
            canvas.drawBitmap(baseBitmap, matrix, paint)
            return bmp
        }

        fun decodeBitmapFromAssets(assetsName: String): Bitmap? {
            var bitmap: Bitmap? = null
            try {
                // The path is AssetsUtil.materialsworksDes followed by assetsName. Any failure to
                // open or decode leaves the result null, so callers must handle null.
                bitmap = BitmapFactory.decodeStream(ContextHelper.getContext(this).getAssets().open(AssetsUtil.materialsworksDes + assetsName))
            }catch (e: Exception) {
            }
            return bitmap
        }

        fun decodeSampledBitmapFromResource(res: Resources, resId: Int, reqWidth: Int, reqHeight: Int): Bitmap {

            // First decode with inJustDecodeBounds=true to check dimensions
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            // This pass only fills options.outWidth and outHeight, which calculateInSampleSize
            // reads; no pixels are returned.
            BitmapFactory.decodeResource(res, resId, options)

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false
            return BitmapFactory.decodeResource(res, resId, options)
        }

        /**
         * 计算出所需要压缩的大小
         */
        private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
            val height = options.outHeight
            val width = options.outWidth
            var inSampleSize = 1
            if (height > reqHeight || width > reqWidth) {
                val halfWidth = width / 2
                val halfHeight = height / 2
                // Only powers of two come out. Example: 4000x3000 with a request of 1000x750 gives
                // halves of 2000x1500. 2000/1 exceeds 1000 and 1500/1 exceeds 750, so the value
                // becomes 2. 2000/2 is not above 1000, so 2 is returned and decoding yields
                // 2000x1500.
                while (halfWidth / inSampleSize > reqWidth && halfHeight / inSampleSize > reqHeight) {
                    inSampleSize *= 2
                }
            }
            return inSampleSize
        }

        fun getWidthPixels(): Int {
            // The width is re-read from the display's real metrics, which include the system bars,
            // whenever it is 0 or the cached height is not smaller. A cached value therefore
            // survives only while width exceeds height. Example: 1920 wide by 1080 tall is
            // returned from the cache, but 1080 wide by 2340 tall is re-read on every call.
            if(widthPx==0||heightPx>= widthPx) {
                val dm = DisplayMetrics()
                (ContextHelper.getContext(this).getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(dm)
                widthPx = dm.widthPixels
            }
            return widthPx
        }

        fun getHeightPixels(): Int {
            // Same condition as getWidthPixels, but only heightPx is refreshed here.
            if(heightPx==0||heightPx>= widthPx) {
                val dm = DisplayMetrics()
                (ContextHelper.getContext(this).getSystemService(Context.WINDOW_SERVICE) as WindowManager).
                defaultDisplay.getRealMetrics(dm)
                heightPx = dm.heightPixels
            }
            return heightPx
        }

        fun setWidthPixels(width: Int) {
            // Overrides the cache; getWidthPixels still re-reads if this width is 0 or not above
            // the cached height.
            widthPx = width
        }

        fun setHeightPixels(height: Int) {
            heightPx = height
        }

        fun getNavigationBarHeight(context: Context): Int {
            if (hasNavBar(context)) {
                val resources = context.resources
                // The platform dimen is looked up by name; the result is 0 when no bar is detected
                // or the resource is missing.
                val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
                if (resourceId > 0) {
                    //获取NavigationBar的高度
                    return resources.getDimensionPixelSize(resourceId)
                }
            }
            return 0
        }

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        fun hasNavBar(context: Context): Boolean {
            val res: Resources = context.getResources()
            //获取屏幕资源id
            val resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android")
            // When the platform bool exists, the qemu.hw.mainkeys property can override it: "1"
            // forces no bar and "0" forces one. Any other value or null keeps the resource value.
            if (resourceId != 0) {
                var hasNav = res.getBoolean(resourceId)
                // check override flag
                val sNavBarOverride: String? = navBarOverride
                if ("1" == sNavBarOverride) {
                    hasNav = false
                } else if ("0" == sNavBarOverride) {
                    hasNav = true
                }
                return hasNav
            } else { // fallback
                // Without the resource, a device lacking a permanent menu key is assumed to show a
                // navigation bar.
                return !ViewConfiguration.get(context).hasPermanentMenuKey()
            }
        }

        private val navBarOverride: String?
            @SuppressLint("PrivateApi")
            get() {
                var override: String? = null
                try {
                    // SystemProperties is a hidden platform class reached by reflection. Any
                    // Throwable, such as a missing class or method or a failed cast, leaves the
                    // override null.
                    val c = Class.forName("android.os.SystemProperties")
                    val m = c.getDeclaredMethod("get", String::class.java)
                    m.isAccessible = true
                    override = m.invoke(null, "qemu.hw.mainkeys") as String
                } catch (e: Throwable) {
                }
                return override
            }

        fun getGrayBitmap(mBitmap: Bitmap, isRecycle: Boolean = true): Bitmap {
            var grayBitmap: Bitmap? = null // 灰度后的图片

            // 创建一个与所给位图一样宽劲的灰度位图
            grayBitmap = Bitmap.createBitmap(
                mBitmap.width,
                mBitmap.height, Bitmap.Config.ARGB_8888
            ) // 选择颜色优化ARGB_8888

            // 创建一个Canvas对象
            val canvas = Canvas(grayBitmap)
            val paint = Paint()
            val colorMatrix = ColorMatrix()
            // Saturation 0 turns each pixel into a weighted gray of its colour while keeping its
            // alpha.
            colorMatrix.setSaturation(0f)
            val colorMatrixFilter = ColorMatrixColorFilter(colorMatrix)
            paint.colorFilter = colorMatrixFilter
            paint.setAntiAlias(true)
            //设置过滤
            canvas.setDrawFilter(
                PaintFlagsDrawFilter(
                    0,
                    Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
                )
            )

            canvas.drawBitmap(mBitmap, 0f, 0f, paint)

            // isRecycle defaults to true; pass false to skip ContextHelper.recycle on the input.
            if (isRecycle) {
                ContextHelper.recycle(mBitmap)
            }

            return grayBitmap
        }

        /**
         *
         * @param bitmap 镜子
         *
         * @param mScale 当前变大的倍数
         *
         * @param x 位置的百分比乘以当前的大小
         *
         * @param y 位置的百分比乘以当前的大小
         *
         */
        fun drawCancasBulb(canvas: Canvas, bitmap: Bitmap, mScale: Float, x: Float, y: Float, mPaint: Paint) {
            // Only the position scales with mScale; the bitmap keeps its own pixel size. Example:
            // a 10x10 bitmap with mScale 3, x 2 and y 4 fills (6,12)-(16,22).
            val dst = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
            dst.offset(x * mScale, y * mScale)
            // Setting flags to 0 on the next line clears the filter bit again, so the draw ends up
            // unfiltered.
            mPaint.isFilterBitmap = true
            mPaint.flags = 0
            canvas.drawFilter = PaintFlagsDrawFilter(0, 0)
            canvas.drawBitmap(bitmap, null, dst, mPaint)
        }

        fun drawCancas(canvas: Canvas, bitmap: Bitmap, mScale: Float, x: Float, y: Float, mPaint: Paint) {

            // Here both size and position scale: the same 10x10 bitmap with mScale 3, x 2 and y 4
            // fills (6,12)-(36,42).
            val dst = RectF(0f, 0f, bitmap.width * mScale, bitmap.height * mScale)
            dst.offset(x * mScale, y * mScale)
            mPaint.isFilterBitmap = true
            mPaint.flags = 0
            canvas.drawFilter = PaintFlagsDrawFilter(0, 0)
            canvas.drawBitmap(bitmap, null, dst, mPaint)
        }

        fun getSortDatas(data: MutableList<DrawWork>) : MutableList<DrawWork> {
            // Sorts in place by level ascending, then by mapx ascending when levels are equal, and
            // returns the same list. Levels are compared by sign, so fractional differences like
            // 0.5 still order correctly.
            data.sortWith { o1, o2 ->
                val compare = o1.level - o2.level
                var order = 0
                if(compare==0f) {
                    order = (o1.mapx - o2.mapx)
                }else{
                    if (compare < 0f) {
                        order = -1
                    } else {
                        order = 1
                    }
                }
                order
            }
            return data
        }

        fun getSortDatasByMaps(data: MutableList<DrawMap>) {
            // Same ordering as getSortDatas, applied to DrawMap items in place with no return
            // value.
            data.sortWith { o1, o2 ->
                val compare = o1.level - o2.level
                var order = 0
                if(compare==0f) {
                    order =  (o1.mapx - o2.mapx)
                }else{
                    if (compare < 0f) {
                        order =  -1
                    } else {
                        order =  1
                    }
                }
                order
            }
        }

        /**
         * Orders by the last path segment up to its first dot. A longer stem sorts after a shorter
         * one, and equal lengths compare as text, so "9.png" comes before "10.png". A name with no
         * dot counts as an empty stem, and empty stems sort first.
         */
        fun getSortDatasByAnim(data: MutableList<String>) {
            data.sortWith { o1, o2 ->

                val parts1 = o1.split("/")
                // Only the text after the last slash counts, up to its first dot, so
                // "a/b/12.x.png" has the stem "12".
                val name1 = parts1[parts1.size-1]
                var stem1 = ""
                if(name1.indexOf(".")!=-1) {
                    stem1 = name1.substring(0, name1.indexOf("."))
                }

                val parts2 = o2.split("/")
                val name2 = parts2[parts2.size-1]
                var stem2 = ""
                if(name2.indexOf(".")!=-1) {
                    stem2 = name2.substring(0, name2.indexOf("."))
                }
                var order = 0
                if(stem1.isNotEmpty()&&stem2.isNotEmpty()) {
                    if (stem1.length > stem2.length) {
                        order = 1
                    } else {
                        if (stem1.length >= stem2.length) {
                            if (stem1.compareTo(stem2) > 0) {
                                order = 1
                            } else {
                                if (stem1.compareTo(stem2) >= 0) {
                                    var compare = (stem1.compareTo(stem2))
                                    if (compare == 0) {
                                        order = 0
                                    } else {
                                        if (compare < 0) {
                                            order = -1
                                        } else {
                                            order = 1
                                        }
                                    }
                                } else {
                                    order = -1
                                }
                            }
                        } else {
                            order = -1
                        }
                    }
                }else{
                    // Reached when either stem is empty. Lengths decide, so an empty stem sorts
                    // first and two empty stems compare equal, keeping their input order under
                    // this stable sort.
                    order = stem1.length.compareTo(stem2.length)
                }
                order
            }
        }

        fun getSortDatasMapx(data: MutableList<DrawWork>) : MutableList<DrawWork> {
            // Sorts in place by right edge (mapx plus workWidth) ascending and returns the same
            // list.
            data.sortWith { o1, o2 ->
                o1.mapx+o1.workWidth - (o2.mapx+o2.workWidth)
            }
            return data
        }

        fun drawCancasImage(canvas: Canvas, bitmap: Bitmap, width: Int, mScale: Float, x: Float, y: Float, mPaint: Paint) {
            // Tile count is width over the tile width, rounded up, plus one extra tile whenever
            // width differs from a single tile width. Example: width 250 with a 100-pixel tile
            // gives 3 + 1 = 4 tiles.
            var loop = (width + bitmap.width - 1) / bitmap.width
            var xp = 0
            if (width != bitmap.width) {
                xp = 1
                loop += 1// 多画一个，覆盖漏出的点
            }

            var posxx: Float = 0F
            mPaint.isFilterBitmap = true
            mPaint.flags = 0
            canvas.drawFilter = PaintFlagsDrawFilter(0, 0)
            for (i in 0 until loop) {
                // Each tile after the first starts 1 canvas pixel left of the previous tile's end,
                // so neighbours overlap. With mScale 2, x 10 and a 100-pixel tile, tiles start at
                // 20, 219 and 418.
                if (i != 0 && xp == 1) {
                    posxx = posxx - 1// 多画一个，覆盖漏出的点
                }
                if (i == 0) {
                    posxx = posxx + x * mScale.toFloat()
                }
                val dst = RectF(0f, 0f,
                    bitmap.width.toFloat() * mScale, bitmap.height * mScale)
                dst.offset(posxx, y * mScale.toFloat())
                canvas.drawBitmap(bitmap, null, dst, mPaint)
                posxx += bitmap.width * mScale.toFloat()

            }



        }

        fun drawCancasImageP(canvas: Canvas, bitmap: Bitmap, width: Int, mScale: Float, x: Float, y: Float, mPaint: Paint) {
            var loop = (width + bitmap.width - 1) / bitmap.width
            var xp = 0
            if (width != bitmap.width) {
                xp = 1
                loop += 1// 多画一个，覆盖漏出的点
            }

            var posxx: Float = 0F
            mPaint.isFilterBitmap = true
            mPaint.flags = 0
            canvas.drawFilter = PaintFlagsDrawFilter(0, 0)
            for (i in 0 until loop) {
                // Here tiles after the first are drawn 1 canvas pixel narrower instead of shifted,
                // and each starts where the last ended. With mScale 2, x 10 and a 100-pixel tile,
                // the spans are 20-220, 220-419 and 419-618.
                var wd: Float = bitmap.width * mScale.toFloat()
                if (i != 0 && xp == 1) {
                    wd = wd - 1// 多画一个，覆盖漏出的点
                }
                if (i == 0) {
                    posxx = posxx + x * mScale.toFloat()
                }
                val dst = RectF(0f, 0f,
                    wd, bitmap.height * mScale)
                dst.offset(posxx, y * mScale.toFloat())
                canvas.drawBitmap(bitmap, null, dst, mPaint)
                posxx += wd
            }
        }

        /**
         *  水平方向平铺
         */
        fun drawCancas(
            canvas: Canvas, bitmap: Bitmap, width: Int, mScale: Float,
            x: Float, y: Float, mPaint: Paint
        ) {
            // Same tile count as drawCancasImage, but tiles abut exactly with no overlap or
            // narrowing.
            var loop = (width + bitmap.width - 1) / bitmap.width
            if (width != bitmap.width) {
                loop += 1// 多画一个，覆盖漏出的点
            }
            var posxx: Float = 0F
            mPaint.isFilterBitmap = true
            mPaint.flags = 0
            canvas.drawFilter = PaintFlagsDrawFilter(0, 0)
            for (i in 0 until loop) {
                if (i == 0) {
                    posxx = posxx + x * mScale.toFloat()
                }
                val dst = RectF(
                    0f, 0f,
                    bitmap.width.toFloat() * mScale, bitmap.height * mScale
                )
                dst.offset(posxx, y * mScale)
                canvas.drawBitmap(bitmap, null, dst, mPaint)
                posxx += bitmap.width * mScale.toFloat()

            }
        }

        fun createRepeater(width: Int, src: Bitmap): Bitmap {

            // 循环次数
            val count: Int = (width + src.width - 1) / src.width

            // 按指定宽度显示一个目标图像
            val ret = Bitmap.createBitmap(width, src.height, Bitmap.Config.ARGB_8888)
            // Canvas负责从bitmap的所有像素中得到数据
            val canvas = Canvas(ret)
            // Tiles sit at multiples of the source width, and the last is clipped by the output
            // edge. Example: width 250 and a 100-pixel source draw at 0, 100 and 200, with only 50
            // pixels of the third tile shown.
            for (i in 0 until count) {
                canvas.drawBitmap(
                    src, (i * src.width).toFloat(),
                    0f, null
                )
            }

            // Recycled only after the loop, since every iteration reads src.
            ContextHelper.recycle(src)
            return ret

        }

    }

}
