/*
 * The launcher activity: loads the chosen UI language, keeps the app's one view model in its
 * view-model store, so it outlives a configuration change, finishes an interrupted logout or
 * wipe, and shows the app's theme around the router.
 */
package app.solsano.messenger

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.solsano.messenger.ui.AppViewModel
import app.solsano.messenger.ui.SConnectApp
import app.solsano.messenger.ui.UiLanguagePrefs
import app.solsano.messenger.ui.cleanupWipe
import app.solsano.messenger.ui.logoutResult
import app.solsano.messenger.ui.theme.SConnectTheme
import kotlinx.coroutines.runBlocking

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiLanguagePrefs.load(this)
        val vm = ViewModelProvider.create(this, viewModelFactory { initializer { AppViewModel(application) } })[AppViewModel::class]
        // A logout or emergency wipe cut short is finished before anything shows: until then the
        // wipe barrier refuses new keys, so the lock setup could not store a new PIN.
        runBlocking { logoutResult(application, vm).getOrThrow(); vm.cleanupWipe().getOrThrow() }
        setContent { SConnectTheme { SConnectApp(vm) } }
    }
}
