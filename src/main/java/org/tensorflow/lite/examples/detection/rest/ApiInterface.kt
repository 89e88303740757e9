package org.tensorflow.lite.examples.detection.rest

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Each call returns the raw Response, so a non-2xx status comes back as a value instead of an
 * exception, and callers parse the body themselves.
 */
interface ApiInterface {
    @FormUrlEncoded
    @Headers("Content-Type:" + "application/x-www-form-urlencoded")
    @POST("loginUser")
    suspend fun userLogin(@Field("email") email: String, @Field("password") password: String):Response<ResponseBody>

    @FormUrlEncoded
    @Headers("Content-Type:" + "application/x-www-form-urlencoded")
    @POST("registerUser")
    suspend fun userRegister(@Field("email") email: String, @Field("password") password: String):Response<ResponseBody>

    @FormUrlEncoded
    @Headers("Content-Type:" + "application/x-www-form-urlencoded")
    @POST("forgetPassword")
    suspend fun forgotPassword(@Field("email") email: String):Response<ResponseBody>

    /**
     * GET endpoints send the token as the api_token query parameter, while POST endpoints send it
     * as a form field.
     */
    @GET("stores/")
    suspend fun storeList(@Query("api_token" )token: String):Response<ResponseBody>

    /**
     * category fills the path segment, so "sports" requests news/sports/?api_token=….
     */
    @GET("news/{category}/")
    suspend fun getNews(
        @Path("category" )category: String,
        @Query("api_token" )token: String)
    :Response<ResponseBody>

    @GET("brands/")
    suspend fun getBrands(@Query("api_token" )token: String):Response<ResponseBody>

    @FormUrlEncoded
    @Headers("Content-Type:" + "application/x-www-form-urlencoded")
    @POST("getPatterns")
    suspend fun getPatternDetails(@Field("api_token") token: String, @Field("brand_id") brandId: String):Response<ResponseBody>

    @FormUrlEncoded
    @Headers("Content-Type:" + "application/x-www-form-urlencoded")
    @POST("Notifications")
    suspend fun notificationList(@Field("api_token") token: String, @Field("user_id") userId: String):Response<ResponseBody>

    @FormUrlEncoded
    @Headers("Content-Type:" + "application/x-www-form-urlencoded")
    @POST("readNotification")
    suspend fun readNotification(@Field("api_token") token: String, @Field("notification_id") notificationId:String, @Field("user_id") userId: String):Response<ResponseBody>
    /**
     * The id is sent under the form key news_id.
     */
    @FormUrlEncoded
    @Headers("Content-Type:" + "application/x-www-form-urlencoded")
    @POST("readNews")
    suspend fun readNews(@Field("api_token") token: String, @Field("news_id") newsId:String, @Field("user_id") userId: String):Response<ResponseBody>

    @GET("privacy/")
    suspend fun privacyLink(
            @Query("api_token") token: String):Response<ResponseBody>

    /**
     * password carries the new password and oldPassword the current one.
     */
    @FormUrlEncoded
    @Headers("Content-Type:" + "application/x-www-form-urlencoded")
    @POST("resetPassword")
    suspend fun resetPassword(@Field("oldPassword") oldPassword: String,@Field("password") password: String,
                              @Field("api_token") token: String):Response<ResponseBody>
    /**
     * The first argument is sent as oldEmail and the second as newEmail.
     */
    @FormUrlEncoded
    @Headers("Content-Type:" + "application/x-www-form-urlencoded")
    @POST("resetEmail")
    suspend fun resetEmail(@Field("oldEmail") oldEmail: String,@Field("newEmail") newEmail: String,
                              @Field("api_token") token: String):Response<ResponseBody>


    @GET("getSubscriptionPrice")
    @Headers("Content-Type:" + "application/x-www-form-urlencoded")
    suspend fun getPremiumDetails(@Query("api_token") token: String):Response<ResponseBody>

    @FormUrlEncoded
    @Headers("Content-Type:" + "application/x-www-form-urlencoded")
    @POST("subscriptionStatus")
    suspend fun getPremiumStatus(@Field("api_token") token: String, @Field("user_id") userId: String):Response<ResponseBody>

    @FormUrlEncoded
    @Headers("Content-Type:" + "application/x-www-form-urlencoded")
    @POST("cancelSubscription")
    suspend fun cancelSubscription(@Field("api_token") token: String, @Field("user_id") userId: String):Response<ResponseBody>


    /**
     * Card number, date, name and cvv travel as form fields next to the token and user id.
     */
    @FormUrlEncoded
    @Headers("Content-Type:" + "application/x-www-form-urlencoded")
    @POST("registerPayment")
    suspend fun doSubscription(@Field("api_token") token: String, @Field("user_id") userId: String,
                               @Field("card_no") cardNumber: String, @Field("date") date: String,
                               @Field("name") name: String, @Field("cvv") cvv: String):Response<ResponseBody>

}
