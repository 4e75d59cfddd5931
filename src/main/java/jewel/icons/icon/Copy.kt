/*
 * Builds a 24 by 24 dp vector icon on the first read of Icon.Copy and caches it in a file-private
 * variable, so later reads return the same ImageVector. It draws two filled paths in a 24-unit
 * viewport: a square and an L-shaped band beside it.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import jewel.icons.Icon

private var _copy: ImageVector? = null

public val Icon.Copy: ImageVector
  get() {
    if (_copy != null) {
        return _copy!!
    }
    _copy = ImageVector.Builder(
        name = "Copy",
        defaultWidth = 24f.dp,
        defaultHeight = 24f.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).apply {
        path(
            fill = SolidColor(Color(0xFF19191C)),
        ) {
            // The square spans x 9 to 19 and y 5 to 15.
            moveTo(19f, 5f)
            horizontalLineTo(9f)
            verticalLineTo(15f)
            horizontalLineTo(19f)
            verticalLineTo(5f)
            close()
        }
        path(
            fill = SolidColor(Color(0xFF19191C)),
        ) {
            // This is an L band two units wide. It runs up the left edge from y 9 to 19, then
            // along the bottom to x 15.
            moveTo(5f, 9f)
            horizontalLineTo(7f)
            verticalLineTo(17f)
            horizontalLineTo(15f)
            verticalLineTo(19f)
            horizontalLineTo(5f)
            verticalLineTo(9f)
            close()
        }
    }.build()
    return _copy!!
  }
