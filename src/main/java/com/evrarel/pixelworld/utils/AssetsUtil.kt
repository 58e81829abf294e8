/*
 * Holds path constants for bundled assets. The private constructor leaves only the companion
 * members usable.
 */
package com.evrarel.pixelworld.utils

import java.io.File

class AssetsUtil private constructor() {
    companion object {
        /**
         * materialsworksDes appends File.separator to this value, giving "materialsworks/" on
         * Android, while materialsworksPath returns it unchanged.
         */
        val MATERIAL_PATH = "materialsworks"
        /**
         * 获取Assets目录路径
         */
        val ASSETS_PATH = "file:///android_asset/"
        /**
         * 获取资源目录材料介质地址
         */
        val materialsworksDes: String
            get() = MATERIAL_PATH + File.separator

        /**
         * 获取Assets目录
         */
        val assetsDes: String
            get() = ASSETS_PATH

        /**
         * 获取路径
         */
        val materialsworksPath: String
            get() = MATERIAL_PATH
    }

}
