/*
 * Four ordered stages, each with a day count that falls from 120 to 0 at Installed.
 */
package com.jetbrains.toolbox.datamodel

enum class Freshness(val days: Int) {
    Unseen(120),
    Revealed(30),
    Explored(14),
    Installed(0)
}
