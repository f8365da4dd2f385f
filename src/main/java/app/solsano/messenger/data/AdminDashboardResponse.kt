package app.solsano.messenger.data

/* ================= ADMIN MODELS ================= */

data class AdminDashboardResponse(
    val server: AdminServerInfo,
    val members: List<AdminMemberInfo>
)
