/*
 * Declares the backend endpoints as Retrofit methods, with paths relative to ApiClient's base URL.
 * Most return the response parsed as a Gson JsonObject, and those taking a @Body send that
 * JsonObject as the request JSON.
 */
package com.velderen.api;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface ApiInterface {

    @GET
    Call<ResponseBody> downloadFile(@Url String url);

    /**
     * The v=2 query is part of the path string, so every call sends it.
     */
    @GET("api/language-type?v=2")
    Call<JsonObject> getLanguageTypes();


    @POST("api/login")
    Call<JsonObject> login(@Body JsonObject jsonObject);

    @POST("api/language-text")
    Call<JsonObject> getLanguageText(@Body JsonObject jsonParams);

    @POST("api/forgot-password")
    Call<JsonObject> forgotPassword(@Body JsonObject jsonParams);

    /**
     * Several POST endpoints carry no body. The user is identified only by the Authorization
     * header ApiClient adds.
     */
    @POST("api/profile")
    Call<JsonObject> getMyProfile();

    @POST("api/logout")
    Call<JsonObject> logout();

    @POST("api/delete-user")
    Call<JsonObject> deleteUserAccount();

    @GET("api/music-audio")
    Call<JsonObject> getMusicAudio();

    @POST("api/all-music-audio")
    Call<JsonObject> getAllMusicAudio(@Body JsonObject jsonParams);

    @POST("api/check-plan")
    Call<JsonObject> checkMyPlan();

    @POST("api/register")
    Call<JsonObject> register(@Body JsonObject jsonObject);

    @POST("api/store-subscription")
    Call<JsonObject> sendStripeSubscription(@Body JsonObject jsonObject);

    @POST("api/profile-update")
    Call<JsonObject> updateProfile(@Body JsonObject jsonObject);

    @POST("api/cancel-subscription")
    Call<JsonObject> cancelStripeSubscription();

    @POST("api/booking")
    Call<JsonObject> getBooking();

    @POST("api/create-user-session")
    Call<JsonObject> createUserSession(@Body JsonObject jsonObject);

    @POST("api/update-user-session")
    Call<JsonObject> updateUserSession(@Body JsonObject jsonObject);

    @POST("api/get-user-session")
    Call<JsonObject> getUserSessions();

    @POST("api/delete-user-session")
    Call<JsonObject> deleteUserSession(@Body JsonObject jsonObject);

    @POST("api/delete-user-all-session")
    Call<JsonObject> deleteAllUserSession();
}
