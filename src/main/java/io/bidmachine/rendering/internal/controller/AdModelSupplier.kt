/*
 * Supplies a new AdConfigHolder wrapping the model's config each time it is invoked.
 */
package io.bidmachine.rendering.internal.controller

import config.AdConfigHolder
import io.bidmachine.rendering.model.AdModel

internal class AdModelSupplier(private val model: AdModel) : () -> AdConfigHolder {

    override fun invoke(): AdConfigHolder = AdConfigHolder(model.config())
}
