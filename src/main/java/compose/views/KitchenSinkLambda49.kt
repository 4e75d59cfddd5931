package compose.views

import androidx.compose.runtime.Composable
import compose.components.layout.VerticalZebraScope

/**
 * Lists the showcase entries, one Component per shared composable, inside a VerticalZebraScope.
 */
internal object KitchenSinkLambda49 {
    @Composable
    operator fun VerticalZebraScope.invoke() {
        // Entries appear top to bottom in call order, so reordering these lines reorders the
        // rendered list. Each Component call wraps one stored composable from the singleton
        // holder. Reusing those stored instances keeps the same content objects across
        // recompositions.
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_2)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_3)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_4)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_5)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_6)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_7)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_8)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_9)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_10)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_11)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_12)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_13)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_14)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_15)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_16)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_17)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_18)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_19)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_20)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_21)
        // The numbering is not contiguous, so a lambda missing from this list is simply not shown
        // here. Adding one means inserting a call at the position where it should appear.
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_23)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_24)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_25)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_26)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_28)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_29)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_30)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_31)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_32)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_33)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_34)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_36)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_37)
        // This jumps from lambda_37 to lambda_43. Any holder lambda not listed here still exists
        // but is not rendered by this scope.
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_43)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_44)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_45)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_46)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_47)
        // lambda_50 through lambda_52 close the list. Anything appended after them renders last.
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_50)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_51)
        Component(content = `ComposableSingletons$KitchenSinkKt`.lambda_52)
    }
}
