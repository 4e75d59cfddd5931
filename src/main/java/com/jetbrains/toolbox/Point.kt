package com.jetbrains.toolbox

/**
 * A position on the screen in pixels; Point.zero stands for "no known position".
 */
data class Point(val x: Int, val y: Int) {
    companion object {
        /**
         * A real position at the top-left corner cannot be told apart from this.
         */
        val zero = Point(0, 0)
    }
}
