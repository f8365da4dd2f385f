/*
 * Declares the Retrofit contract for the messenger's HTTP backend. Each suspend function maps to
 * one relative path under the Retrofit base URL. Request data classes are sent as the serialized
 * body, and responses are deserialized into the named types. Endpoints cover v1 admin, messaging,
 * device and prekey calls, plus v2 authentication, invitation and key enrollment calls. Key
 * enrollment and rebinding pair a challenge call returning AdminKeyEnrollChallengeResponse with an
 * enroll or rebind call taking an AdminKeyEnrollRequest.
 */
package app.solsano.messenger.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit builds the implementation at runtime, and each call suspends until the response
 * arrives. For a non-2xx status the call throws HttpException instead of returning a body, so
 * callers must catch it.
 */
interface SConnectApi {
    @GET("api/v1/admin/dashboard")
    suspend fun adminDashboard(): AdminDashboardResponse

    @POST("api/v1/admin/promote")
    suspend fun promoteAdmin(@Body body: AdminUsernameRequest): GenericResponse

    @POST("api/v1/admin/demote")
    suspend fun demoteAdmin(@Body body: AdminUsernameRequest): GenericResponse

    @POST("api/v1/admin/remove")
    suspend fun removeMember(@Body body: AdminUsernameRequest): GenericResponse

    @POST("api/v1/admin/revoke")
    suspend fun revokeMemberDevice(@Body body: AdminUsernameRequest): GenericResponse

    @POST("api/v1/admin/policy")
    suspend fun setAdminPolicy(@Body body: AdminPolicyRequest): GenericResponse

    @POST("api/v1/admin/member-policy")
    suspend fun setMemberPolicy(@Body body: AdminMemberPolicyRequest): GenericResponse

    /**
     * The three owner-key migration endpoints share one request type and differ only in path, so a
     * wrong path performs a different operation with the same payload.
     */
    @POST("api/v1/admin/enroll-owner-key")
    suspend fun enrollOwnerAdminKey(@Body body: AdminMigrateOwnerKeyRequest): GenericResponse

    @POST("api/v1/admin/rebind-owner-key")
    suspend fun rebindOwnerAdminKey(@Body body: AdminMigrateOwnerKeyRequest): GenericResponse

    @POST("api/v1/admin/migrate-owner-key")
    suspend fun migrateOwnerAdminKey(@Body body: AdminMigrateOwnerKeyRequest): GenericResponse

    @GET("api/v1/device/access-policy")
    suspend fun accessPolicy(): AccessPolicyResponse

    @GET("api/v2/meta")
    suspend fun authV2Meta(): AuthV2MetaResponse

    @GET("api/v2/auth/state")
    suspend fun authV2State(): AuthV2StateResponse

    @POST("api/v2/auth/refresh")
    suspend fun authV2Refresh(@Body body: AuthV2RefreshRequest): AuthV2RefreshResponse

    @POST("api/v2/auth/login")
    suspend fun authV2Login(@Body body: AuthV2LoginRequest): AuthV2LoginResponse

    /**
     * Logout sends a POST with no request body at all.
     */
    @POST("api/v2/auth/logout")
    suspend fun authV2Logout(): GenericResponse

    @POST("api/v2/auth/login-challenge")
    suspend fun authV2LoginChallenge(@Body body: LoginChallengeRequest): LoginChallengeResponse

    /**
     * Redeeming an invitation, redeeming a device replacement and creating a server all return
     * AuthV2LoginResponse, the same type as login, so one handler can process all their results.
     */
    @POST("api/v2/invitations/redeem")
    suspend fun authV2RedeemInvitation(@Body body: AuthV2InvitationRedeemRequest): AuthV2LoginResponse

    @POST("api/v2/invitations/create")
    suspend fun authV2CreateInvitation(@Body body: AuthV2InvitationCreateRequest): AuthV2AuthorizationResponse

    @POST("api/v2/device-replacement/redeem")
    suspend fun authV2RedeemDeviceReplacement(@Body body: AuthV2DeviceReplacementRedeemRequest): AuthV2LoginResponse

    @POST("api/v2/owner/replacement-delegate")
    suspend fun authV2SetReplacementDelegate(@Body body: AuthV2ReplacementDelegateRequest): GenericResponse

    @POST("api/v2/servers/create")
    suspend fun createServer(@Body body: CreateServerRequest): AuthV2LoginResponse

    @POST("api/v2/owner/phrase/replacement-context")
    suspend fun ownerPhraseReplacementContext(@Body body: OwnerPhraseReplacementContextRequest): OwnerPhraseReplacementContextResponse

    @POST("api/v2/admin/key/enroll-challenge")
    suspend fun adminKeyEnrollChallenge(@Body body: Map<String, String> = emptyMap()): AdminKeyEnrollChallengeResponse

    @POST("api/v2/admin/key/enroll")
    suspend fun adminKeyEnroll(@Body body: AdminKeyEnrollRequest): GenericResponse

    @POST("api/v2/owner/key/enroll-challenge")
    suspend fun ownerKeyEnrollChallenge(@Body body: Map<String, String> = emptyMap()): AdminKeyEnrollChallengeResponse

    @GET("api/v2/owner/key/status")
    suspend fun ownerKeyStatus(): OwnerKeyStatusResponse

    @POST("api/v2/owner/key/enroll")
    suspend fun ownerKeyEnroll(@Body body: AdminKeyEnrollRequest): GenericResponse

    @POST("api/v2/owner/key/rebind-challenge")
    suspend fun ownerKeyRebindChallenge(@Body body: Map<String, String> = emptyMap()): AdminKeyEnrollChallengeResponse

    @POST("api/v2/owner/key/rebind")
    suspend fun ownerKeyRebind(@Body body: AdminKeyEnrollRequest): GenericResponse

    @GET("api/v2/owner/phrase/status")
    suspend fun ownerPhraseStatus(): OwnerPhraseStatusResponse

    /**
     * Retrofit URL-encodes address into the address query parameter.
     */
    @GET("api/v1/users/find")
    suspend fun findUser(@Query("address") address: String): UserLookupResponse

    @GET("api/v1/conversations")
    suspend fun conversations(): ConversationListResponse

    @POST("api/v1/conversations/direct")
    suspend fun createDirect(@Body body: DirectConversationRequest): DirectConversationResponse

    /**
     * A null beforeId leaves before_id out of the URL, while limit is always sent and defaults to
     * 50. For example, history(id) requests the history path with only limit=50.
     */
    @GET("api/v1/messages/history/{conversationId}")
    suspend fun history(
        @Path("conversationId") conversationId: String,
        @Query("limit") limit: Int = 50,
        @Query("before_id") beforeId: Long? = null,
    ): HistoryResponse

    /**
     * Unlike most POSTs here, sending returns the created MessageDto rather than a
     * GenericResponse.
     */
    @POST("api/v1/messages/send")
    suspend fun sendMessage(@Body body: SendMessageRequest): MessageDto

    /**
     * The Long id is substituted into the path, so messageId 42 requests
     * api/v1/messages/42/delivered.
     */
    @POST("api/v1/messages/{messageId}/delivered")
    suspend fun delivered(@Path("messageId") messageId: Long): ReceiptResponse

    @POST("api/v1/messages/{messageId}/revoke")
    suspend fun revoke(@Path("messageId") messageId: Long): GenericResponse

    @GET("api/v1/devices/{userId}")
    suspend fun devices(@Path("userId") userId: String): DeviceListResponse

    @POST("api/v1/devices/register")
    suspend fun registerDevice(@Body body: DeviceRegisterRequest): GenericResponse

    @POST("api/v1/devices/revoke")
    suspend fun revokeDevice(@Body body: RevokeDeviceRequest): GenericResponse

    @POST("api/v1/devices/compromised")
    suspend fun deviceCompromised(@Body body: DeviceCompromisedRequest): GenericResponse

    @POST("api/v1/crypto/prekeys/publish")
    suspend fun publishPrekeys(@Body body: PublishPrekeysRequest): GenericResponse

    @GET("api/v1/crypto/prekeys/{userId}")
    suspend fun peerPrekeys(@Path("userId") userId: String): PeerPrekeyResponse

    /**
     * afterId is never omitted: the default 0 still sends after_id=0.
     */
    @GET("api/v1/security/notices")
    suspend fun securityNotices(@Query("after_id") afterId: Long = 0): SecurityNoticeListResponse

    @POST("api/v1/devices/push")
    suspend fun registerPush(@Body body: PushRegistrationRequest): GenericResponse
}
