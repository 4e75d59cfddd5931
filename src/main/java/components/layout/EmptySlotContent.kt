/*
 * An empty composable body whose only job is the skip check.
 */
package components.layout

import androidx.compose.runtime.Composer

/**
 * An empty composable lambda.
 */
internal class EmptySlotContent :
    (Composer, Int) -> Unit {

    /**
     * Skips only when (changed and 0xb) equals 2 and the composer is skipping. For example,
     * changed = 3 gives 1, so Unit is returned.
     */
    override fun invoke(
        composer: Composer,
        changed: Int
    ) = if (((changed and 0xb) xor 2) == 0 && composer.skipping) composer.skipToGroupEnd() else Unit
}
