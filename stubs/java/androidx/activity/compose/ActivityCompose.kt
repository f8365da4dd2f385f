/*
 * Stand-in for androidx.activity:activity-compose (Google's repository only): setContent,
 * rememberLauncherForActivityResult and ManagedActivityResultLauncher.
 *
 * setContent does not attach a view: it stores the composition, wrapped so that LocalContext is
 * the activity and LocalLifecycleOwner its lifecycle, in ComponentActivity.content. A test drives
 * it with Compose's desktop ui-test rule:
 *     val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
 *     rule.setContent { activity.content!!() }
 * and the start command (stubs.android.Launch) shows the same content in a ComposeWindow.
 *
 * A launcher opens one of the system's own screens (file picker, save dialog, permission prompt);
 * those belong to the host, so launch asks stubs.android.SystemScreens for the user's answer and
 * hands it to onResult at once.
 */
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import stubs.android.SystemScreens

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    this.content = {
        CompositionLocalProvider(LocalContext provides activity, LocalLifecycleOwner provides activity) { content() }
    }
}

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val contract: ActivityResultContract<I, O>,
    private val onResult: (O) -> Unit,
) {
    fun launch(input: I) {
        @Suppress("UNCHECKED_CAST")
        onResult(SystemScreens.open(contract, input) as O)
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    // The latest onResult is used, as in the real launcher, so a result never reaches a stale lambda.
    val current = rememberUpdatedState(onResult)
    return remember(contract) { ManagedActivityResultLauncher(contract) { current.value(it) } }
}
