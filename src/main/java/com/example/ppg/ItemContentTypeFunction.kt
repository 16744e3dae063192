/*
 * Maps a list index to its item's content type by looking up the item and applying the given
 * function.
 */
package com.example.ppg

class ItemContentTypeFunction(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
