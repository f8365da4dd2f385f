/*
 * Maps the server's owner-key action string to an OwnerKeyDecision. needsSetup is true for ENROLL
 * and REBIND_READY. It is false only for READY with a matching local fingerprint. In every other
 * case it is null and paired with an explanatory message.
 */
package app.solsano.messenger.ui

internal object OwnerKeyAccessPolicy {
    fun decide(
        action: String,
        localFingerprintMatches: Boolean,
    ): OwnerKeyDecision {
        // Matching is exact and case-sensitive; an unknown or misspelled action falls to the last
        // branch, which reports UNVERIFIED.
        return when (action) {
            "ENROLL" -> OwnerKeyDecision(true, action, null)
            "READY" -> {
                // READY alone is not enough: without a matching local fingerprint, the action
                // becomes LOCAL_KEY_MISMATCH with null needsSetup rather than READY.
                if (localFingerprintMatches) {
                    OwnerKeyDecision(false, action, null)
                } else {
                    OwnerKeyDecision(
                        null,
                        "LOCAL_KEY_MISMATCH",
                        "Локальный Admin Key отсутствует или не совпадает с ключом сервера. " +
                            "Автоматическая замена запрещена.",
                    )
                }
            }
            "REBIND_READY" -> OwnerKeyDecision(true, action, null)
            "PROVIDER_APPROVAL_REQUIRED" ->
                OwnerKeyDecision(
                    null,
                    action,
                    "Новое устройство ожидает подтверждения через Engine / Super Admin. " +
                        "После одобрения обновите статус Organization.",
                )
            "REBIND_APPROVAL_EXPIRED" ->
                OwnerKeyDecision(
                    null,
                    action,
                    "Разрешение на повторную привязку истекло. Потребуется новое подтверждение через Engine / Super Admin.",
                )
            "REBIND_APPROVAL_REQUIRED" ->
                OwnerKeyDecision(
                    null,
                    action,
                    "Для повторной привязки Owner Key требуется новое подтверждение " +
                        "устройства через Engine / Super Admin.",
                )
            else ->
                OwnerKeyDecision(
                    null,
                    "UNVERIFIED",
                    "Сервер не подтвердил состояние Owner Key. Администрирование заблокировано.",
                )
        }
    }
}
