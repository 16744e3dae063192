package com.example.ppg

/** Content type function that gives every list item a null content type. */
internal object NullContentType : Function1<Any?, Void?> {
    /**
     * A null type makes every row share one reuse pool.
     */
    override fun invoke(it: Any?): Void? = null
}
