/*
 * Subclass of BaseActivity that adds nothing and inherits all its behaviour unchanged.
 */
package com.evrarel.pixelworld.base

abstract class BaseNoTitleActivity: BaseActivity() {

}
