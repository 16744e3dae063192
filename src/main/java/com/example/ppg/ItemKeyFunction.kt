/*
 * Maps a list index to the key of the item at that position.
 */
package com.example.ppg

class ItemKeyFunction(
    private val key: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
