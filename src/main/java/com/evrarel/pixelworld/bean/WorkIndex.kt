/*
 * Pairs a work uuid with its start time and list index.
 */
package com.evrarel.pixelworld.bean

/**
 * 作品索引
 */
class WorkIndex(
    val uuid: String?,
    val startTime: Long? = 0L,
) {
    var index: Int? = 0
}
