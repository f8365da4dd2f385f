/*
 * Stand-in for androidx.compose.ui.res.stringResource (Android-only part of compose-ui): reads the
 * app's string resource through the composition's Context.
 */
package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

@Composable
fun stringResource(id: Int): String = LocalContext.current.resources.getString(id)
