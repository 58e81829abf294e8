/*
 * Orders townlets by createTime ascending; compareValues puts null times first.
 */
package com.evrarel.pixelworld

import com.evrarel.pixelworld.bean.Townlet
import java.util.Comparator

class TownletCreateTimeComparator : Comparator<Townlet> {
    override fun compare(o1: Townlet, o2: Townlet): Int {
        return compareValues(o1.createTime, o2.createTime)
    }
}
