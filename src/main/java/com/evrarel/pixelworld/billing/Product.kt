/*
 * Holds a product's listing fields as nullable strings, with equality and hashing by productId
 * only.
 */
package com.evrarel.pixelworld.billing

class Product {

    var productId: String? = null
    var type: String? = null

    var price: String? = null
    var price_amount_micros: String? = null
    var price_currency_code: String? = null

    var title: String? = null
    var description: String? = null

    override fun toString(): String {
        return "productId:" + this.productId + "\n" + "type:" + this.type + "\n" + "price:" + this.price + "\n" + "price_amount_micros:" + this.price_amount_micros + "\n" +
                "price_currency_code:" + this.price_currency_code + "\n" + "title:" + this.title + "\n" + "desc:" + this.description
    }

    /**
     * Only productId is compared, so two products with the same id but different prices are equal;
     * two null ids are also equal.
     */
    override fun equals(other: Any?): Boolean {
        val that = other as? Product
        if (that != null)
            return this.productId == that.productId
        return false
    }

    /**
     * Kotlin's hashCode on a null productId gives 0, so the result is 0; equal ids still give
     * equal hashes.
     */
    override fun hashCode(): Int {
        var hash =this.productId.hashCode()
        hash *= 31
        return hash
    }
}
