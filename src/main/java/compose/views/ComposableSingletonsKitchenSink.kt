package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import compose.components.layout.HorizontalZebraScope
import compose.components.layout.VerticalZebraScope

/**
 * Every entry is cast from the untyped lambda that composableLambdaInstance returns to the exact
 * function shape its caller invokes. This suppression covers all of those casts. A wrong arity or
 * receiver type still compiles and only fails at the call site, with a ClassCastException or a
 * mismatched invocation.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$KitchenSinkKt` {
    /**
     * Each entry is built once, when this object is first initialised, and then shared by every
     * composition that uses it. The first argument is the key Compose uses to match this lambda's
     * group across recompositions. Keys must stay unique within this object and unchanged between
     * runs, or the composition can mistake one lambda's group for another's. The false argument
     * marks the lambda as untracked. This fits only bodies that capture nothing and so never need
     * recomposing on their own.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(-985530917, false, `ComposableSingletons$KitchenSinkKt$1`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * Most entries take a RowScope receiver, so they can be passed only where a row-scoped content
     * slot is expected. Calling one passes the scope first, then the Composer and the
     * changed-flags Int.
     */
    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985531160, false, `ComposableSingletons$KitchenSinkKt$12`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985537839, false, `ComposableSingletons$KitchenSinkKt$23`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985537881, false, `ComposableSingletons$KitchenSinkKt$34`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985537261, false, `ComposableSingletons$KitchenSinkKt$45`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_6: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985537029, false, `ComposableSingletons$KitchenSinkKt$50`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_7: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985537415, false, `ComposableSingletons$KitchenSinkKt$51`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_8: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985537313, false, `ComposableSingletons$KitchenSinkKt$52`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_9: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985536677, false, `ComposableSingletons$KitchenSinkKt$53`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The entry number and the INSTANCE class suffix do not follow the same order, so neither can
     * stand in for the other. Find a body by the class named here, not by the position of the
     * field.
     */
    internal val lambda_10: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985536713, false, `ComposableSingletons$KitchenSinkKt$2`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_11: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985536599, false, `ComposableSingletons$KitchenSinkKt$3`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_12: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985536993, false, `ComposableSingletons$KitchenSinkKt$4`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_13: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985536853, false, `ComposableSingletons$KitchenSinkKt$5`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_14: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985536146, false, `ComposableSingletons$KitchenSinkKt$6`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_15: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985536049, false, `ComposableSingletons$KitchenSinkKt$7`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_16: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985536088, false, `ComposableSingletons$KitchenSinkKt$8`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_17: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985535647, false, `ComposableSingletons$KitchenSinkKt$9`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_18: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985535355, false, `ComposableSingletons$KitchenSinkKt$10`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_19: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985535311, false, `ComposableSingletons$KitchenSinkKt$11`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_20: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985534615, false, `ComposableSingletons$KitchenSinkKt$13`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_21: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985534657, false, `ComposableSingletons$KitchenSinkKt$14`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Unlike its neighbours, this entry receives a Modifier as its first parameter instead of a
     * scope. The caller therefore decides the modifier, and the body is expected to apply it to
     * its own layout.
     */
    internal val lambda_22: Function3<Modifier, Composer, Int, Unit> = composableLambdaInstance(-985542221, false, `ComposableSingletons$KitchenSinkKt$15`.INSTANCE) as Function3<Modifier, Composer, Int, Unit>

    internal val lambda_23: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985534557, false, `ComposableSingletons$KitchenSinkKt$16`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_24: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985541840, false, `ComposableSingletons$KitchenSinkKt$17`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_25: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985541891, false, `ComposableSingletons$KitchenSinkKt$18`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_26: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985541576, false, `ComposableSingletons$KitchenSinkKt$19`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The receiver is HorizontalZebraScope, not RowScope. This entry fits only a slot typed for
     * that scope, and swapping it for a RowScope entry would fail at the call rather than at
     * compile time.
     */
    internal val lambda_27: Function3<HorizontalZebraScope, Composer, Int, Unit> = composableLambdaInstance(-985540110, false, `ComposableSingletons$KitchenSinkKt$20`.INSTANCE) as Function3<HorizontalZebraScope, Composer, Int, Unit>

    internal val lambda_28: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985540142, false, `ComposableSingletons$KitchenSinkKt$21`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_29: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985540596, false, `ComposableSingletons$KitchenSinkKt$22`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_30: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985539669, false, `ComposableSingletons$KitchenSinkKt$24`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_31: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985539514, false, `ComposableSingletons$KitchenSinkKt$25`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_32: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985538580, false, `ComposableSingletons$KitchenSinkKt$26`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_33: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985546341, false, `ComposableSingletons$KitchenSinkKt$27`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_34: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985546531, false, `ComposableSingletons$KitchenSinkKt$28`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Two-argument entries take no receiver and suit plain content slots. They get only the
     * Composer and the changed-flags Int.
     */
    internal val lambda_35: Function2<Composer, Int, Unit> = composableLambdaInstance(-985545652, false, `ComposableSingletons$KitchenSinkKt$29`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_36: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985545945, false, `ComposableSingletons$KitchenSinkKt$30`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_37: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985545559, false, `ComposableSingletons$KitchenSinkKt$31`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_38: Function2<Composer, Int, Unit> = composableLambdaInstance(-985545100, false, `ComposableSingletons$KitchenSinkKt$32`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_39: Function2<Composer, Int, Unit> = composableLambdaInstance(-985544994, false, `ComposableSingletons$KitchenSinkKt$33`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_40: Function2<Composer, Int, Unit> = composableLambdaInstance(-985544380, false, `ComposableSingletons$KitchenSinkKt$35`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_41: Function2<Composer, Int, Unit> = composableLambdaInstance(-985544408, false, `ComposableSingletons$KitchenSinkKt$36`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_42: Function2<Composer, Int, Unit> = composableLambdaInstance(-985544287, false, `ComposableSingletons$KitchenSinkKt$37`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_43: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985544756, false, `ComposableSingletons$KitchenSinkKt$38`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_44: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985544458, false, `ComposableSingletons$KitchenSinkKt$39`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_45: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985544009, false, `ComposableSingletons$KitchenSinkKt$40`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_46: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985542857, false, `ComposableSingletons$KitchenSinkKt$41`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_47: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985550569, false, `ComposableSingletons$KitchenSinkKt$42`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_48: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985548474, false, `ComposableSingletons$KitchenSinkKt$43`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_49: Function2<Composer, Int, Unit> = composableLambdaInstance(-985548341, false, `ComposableSingletons$KitchenSinkKt$44`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_50: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985550167, false, `ComposableSingletons$KitchenSinkKt$46`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_51: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985546922, false, `ComposableSingletons$KitchenSinkKt$47`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_52: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-985554609, false, `ComposableSingletons$KitchenSinkKt$48`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This is the only entry with a VerticalZebraScope receiver. It pairs with the horizontal
     * variant above and must be handed to a slot of that exact scope type.
     */
    internal val lambda_53: Function3<VerticalZebraScope, Composer, Int, Unit> = composableLambdaInstance(-985531176, false, `ComposableSingletons$KitchenSinkKt$49`.INSTANCE) as Function3<VerticalZebraScope, Composer, Int, Unit>
}
