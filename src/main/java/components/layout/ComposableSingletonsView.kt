/*
 * Keeps one shared composableLambdaInstance around EmptySlotContent, so every use of emptySlot
 * reuses the same object.
 */
package components.layout

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The cast narrows the instance to a plain (Composer, Int) function.
 */
internal object ComposableSingletonsView {

    /**
     * A ComposableSingleton `composableLambdaInstance` wrapping an empty composable lambda.
     */
    @Suppress("UNCHECKED_CAST")
    val emptySlot: (Composer, Int) -> Unit = composableLambdaInstance(
        -985530676,
        false,
        EmptySlotContent()
    ) as (Composer, Int) -> Unit
}
