/*
 * Stand-in for androidx.compose.ui.platform.LocalContext (Android-only part of compose-ui, not in
 * Compose for Desktop): the Context of the composition. setContent provides the activity.
 */
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
