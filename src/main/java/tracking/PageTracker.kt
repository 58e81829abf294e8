/*
 * Every hook has an empty body, so calls in any order or number have no effect.
 */
package tracking

/**
 * Page-timing hooks of the launch and character screens. This build reports no page timing, so
 * they record nothing.
 */
object PageTracker {

    fun onPageStart() {
    }

    fun onPageCreate() {
    }

    fun onPageEnd() {
    }

    fun onPageExit() {
    }

    fun trackCurrentPage() {
    }
}
