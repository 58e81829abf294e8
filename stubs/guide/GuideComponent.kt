// Stand-in for the guide overlay library's component, the same thing as guidebase.GuidePage under other names.
package guide

import guidebase.GuidePage

interface GuideComponent : GuidePage {

    fun getType(): Int

    fun getGravity(): Int

    fun isDismissOnTouch(): Boolean

    override fun getOrder(): Int = getType()

    override fun getSize(): Int = getGravity()

    override fun isDismissible(): Boolean = isDismissOnTouch()
}
