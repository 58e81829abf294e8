/*
 * Routes addSuppressed to the platform Throwable.addSuppressed when the SDK level read by
 * reflection is 19 or higher or cannot be read at all, and otherwise to the inherited
 * ThrowableSuppressor version.
 */
package app.compat

import app.error.ThrowableSuppressor

/**
 * 抑制异常台阶兜底实现
 */
abstract class SuppressionFallback : ThrowableSuppressor() {
    private fun isSdkUnknownOrAtLeast(version: Int): Boolean {
        val sdkInt = SdkVersionHolder.sdkInt
        return sdkInt == null || sdkInt >= version
    }

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (isSdkUnknownOrAtLeast(19)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }

    private object SdkVersionHolder {
        // 反射获取版本号，获取失败或不大于 0 时为 null
        @JvmField
        val sdkInt: Int? = run {
            val version = runCatching {
                Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
            }.getOrNull()

            // A zero or negative SDK_INT counts as unknown too, so such a value also takes the
            // platform path.
            if (version?.takeIf { it > 0 } == null) null else version
        }
    }
}
