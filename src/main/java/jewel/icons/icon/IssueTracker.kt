/*
 * Lazily builds and caches a 24×24 vector image for the Icon.IssueTracker extension property. The
 * first read assembles five filled paths into an ImageVector and stores it in the private
 * file-level variable, and later reads return that stored instance. All five paths share one
 * opaque fill colour. They are added in order, so a later shape draws over an earlier one wherever
 * they overlap.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp
import jewel.icons.Icon

/**
 * Stays null until the getter's first read assigns it; nothing in this file sets it back to null.
 */
private var _issueTracker: ImageVector? = null
val Icon.IssueTracker: ImageVector
    get() {
        // Returns the cached instance, so repeated reads do not rebuild the path data.
        if (_issueTracker != null) {
            return _issueTracker!!
        }
        // A default size of 24dp with a 24-unit viewport maps one path unit to one dp at default
        // size; drawn larger, all coordinates scale proportionally.
        _issueTracker = ImageVector.Builder(
            name = "IssueTracker",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            addPath(
                pathData = PathBuilder().apply {
                    // Top-left tab: a block from x 5 to 10 and y 4 to 6 whose top-right corner is
                    // rounded with radius 2. The control offset 1.1046 is 2 × 0.5523, the usual
                    // cubic approximation of a quarter circle.
                    moveTo(8.0f, 4.0f)
                    horizontalLineTo(5.0f)
                    verticalLineTo(6.0f)
                    horizontalLineTo(10.0f)
                    curveTo(10.0f, 4.8954f, 9.1046f, 4.0f, 8.0f, 4.0f)
                    close()
                }.nodes,
                fill = SolidColor(Color(0xFF19191C)),
            )
            addPath(
                pathData = PathBuilder().apply {
                    // Mirror of the first tab across x = 12, spanning x 14 to 19 with its rounded
                    // corner on the left.
                    moveTo(19.0f, 4.0f)
                    horizontalLineTo(16.0f)
                    curveTo(14.8954f, 4.0f, 14.0f, 4.8954f, 14.0f, 6.0f)
                    horizontalLineTo(19.0f)
                    verticalLineTo(4.0f)
                    close()
                }.nodes,
                fill = SolidColor(Color(0xFF19191C)),
            )
            addPath(
                pathData = PathBuilder().apply {
                    // Lower-left post from x 4 to 6 and y 16 to 22, rounded at its inner top
                    // corner; the next path mirrors it at x 18 to 20.
                    moveTo(4.0f, 22.0f)
                    verticalLineTo(18.0f)
                    curveTo(4.0f, 16.8954f, 4.8954f, 16.0f, 6.0f, 16.0f)
                    verticalLineTo(22.0f)
                    horizontalLineTo(4.0f)
                    close()
                }.nodes,
                fill = SolidColor(Color(0xFF19191C)),
            )
            addPath(
                pathData = PathBuilder().apply {
                    moveTo(18.0f, 16.0f)
                    verticalLineTo(22.0f)
                    horizontalLineTo(20.0f)
                    verticalLineTo(18.0f)
                    curveTo(20.0f, 16.8954f, 19.1046f, 16.0f, 18.0f, 16.0f)
                    close()
                }.nodes,
                fill = SolidColor(Color(0xFF19191C)),
            )
            addPath(
                pathData = PathBuilder().apply {
                    // Main body: starts near (12, 6) at the top centre and curves out to (16.573,
                    // 9). It then runs a 3-unit arm to x 20 between y 9 and 11, drops down the
                    // right side to y 15, and rounds a radius-5 bottom arc to (12, 20), since
                    // 17.7614 = 15 + 5 × 0.5523. A matching arm reaches x 4 on the left.
                    moveTo(11.9995f, 5.9998f)
                    curveTo(13.9855f, 5.9998f, 15.7821f, 7.1783f, 16.573f, 9.0f)
                    horizontalLineTo(20.0f)
                    verticalLineTo(11.0f)
                    horizontalLineTo(17.0f)
                    verticalLineTo(15.0f)
                    curveTo(17.0f, 17.7614f, 14.7614f, 20.0f, 12.0f, 20.0f)
                    curveTo(9.2386f, 20.0f, 7.0f, 17.7614f, 7.0f, 15.0f)
                    verticalLineTo(11.0f)
                    horizontalLineTo(4.0f)
                    verticalLineTo(9.0f)
                    horizontalLineTo(7.426f)
                    // Mirrors the upper-right curve about x ≈ 12 and ends on the start point, so
                    // close() adds no visible segment.
                    curveTo(8.217f, 7.1783f, 10.0135f, 5.9998f, 11.9995f, 5.9998f)
                    close()
                }.nodes,
                fill = SolidColor(Color(0xFF19191C)),
            )
        }.build()
        // The non-null assertion holds because the assignment above has just run.
        return _issueTracker!!
    }
