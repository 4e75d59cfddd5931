/*
 * Moves one element in place to a new index by adjacent swaps, shifting the elements between by
 * one slot. It returns the same list.
 */
@file:JvmName("ExtensionsKt")

package compose.components.dragAndDrop

fun <T> MutableList<T>.move(fromIndex: Int, toIndex: Int): MutableList<T> {
    return this.apply {
        when {
            toIndex > fromIndex -> {
                for (i in fromIndex until toIndex) {
                    // Swaps neighbours, e.g. [a,b,c,d] with move(0,2) gives [b,c,a,d].
                    this[i + 1] = this[i].also { this[i] = this[i + 1] }
                }
            }
            toIndex < fromIndex -> {
                for (i in fromIndex downTo toIndex + 1) {
                    this[i - 1] = this[i].also { this[i] = this[i - 1] }
                }
            }
        }
    }
}
