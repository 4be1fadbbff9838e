/*
 * Adapts an item-based key function to the index-based form a lazy list takes.
 */
package com.beldaza.phone

private class ControlHubItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
