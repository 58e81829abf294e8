package com.evrarel.pixelworld.bean

/**
 * 强制更新
 * */
data class ForceVersion(val version: String, val message: String)
