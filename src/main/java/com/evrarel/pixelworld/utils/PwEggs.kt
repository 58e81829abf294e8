/*
 * Shows a toast through ToastUtil with the context ContextHelper gives for the receiver.
 */
package com.evrarel.pixelworld.utils

import helper.ContextHelper

fun Any.toastOne(message: Any, lengthLong: Boolean = false) {
    ToastUtil.myToast(ContextHelper.getContext(this), message, lengthLong)
}
