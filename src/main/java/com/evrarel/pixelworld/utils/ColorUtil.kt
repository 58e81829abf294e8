/*
 * Converts colour values: replacing alpha, parsing "#RRGGBB" strings and reading resource colours
 * through ContextHelper's context.
 */
package com.evrarel.pixelworld.utils

import android.graphics.Color
import helper.ContextHelper


class ColorUtil private constructor() {
    companion object {
        /**
         * 修改颜色透明度
         * @param color
         * @param alpha
         * @return
         */
        fun changeAlpha(color:Int, alpha:Int):Int{
            val red: Int = Color.red(color)
            val green: Int = Color.green(color)
            val blue: Int = Color.blue(color)
            return Color.argb(alpha, red, green, blue)
        }

        /**
         * 将16进制颜色码转换为int型颜色值
         * @param color 16进制颜色码(如:"#FFFF00")
         * @return int型颜色值
         */
        fun hextoColor(color:String):Int {
            // Text after the first character is parsed as hex and alpha is forced to FF, so
            // "#FFFF00" gives 0xFFFFFF00. Eight digits above 7FFFFFFF make parseInt throw.
            var mColor:Int = Integer.parseInt(color.substring(1), 16)
            return  mColor or -0x1000000
        }

        fun getResourcesColor(color: Int) : Int{
            // Any lookup failure returns this transparent white.
            var mColor = 0x00FFFFFF
            try {
                mColor = ContextHelper.getContext(this).getResources().getColor(color)
            }catch (e: Exception) {
            }
            return  mColor
        }
    }
}
