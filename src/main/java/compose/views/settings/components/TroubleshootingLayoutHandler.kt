/*
 * Text layout callback that saves each new TextLayoutResult in shared state, where the hover and
 * tap handlers read it to locate the copy button.
 */
package compose.views.settings.components

internal class TroubleshootingLayoutHandler(
    private val layoutResultState: androidx.compose.runtime.MutableState<androidx.compose.ui.text.TextLayoutResult?>
) : (androidx.compose.ui.text.TextLayoutResult) -> Unit {

    override fun invoke(layoutResult: androidx.compose.ui.text.TextLayoutResult) {
        layoutResultState.value = layoutResult
    }
}
