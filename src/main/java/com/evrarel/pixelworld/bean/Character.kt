/*
 * Groups boys and girls image lists with a creation time starting at 0.
 */
package com.evrarel.pixelworld.bean

open class Character {
    var createTime = 0L
    var boys = mutableListOf<Image>()
    var girls = mutableListOf<Image>()
}
