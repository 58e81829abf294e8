/*
 * Unlike the position-only units, its generated equality also compares hasColor.
 */
package com.evrarel.pixelworld.color.data

data class TownletUnit(var x: Short, var y: Short, var hasColor: Boolean)
