/*
 * Builds the Icon.Directory vector on the first read and caches it in a file-private variable,
 * returning that instance on every later read. A single filled path in a 24-unit viewport traces
 * the outline, with a sloped top edge from (12, 9) back to (10.5, 6).
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import jewel.icons.Icon

private var _directory: ImageVector? = null

public val Icon.Directory: ImageVector
  get() {
    if (_directory != null) {
        return _directory!!
    }
    _directory = ImageVector.Builder(
        name = "Directory",
        defaultWidth = 24f.dp,
        defaultHeight = 24f.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).apply {
        path(
            fill = SolidColor(Color(0xFF19191C)),
            pathFillType = PathFillType.EvenOdd
        ) {
            moveTo(10.5f, 6f)
            horizontalLineTo(4f)
            verticalLineTo(17f)
            // Control points sit 1.1046 units from each corner, so these curves round the bottom
            // corners with radius 2.
            curveTo(4f, 18.1046f, 4.8954f, 19f, 6f, 19f)
            horizontalLineTo(18f)
            curveTo(19.1046f, 19f, 20f, 18.1046f, 20f, 17f)
            verticalLineTo(9f)
            horizontalLineTo(12f)
            lineTo(10.5f, 6f)
            close()
        }
    }.build()
    return _directory!!
  }
