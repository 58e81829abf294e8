/*
 * Holds a banner's url, package name, interval (default 0) and enable flag.
 */
package com.evrarel.pixelworld.bean

data class Banner(val url: String,
                  val pkgName: String,
                  val intervalDate: Int = 0,
                  val enable: Boolean)
