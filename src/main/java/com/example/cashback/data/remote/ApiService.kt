/*
 * Declares the Retrofit contract for the cashback backend, covering auth, purchase history, shop
 * search, card cashback settings, statistics, offers, legal documents and OAuth login. Retrofit
 * builds the implementation, and each suspend method becomes one HTTP call whose path, query, path
 * and body values come from the annotations. The nested data classes are request and response
 * bodies for endpoints that have no separate model type. Every login-style call (password login,
 * token refresh, OAuth) returns LoginResponse, so callers can handle tokens the same way whichever
 * route was used.
 */
package com.example.cashback.data.remote

import com.example.cashback.data.model.CategoryPercentItem
import com.example.cashback.data.remote.request.LoginRequest
import com.example.cashback.data.remote.request.PurchaseRequest
import com.example.cashback.data.remote.request.RegisterRequest
import com.example.cashback.data.remote.response.AnalyzeScreenshotResponse
import com.example.cashback.data.remote.response.BestCardResponse
import com.example.cashback.data.remote.response.CashbackSettingResponse
import com.example.cashback.data.remote.response.LoginResponse
import com.example.cashback.data.remote.response.NearbyShopResponse
import com.example.cashback.data.remote.response.OfferResponse
import com.example.cashback.data.remote.response.PeriodStatsResponse
import com.example.cashback.data.remote.response.PurchaseHistoryResponse
import com.example.cashback.data.remote.response.PurchaseResponse
import com.example.cashback.data.remote.response.SearchResultResponse
import com.example.cashback.data.remote.response.SuggestionResponse
import com.example.cashback.data.remote.response.TotalCashbackResponse
import com.example.cashback.data.remote.response.UserResponse
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * With Retrofit, a suspend method that returns a body type throws HttpException for a non-2xx
 * response, so callers must catch failures instead of checking a status.
 */
interface ApiService {

    @POST("api/auth/register")
    suspend fun register(@Body request: RegisterRequest): UserResponse

    @POST("api/auth/login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    /**
     * Sends the refresh token as a JSON body built from RefreshTokenRequest.
     */
    @POST("api/auth/refresh")
    suspend fun refreshToken(@Body request: RefreshTokenRequest): LoginResponse

    /**
     * Same path as refreshToken, but the token travels as the refresh_token query parameter with
     * no body.
     */
    @POST("api/auth/refresh")
    suspend fun refreshTokenQuery(
        @Query("refresh_token") refreshToken: String
    ): LoginResponse

    /**
     * Every filter defaults to null, and Retrofit leaves null query values out of the URL, so
     * getPurchaseHistory() with no arguments asks for unfiltered history. Dates are plain strings
     * whose format is up to the caller.
     */
    @GET("api/cashback/history")
    suspend fun getPurchaseHistory(
        @Query("year") year: Int? = null,
        @Query("month") month: Int? = null,
        @Query("start_date") startDate: String? = null,
        @Query("end_date") endDate: String? = null,
        @Query("bank") bank: String? = null,
        @Query("category") category: String? = null
    ): PurchaseHistoryResponse

    /**
     * Unlike getSearchSuggestions, lat and lon have no defaults and must be passed explicitly;
     * passing null omits them.
     */
    @GET("api/shops/search")
    suspend fun searchShops(
        @Query("q") query: String,
        @Query("lat") latitude: Double?,
        @Query("lon") longitude: Double?
    ): List<SearchResultResponse>

    @GET("api/shops/nearest")
    suspend fun getNearbyShops(
        @Query("lat") lat: Double,
        @Query("lon") lon: Double,
        @Query("radius") radius: Double,
        @Query("limit") limit: Int
    ): List<NearbyShopResponse>

    /**
     * Returns whether the shop's MCC is marked approximate, which is what a later overrideMcc call
     * can correct.
     */
    @GET("api/shops/{shop_id}/mcc-precision")
    suspend fun getMccPrecision(@Path("shop_id") shopId: Int): MccPrecisionResponse

    @GET("api/shops/search/suggestions")
    suspend fun getSearchSuggestions(
        @Query("q") query: String,
        @Query("lat") latitude: Double? = null,
        @Query("lon") longitude: Double? = null
    ): List<SuggestionResponse>

    /**
     * The MCC is a string path segment, so Retrofit URL-encodes it into the path as given.
     */
    @GET("api/cashback/best/{mcc}")
    suspend fun getBestCardForMcc(
        @Path("mcc") mcc: String
    ): BestCardResponse

    @POST("api/cashback/purchase")
    suspend fun savePurchase(
        @Body purchase: PurchaseRequest
    ): PurchaseResponse

    /**
     * Returns nothing; success is signalled only by the call completing without an exception.
     */
    @DELETE("api/cashback/{purchaseId}")
    suspend fun deletePurchase(
        @Path("purchaseId") purchaseId: Int
    )

    /**
     * The new price goes in the query string, not in a body.
     */
    @PUT("api/cashback/{purchaseId}")
    suspend fun updatePurchase(
        @Path("purchaseId") purchaseId: Int,
        @Query("price") price: Double
    ): PurchaseUpdateResponse

    // Распознавание скриншота
    @Multipart
    @POST("api/cashback/analyze-screenshot")
    suspend fun analyzeScreenshot(
        @Part file: MultipartBody.Part
    ): AnalyzeScreenshotResponse

    // cashback_settings
    @GET("cashback/settings/api/user-cards")
    suspend fun getUserCards(): List<CashbackSettingResponse>

    /**
     * Returns a list of settings rather than the single card that was added.
     */
    @POST("cashback/settings/api/user-cards")
    suspend fun addUserCard(
        @Body request: AddUserCardRequest
    ): List<CashbackSettingResponse>

    /**
     * The card to change is identified by the path cardId; bank, card and categories are all sent
     * again in the body.
     */
    @PUT("cashback/settings/api/user-cards/{cardId}")
    suspend fun updateUserCard(
        @Path("cardId") cardId: Int,
        @Body request: UpdateUserCardRequest
    ): List<CashbackSettingResponse>

    @DELETE("cashback/settings/api/user-cards/{cardId}")
    suspend fun deleteUserCard(@Path("cardId") cardId: Int)

    /**
     * Has the same fields as UpdateUserCardRequest but stays a separate type, so the two bodies
     * can change independently.
     */
    data class AddUserCardRequest(
        val bank: String,
        val card: String,
        val categories: List<CategoryPercentItem>
    )

    data class UpdateUserCardRequest(
        val bank: String,
        val card: String,
        val categories: List<CategoryPercentItem>
    )

    /**
     * Stores a user-chosen MCC for a shop; the response keeps both mcc_original, which may be
     * null, and mcc_user.
     */
    @POST("api/user-mcc/override")
    suspend fun overrideMcc(@Body data: MccOverrideCreate): MccOverrideResponse

    // ========== Каталог банков и карт ==========

    @GET("api/banks/catalog")
    suspend fun getBanksCatalog(): Map<String, List<String>>   // ключ = банк, значение = список карт


    /**
     * The user id is passed explicitly in the path rather than taken from the session.
     */
    @GET("api/cashback/stats/total/{user_id}")
    suspend fun getTotalCashback(@Path("user_id") userId: Int): TotalCashbackResponse

    /**
     * Here the period is a path segment while the user id goes in the query.
     */
    @GET("api/cashback/stats/period/{period_type}")
    suspend fun getStatsByPeriod(
        @Path("period_type") periodType: String,
        @Query("user_id") userId: Int
    ): PeriodStatsResponse

    // Офферы
    @GET("api/offers")
    suspend fun getOffers(): List<OfferResponse>

    /**
     * Both offer actions send no body and return nothing.
     */
    @POST("api/offers/{offerId}/order")
    suspend fun orderOffer(@Path("offerId") offerId: Int)

    @POST("api/offers/{offerId}/dismiss")
    suspend fun dismissOffer(@Path("offerId") offerId: Int)

    /**
     * Returns the same PeriodStatsResponse as getStatsByPeriod, but for an explicit start/end date
     * range.
     */
    @GET("api/cashback/stats/period")
    suspend fun getPeriodStats(
        @Query("user_id") userId: Int,
        @Query("start_date") startDate: String,
        @Query("end_date") endDate: String
    ): PeriodStatsResponse

    @GET("api/auth/me")
    suspend fun getCurrentUser(): UserResponse

    data class ForgotPasswordRequest(val email: String)
    /**
     * dev_code is optional in the response.
     */
    data class ForgotPasswordResponse(val message: String, val dev_code: String? = null)
    data class VerifyResetCodeRequest(val email: String, val code: String)
    data class ResetPasswordRequest(val email: String, val code: String, val new_password: String)
    data class MessageResponse(val message: String)

    /**
     * Password reset runs forgotPassword, then verifyResetCode, then resetPassword; the last two
     * both need the same email and emailed code.
     */
    @POST("api/auth/forgot-password")
    suspend fun forgotPassword(@Body request: ForgotPasswordRequest): ForgotPasswordResponse

    @POST("api/auth/verify-reset-code")
    suspend fun verifyResetCode(@Body request: VerifyResetCodeRequest): MessageResponse

    @POST("api/auth/reset-password")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): MessageResponse

    data class MccOverrideCreate(
        val shop_id: Int,
        val mcc_user: String
    )

    data class MccOverrideResponse(
        val id: Int,
        val user_id: Int,
        val shop_id: Int,
        val mcc_original: String?,
        val mcc_user: String
    )

    data class MccPrecisionResponse(
        val shop_id: Int,
        val shop_name: String,
        val mcc: String,
        val is_approximate_mcc: Boolean
    )

    /**
     * The key of each list item is the value getDocument expects in its path.
     */
    data class DocumentListItem(
        val key: String,
        val title: String
    )

    data class DocumentResponse(
        val key: String,
        val title: String,
        val content: String,
        val updated_at: String? = null
    )

    @GET("api/documents")
    suspend fun getDocuments(): List<DocumentListItem>

    @GET("api/documents/{key}")
    suspend fun getDocument(@Path("key") key: String): DocumentResponse

    /**
     * Each provider carries an enabled flag; client_id and authorize_url are nullable, so a
     * disabled provider may omit them.
     */
    @GET("api/auth/oauth/config")
    suspend fun getOAuthConfig(): OAuthConfigResponse

    @POST("api/auth/oauth/yandex")
    suspend fun oauthYandex(@Body request: OAuthLoginRequest): LoginResponse

    @POST("api/auth/oauth/vk")
    suspend fun oauthVk(@Body request: OAuthLoginRequest): LoginResponse

    data class OAuthConfigResponse(
        val redirect_uri: String,
        val yandex: OAuthProviderConfig,
        val vk: OAuthProviderConfig,
    )

    data class OAuthProviderConfig(
        val enabled: Boolean,
        val client_id: String? = null,
        val authorize_url: String? = null,
    )

    /**
     * Only the authorization code is required; code_verifier is the PKCE verifier matching the
     * challenge sent when authorization started, and redirect_uri and device_id are optional.
     */
    data class OAuthLoginRequest(
        val code: String,
        val redirect_uri: String? = null,
        val code_verifier: String? = null,
        val device_id: String? = null,
    )

    /**
     * Body type used only by refreshToken.
     */
    data class RefreshTokenRequest(
        val refresh_token: String
    )
}
