/*
 * Returns null for every item, so all items share one content type.
 */
package com.beldaza.phone

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
