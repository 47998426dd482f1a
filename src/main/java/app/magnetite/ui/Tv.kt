package app.magnetite.ui

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp

/** True on Android TV; the D-pad modifiers below only act behind this flag. */
val LocalTv = staticCompositionLocalOf { false }

/**
 * True only in the television UI mode; other modes such as desk or car count as not TV.
 */
fun isTelevision(context: Context): Boolean {
    // Asks the system UI mode. This is read on each call and is not cached.
    val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    return uiMode.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
}

/**
 * TV focus highlight: the focused element gets a tint and an outline;
 * a no-op off TV. A held centre or Enter key repeats its down to whatever has focus then, such as
 * the first item of a menu its long press opened; the element takes no press from those repeats, so
 * the key's release clicks nothing the user didn't press.
 */
fun Modifier.tvFocus(): Modifier = composed {
    // Off TV this returns a bare Modifier, so no focus state is kept and nothing is drawn.
    if (!LocalTv.current) return@composed Modifier
    // Remembered per element, so each element tracks its own focus. The tint is 28% of the primary
    // colour.
    var focused by remember { mutableStateOf(false) }
    // Read in composition, so the highlight recolours when the theme does.
    val accent = MaterialTheme.colorScheme.primary
    Modifier
        .onFocusChanged { focused = it.isFocused }
        .onPreviewKeyEvent {
            // Returning true consumes the event before the element sees it. Only repeats
            // (repeatCount > 0) of these three keys are eaten; the first down and the release,
            // whose repeatCount is 0, pass through.
            it.nativeKeyEvent.repeatCount > 0 && it.key in listOf(Key.DirectionCenter, Key.Enter, Key.NumPadEnter)
        }
        .background(if (focused) accent.copy(alpha = 0.28f) else Color.Transparent, RoundedCornerShape(8.dp))
        .border(if (focused) 2.dp else 0.dp, if (focused) accent else Color.Transparent, RoundedCornerShape(8.dp))
}

/** On TV, D-pad down/up moves focus out of the field instead of staying in it. */
fun Modifier.dpadLeavesField(): Modifier = composed {
    if (!LocalTv.current) return@composed Modifier
    // Read in composition, so the remembered handler below is keyed on it.
    val focusManager = LocalFocusManager.current
    // Rebuilt only when the focus manager changes. Returning moveFocus's result consumes the key
    // only when focus actually moved, so at an edge the field still gets it.
    val onKey = remember(focusManager) {
        { key: KeyEvent ->
            if (key.type == KeyEventType.KeyDown) {
                // Key-up events fall through as false, so the field still receives them.
                when (key.key) {
                    Key.DirectionDown -> focusManager.moveFocus(FocusDirection.Down)
                    Key.DirectionUp -> focusManager.moveFocus(FocusDirection.Up)
                    else -> false
                }
            } else false
        }
    }
    // The preview pass runs before the text field sees the key, so the field never moves its
    // cursor on these keys.
    Modifier.onPreviewKeyEvent(onKey)
}
