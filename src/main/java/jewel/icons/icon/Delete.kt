/*
 * Builds the Icon.Delete vector on the first read and keeps it in a file-private variable, so
 * later reads skip the builder and return that cached instance. Two filled paths in a 24-unit
 * viewport draw a slanted lid above a body that narrows toward its base.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import jewel.icons.Icon

private var _delete: ImageVector? = null

public val Icon.Delete: ImageVector
  get() {
    if (_delete != null) {
        return _delete!!
    }
    _delete = ImageVector.Builder(
        name = "Delete",
        defaultWidth = 24f.dp,
        defaultHeight = 24f.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).apply {
        // The lid is a band rising from the lower left, near (6.3, 8.6), to the upper right, near
        // (17.5, 5.4). Cubic curves round its two ends.
        path(
            fill = SolidColor(Color(0xFF19191C)),
        ) {
            moveTo(7.2706f, 5.3128f)
            lineTo(15.1333f, 3.0648f)
            lineTo(15.1343f, 3.0658f)
            curveTo(16.0536f, 2.8026f, 17.0039f, 3.3646f, 17.2579f, 4.3218f)
            lineTo(17.5392f, 5.3798f)
            lineTo(6.3413f, 8.5797f)
            lineTo(6.0629f, 7.5297f)
            curveTo(5.9402f, 7.0689f, 5.9985f, 6.5761f, 6.2251f, 6.1602f)
            curveTo(6.4517f, 5.7443f, 6.8279f, 5.4394f, 7.2706f, 5.3128f)
            close()
        }
        path(
            fill = SolidColor(Color(0xFF19191C)),
        ) {
            // The body spans x 6.48 to 18 at y 10 and tapers to a bottom edge near y 22. The
            // curves round both lower corners.
            moveTo(6.4795f, 9.9999f)
            horizontalLineTo(18f)
            lineTo(16.8556f, 20.7667f)
            curveTo(16.7428f, 21.5005f, 16.1208f, 22.0303f, 15.4079f, 21.9997f)
            horizontalLineTo(9.0716f)
            curveTo(8.3588f, 22.0303f, 7.7367f, 21.5005f, 7.6239f, 20.7667f)
            lineTo(6.4795f, 9.9999f)
            close()
        }
    }.build()
    return _delete!!
  }
