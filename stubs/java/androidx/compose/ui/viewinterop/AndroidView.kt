/*
 * Stand-in for androidx.compose.ui.viewinterop.AndroidView (Android-only part of compose-ui). The
 * view is made once from the composition's Context and updated on every recomposition, as on a
 * phone; the desktop host cannot draw an Android view, so its place is an empty box of the same
 * modifier.
 */
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier, update: (T) -> Unit = {}) {
    val context = LocalContext.current
    val view = remember { factory(context) }
    SideEffect { update(view) }
    Box(modifier)
}
