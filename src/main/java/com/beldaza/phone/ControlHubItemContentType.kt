/*
 * Adapts an item-based content-type function to an index lookup and passes its result through,
 * null included.
 */
package com.beldaza.phone

private class ControlHubItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
