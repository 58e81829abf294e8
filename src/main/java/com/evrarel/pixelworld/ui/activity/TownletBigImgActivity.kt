package com.evrarel.pixelworld.ui.activity

import com.evrarel.pixelworld.bean.WorkIndex

class TownletBigImgActivity {
    internal class StartTimeComparator : Comparator<WorkIndex> {
        override fun compare(o1: WorkIndex?, o2: WorkIndex?): Int {
            // Orders by startTime. A null entry fails on the !! first.
            return compareValues(o1!!.startTime, o2!!.startTime)
        }
    }
}
