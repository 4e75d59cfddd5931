package components.layout

import androidx.compose.runtime.Composer

/**
 * Composable lambda invoking the column's content with its change flags.
 */
internal class ScrollableColumnContent(
    private val content: PureComposable,
    private val dirty: Int,
) : (Composer, Int) -> Unit {

    /**
     * Shifts the stored flags right by nine and keeps bits 1-3, passing the content's own change
     * group on.
     */
    override fun invoke(
        composer: Composer,
        changed: Int
    ) = if (((changed and 0xb) xor 2) == 0 && composer.skipping) composer.skipToGroupEnd() else content(composer, dirty shr 9 and 0xe)
}
