/*
 * Pairs a Work with a read-only list of DrawTownlet entries.
 */
package com.evrarel.pixelworld.bean

class DrawItem(val work: Work,
               val drawTownlets: List<DrawTownlet>)
