/*
 * Orders map entries by key alone, in natural string order, ignoring values.
 */
package app.norvoria.data

internal class EncodeCountsOrder<T> : Comparator<Map.Entry<String, T>> {
    override fun compare(a: Map.Entry<String, T>, b: Map.Entry<String, T>) =
        compareValues(a.key, b.key)
}
