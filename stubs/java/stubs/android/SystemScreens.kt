/*
 * Stand-in for the system's own screens that the app opens through activity-result launchers
 * (permission prompt, file picker, save dialog). They belong to the host: a test sets answer in
 * code, the start command (Launch) answers with desktop dialogs. Unset, the user dismisses the
 * screen: no document, no permission.
 */
package stubs.android

import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

object SystemScreens {
    @Volatile
    var answer: (contract: ActivityResultContract<*, *>, input: Any?) -> Any? = ::dismissed

    fun dismissed(contract: ActivityResultContract<*, *>, input: Any?): Any? =
        if (contract is ActivityResultContracts.RequestPermission) false else null
}
