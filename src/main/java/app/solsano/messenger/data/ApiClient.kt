/*
 * Builds the Retrofit client of SConnectApi on one shared OkHttp client. Every request carries the
 * session's bearer token and this device's id, read at send time, so building a client touches no
 * vault. A 401 answer is retried once after refreshing the access token with the stored refresh
 * token; the refresh itself goes through a client without that retry.
 */
package app.solsano.messenger.data

import android.content.Context
import app.solsano.messenger.security.DeviceIdentityStore
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    const val BASE_URL = "https://api.chat-service.example/"
    private val http = OkHttpClient()

    fun create(context: Context): SConnectApi = api(context.applicationContext, retryAfterRefresh = true)

    private fun api(app: Context, retryAfterRefresh: Boolean): SConnectApi {
        val client = http.newBuilder().addInterceptor { chain ->
            val request = chain.request().newBuilder()
            // An unreadable session or identity sends the call without it, and the server's
            // refusal then reports it; a throw here would escape OkHttp's dispatcher thread.
            runCatching { runBlocking { SessionStore(app).token() } }.getOrNull()
                ?.let { request.header("Authorization", "Bearer $it") }
            runCatching { DeviceIdentityStore(app).existingDeviceId() }.getOrNull()
                ?.takeIf { it.isNotBlank() }?.let { request.header("X-SConnect-Device-ID", it) }
            chain.proceed(request.build())
        }
        if (retryAfterRefresh) client.authenticator { _, response ->
            if (response.priorResponse != null) null
            else runCatching { refreshAccessTokenBlocking(app) }.getOrNull()
                ?.let { response.request.newBuilder().header("Authorization", "Bearer $it").build() }
        }
        return Retrofit.Builder().baseUrl(BASE_URL).client(client.build())
            .addConverterFactory(GsonConverterFactory.create()).build()
            .create(SConnectApi::class.java)
    }

    /**
     * Exchanges the stored refresh token for a new access token, stores it and returns it; null
     * when no refresh token is stored. Blocks, so it runs off the main thread; HTTP failures throw.
     */
    @Synchronized
    fun refreshAccessTokenBlocking(context: Context): String? {
        val store = SessionStore(context.applicationContext)
        val refresh = store.refreshToken()?.takeIf { it.isNotBlank() } ?: return null
        val access = runBlocking {
            api(context.applicationContext, retryAfterRefresh = false).authV2Refresh(AuthV2RefreshRequest(refresh)).access_token
        }
        // A logout meanwhile has wiped the refresh token: the answer is not written back.
        if (store.refreshToken() == refresh) store.updateAccessToken(access)
        return access
    }
}
