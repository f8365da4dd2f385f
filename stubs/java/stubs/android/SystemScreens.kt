/*
 * Stand-in for the system's own screens that the app opens through activity-result launchers
 * (permission prompt, file picker, save dialog). They belong to the host: a test sets answer in
 * code, the start command (Launch) answers with desktop dialogs. Unset, the user dismisses the
 * screen: no document, no permission.
 */
package stubs.android

import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object SystemScreens {
    /** The user dismisses the screen; DeviceHooks puts this back for each new application. */
    val dismiss: (contract: ActivityResultContract<*, *>, input: Any?) -> Any? = { contract, _ ->
        if (contract is ActivityResultContracts.RequestPermission) false else null
    }

    @Volatile
    var answer = dismiss

    /** Shows the screen and returns the user's answer; a permission granted there stays granted, as on the phone. */
    fun open(contract: ActivityResultContract<*, *>, input: Any?): Any? = answer(contract, input).also {
        if (contract is ActivityResultContracts.RequestPermission && it == true) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(input as String)
        }
    }
}
