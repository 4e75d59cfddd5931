/*
 * Supplies the kit's placeholder vector icons, read from XML resources on the classpath and cached
 * by name in a map shared by every property below. Each extension property on Icon calls
 * placeholder with its own name. The first call parses the resource and copies its paths into a
 * fresh ImageVector. Later calls return that same instance from the map.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.VectorPath
import androidx.compose.ui.res.loadXmlImageVector
import androidx.compose.ui.unit.Density
import jewel.icons.Icon
import org.xml.sax.InputSource

// Icons the kit has no vector for yet: plain one-shape placeholders, read once from icons/<name>.xml
// and built again under their name.
private val placeholders = mutableMapOf<String, ImageVector>()

/**
 * Locking the whole map means concurrent first requests for one name parse the resource only once,
 * and getOrPut hands the cached vector to every later caller.
 */
private fun placeholder(name: String): ImageVector = synchronized(placeholders) {
    placeholders.getOrPut(name) {
        // The leading slash makes the path absolute on the classpath rather than relative to
        // Icon's package. A missing file fails at !!, and use closes the stream once parsing ends.
        val art = Icon::class.java.getResourceAsStream("/icons/$name.xml")!!.use { loadXmlImageVector(InputSource(it), Density(1f)) }
        ImageVector.Builder(name, art.defaultWidth, art.defaultHeight, art.viewportWidth, art.viewportHeight).apply {
            // Only paths lying directly under the root are copied, and only with their fill;
            // groups and their contents, along with any stroke, are left out.
            art.root.filterIsInstance<VectorPath>().forEach { addPath(it.pathData, it.pathFillType, fill = it.fill) }
        }.build()
    }
}

val Icon.Blog: ImageVector get() = placeholder("Blog")
val Icon.Checkmark: ImageVector get() = placeholder("Checkmark")
val Icon.Clear: ImageVector get() = placeholder("Clear")
val Icon.ContextHelp: ImageVector get() = placeholder("ContextHelp")
val Icon.Documentation: ImageVector get() = placeholder("Documentation")
val Icon.Download: ImageVector get() = placeholder("Download")
val Icon.Expand: ImageVector get() = placeholder("Expand")
val Icon.ExternalLink: ImageVector get() = placeholder("ExternalLink")
val Icon.Favorite: ImageVector get() = placeholder("Favorite")
val Icon.Home: ImageVector get() = placeholder("Home")
val Icon.Lock: ImageVector get() = placeholder("Lock")
val Icon.More: ImageVector get() = placeholder("More")
val Icon.Search: ImageVector get() = placeholder("Search")
val Icon.SpaceLogo: ImageVector get() = placeholder("SpaceLogo")
