/*
 * Provides one shared, empty row body for the folder grid, created once under a fixed key and
 * reused on every composition.
 */
package app.magnetite.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletons$LibraryPanesKt` {
  // Empty folder grid row content
  internal val `lambda$-997031795`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-997031795, false) {
          `$this$FolderGrid`: RowScope,
          `$composer`: Composer, `$changed`: Int ->
        if (!`$composer`.shouldExecute(`$changed` and 17 != 16, `$changed` and 1)) {
          `$composer`.skipToGroupEnd()
        }
      } as Function3<RowScope, Composer, Int, Unit>
}
