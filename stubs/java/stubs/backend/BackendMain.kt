/*
 * Stands in for the messenger's backend (not part of the app): runs BackendStandIn as its own
 * process. `BackendMain <trust-store.p12>` starts it, writes the trust store and prints a ready
 * line with one create-server service token; `BackendMain token` prints another token for the
 * same stubs.backend.serviceSecret. A line `replace SERVER` typed into the running backend's
 * console prints the Engine's device-replacement code for that server's owner.
 */
package stubs.backend

import java.io.File

object BackendMain {
    @JvmStatic
    fun main(args: Array<String>) {
        if (args.firstOrNull() == "token") {
            println(BackendStandIn.issueServiceToken())
            return
        }
        val trustStore = File(args.firstOrNull() ?: "target/backend-truststore.p12")
        BackendStandIn.ensureStarted(trustStore)
        println("backend stand-in ready on https://127.0.0.1:443 (trust store ${trustStore.absolutePath}); " +
            "service token: ${BackendStandIn.issueServiceToken()}")
        // The console's lines, until its input closes.
        while (true) {
            val words = (readLine() ?: break).trim().split(Regex("\\s+"))
            if (words.size == 2 && words[0] == "replace") {
                println(Backend.issueOwnerReplacement(words[1])?.let { "owner device-replacement code for ${words[1]}: $it" } ?: "no server ${words[1]}")
            } else if (words != listOf("")) {
                println("commands: replace SERVER")
            }
        }
        // Without a console (input closed) the server's threads serve until the process is stopped.
        Thread.currentThread().join()
    }
}
