/*
 * Holds a three-part version number that compares by major, then minor, then patch, and can be
 * parsed from dotted text. parse turns a string into a Version or returns null. compareTo
 * delegates to compareVersion, so sorting and explicit comparisons agree with equals.
 */
package app.version

class Version(private val major: Int, private val minor: Int, private val patch: Int) : Comparable<Version> {

    override fun compareTo(other: Version): Int {
        return compareVersion(other)
    }

    /**
     * Compares field by field and returns at the first difference; e.g. 1.10.0 against 1.9.5 is
     * positive because 10 is greater than 9, before patch is looked at.
     */
    fun compareVersion(other: Version): Int {
        if (this.major != other.major) {
            return this.major.compareTo(other.major)
        }
        if (this.minor != other.minor) {
            return this.minor.compareTo(other.minor)
        }
        return if (this.patch != other.patch) {
            this.patch.compareTo(other.patch)
        } else 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Version) return false

        if (major != other.major) return false
        if (minor != other.minor) return false
        return patch == other.patch
    }

    /**
     * Built from the same three fields as equals, so equal versions hash alike.
     */
    override fun hashCode(): Int {
        var result = major
        result = 31 * result + minor
        result = 31 * result + patch
        return result
    }

    override fun toString(): String {
        return major.toString() + "." + minor + "." + patch
    }

    companion object {
        fun parse(s: String?): Version? {
            // Null or empty input gives null without parsing.
            if (s.isNullOrEmpty()) return null
            return runCatching {
                // Trailing empty segments are dropped, so "1.2." parses as 1.2.0, and "." leaves
                // no segments and returns null. An empty or non-numeric segment elsewhere makes
                // toInt throw, which runCatching turns into null.
                val numbers = s.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
                when {
                    numbers.isEmpty() -> null
                    else -> {
                        var major = 0
                        var minor = 0
                        var patch = 0
                        for (i in numbers.indices) {
                            when (i) {
                                0 -> major = numbers[i].toInt()
                                1 -> minor = numbers[i].toInt()
                                2 -> patch = numbers[i].toInt()
                                else -> {
                                    // Segments after the third are appended to patch, two digits each
                                    patch *= 100
                                    patch += numbers[i].toInt()
                                }
                            }
                        }
                        Version(major, minor, patch)
                    }
                }
            }.getOrNull()
        }
    }

}
