/*
 * Exposes a 24 by 24 dp vector icon as an extension property on Icon that is built once and then
 * reused. The first read builds a single filled path with ImageVector.Builder and stores the
 * result in the file-private cachedTwitter field. Every later read returns that stored instance
 * without rebuilding it. The path is one closed outline of cubic Bézier curves in a 24-unit
 * viewport, filled with a solid colour and drawn with no stroke.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType.Companion.NonZero
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap.Companion.Butt
import androidx.compose.ui.graphics.StrokeJoin.Companion.Miter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import jewel.icons.Icon

public val Icon.Twitter: ImageVector
    get() {
        // A non-null cache means the vector has already been built. The !! is needed because
        // Kotlin cannot smart-cast a mutable top-level var, even right after the null check.
        if (cachedTwitter != null) {
            return cachedTwitter!!
        }
        // The viewport and the default size are both 24, so one path unit maps to one dp when the
        // icon is drawn at its default size.
        cachedTwitter = Builder(name = "Twitter", defaultWidth = 24.0.dp, defaultHeight =
                24.0.dp, viewportWidth = 24.0f, viewportHeight = 24.0f).apply {
            // Color(0xFF19191C) is an ARGB literal, and its leading FF byte makes the fill fully
            // opaque. Because stroke is null, the line width, cap, join and miter settings have no
            // visible effect.
            path(fill = SolidColor(Color(0xFF19191C)), stroke = null, strokeLineWidth =
                    0.0f, strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter =
                    4.0f, pathFillType = NonZero) {
                moveTo(8.29f, 20.2496f)
                curveTo(11.3985f, 20.2818f, 14.3897f, 19.064f, 16.5916f, 16.8696f)
                curveTo(18.7935f, 14.6752f, 20.0216f, 11.6882f, 20.0f, 8.5796f)
                curveTo(20.0f, 8.3996f, 20.0f, 8.2196f, 20.0f, 8.0496f)
                curveTo(20.7874f, 7.4634f, 21.4645f, 6.7423f, 22.0f, 5.9196f)
                curveTo(21.2495f, 6.2509f, 20.4543f, 6.4699f, 19.64f, 6.5696f)
                curveTo(20.4964f, 6.0548f, 21.1389f, 5.2491f, 21.45f, 4.2996f)
                curveTo(20.6437f, 4.78f, 19.7609f, 5.1183f, 18.84f, 5.2996f)
                curveTo(17.5673f, 3.9416f, 15.5409f, 3.6084f, 13.9004f, 4.4873f)
                curveTo(12.2598f, 5.3661f, 11.4146f, 7.2377f, 11.84f, 9.0496f)
                curveTo(8.5428f, 8.8728f, 5.4737f, 7.3111f, 3.39f, 4.7496f)
                curveTo(2.3012f, 6.6252f, 2.8571f, 9.0241f, 4.66f, 10.2296f)
                curveTo(4.0072f, 10.2084f, 3.3691f, 10.03f, 2.8f, 9.7096f)
                curveTo(2.8129f, 11.6531f, 4.1855f, 13.3219f, 6.09f, 13.7096f)
                curveTo(5.4866f, 13.8726f, 4.854f, 13.8965f, 4.24f, 13.7796f)
                curveTo(4.7801f, 15.4478f, 6.3169f, 16.5914f, 8.07f, 16.6296f)
                curveTo(6.6339f, 17.7936f, 4.8484f, 18.4416f, 3.0f, 18.4696f)
                curveTo(2.6657f, 18.4707f, 2.3317f, 18.4506f, 2.0f, 18.4096f)
                // This last curve ends exactly at the moveTo start point (8.29, 20.2496), so
                // close() adds no visible segment.
                curveTo(3.8783f, 19.6101f, 6.0608f, 20.2485f, 8.29f, 20.2496f)
                close()
            }
        }
        .build()
        // The assignment above has already stored the built vector, so the cache is non-null here.
        return cachedTwitter!!
    }

/**
 * Written only by the getter in this file, and it then keeps the built vector for as long as the
 * process runs.
 */
private var cachedTwitter: ImageVector? = null
