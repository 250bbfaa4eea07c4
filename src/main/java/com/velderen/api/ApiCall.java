/*
 * Wraps each backend endpoint in a method that builds a JSON body, usually shows a shared loading
 * dialog, and enqueues the Retrofit call asynchronously. Bodies are assembled as org.json
 * JSONObject, turned into a Gson JsonObject through a string round trip, and sent through an
 * ApiInterface proxy from ApiClient.createService. Every request ends in apiCallback, which
 * dismisses the dialog and hands the caller's OnApiResponse a raw JSON string. When the server
 * returns neither a usable body nor an error body, a fixed error dialog is shown instead. Both
 * dialogs are bound to the Context given at construction, so that Context must be able to show
 * windows, such as an Activity.
 */
package com.velderen.api;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velderen.R;
import com.velderen.utils.LabelUtils;
import com.velderen.utils.LoadingDialog;
import com.velderen.utils.PrefUtils;
import com.velderen.utils.StringEnum;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiCall {

    /**
     * Used to build the loading and error dialogs and to look up the error dialog's labels through
     * LabelUtils.
     */
    private final Context context;
    /**
     * One loading dialog shared by every request made through this instance, so the first response
     * to arrive dismisses it even while other requests are still in flight.
     */
    private LoadingDialog pDialog;

    /**
     * Creates the loading dialog once, and every request method on this instance reuses it.
     */
    public ApiCall(final Context context) {
        this.context = context;

        if (pDialog == null) {
            pDialog = new LoadingDialog(context);
        }
    }

    /**
     * Builds a fresh callback per request that captures the listener passed in, so a later request
     * that overwrites the onApiResponse field cannot redirect an earlier response. Retrofit on
     * Android runs both methods on the main thread, which is what lets them touch the dialogs
     * directly.
     */
    private Callback<JsonObject> apiCallback(final OnApiResponse onApiResponse) { return new Callback<JsonObject>() {
        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            try {
                // Dismissing first means the spinner is gone before the listener runs or the error
                // dialog appears. The isShowing check makes this harmless for requests that never
                // showed it, such as getLanguageText.
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }

                // Only exactly 200 with a non-null parsed body counts as success. Retrofit gives
                // an error body only for non-2xx codes, so a 201 with a body or a 204 with none
                // skips both branches and ends at the error dialog.
                if (response.code() == 200 && response.body() != null) {
                    if (onApiResponse != null) {
                        // The listener receives compact JSON text and must parse it itself.
                        onApiResponse.onSuccess(response.body().toString());
                    }

                } else if (response.errorBody() != null) {
                    if (onApiResponse != null) {
                        // string() reads and closes the error body, so it can be consumed only
                        // once. The raw server text, whatever its shape, is passed through.
                        onApiResponse.onFailed(response.errorBody().string());
                    }

                } else {
                    // Reached for 2xx codes other than 200, or a 200 with a null body. With a null
                    // listener the first two branches do nothing, so this dialog is shown only
                    // when there is no body at all.
                    showApiErrorDialog();
                }

            } catch (Exception e) {
                // Exceptions thrown by the listener's own onSuccess or onFailed, or by reading the
                // error body, also land here and show the generic dialog.
                e.printStackTrace();
                showApiErrorDialog();
            }
        }

        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }

            if (onApiResponse != null) {
                JsonObject error = new JsonObject();
                error.addProperty("success", false);
                error.addProperty("message", t.getMessage());
                onApiResponse.onFailed(error.toString());
            }
        }
    }; }

    /**
     * Each request method writes this field and passes it straight to apiCallback, so its value
     * only matters within that one method.
     */
    private OnApiResponse onApiResponse;


    /**
     * Password-grant login: sends the client credentials from StringEnum, the user's name and
     * password, scope "*", and the stored language id. access_token and provider are sent empty so
     * both login forms post the same keys to api/login.
     */
    public void login(String username, String password, OnApiResponse apiResponse) {
        try {
            onApiResponse = apiResponse;
            // JSONObject.put with a null value removes the key, so a null username or password
            // leaves that field out of the body rather than sending null.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("client_id", StringEnum.Keys.client_id.getKeys());
            jsonObject.put("client_secret", StringEnum.Keys.client_secret.getKeys());
            jsonObject.put("username", username);
            jsonObject.put("password", password);
            jsonObject.put("source", StringEnum.Keys.SourceKey.getKeys());
            jsonObject.put("grant_type", "password");
            jsonObject.put("scope", "*");
            jsonObject.put("access_token", "");
            jsonObject.put("provider", "");
            jsonObject.put("language_id", PrefUtils.getInt("PREF_LANGUAGE_ID"));

            // Convert JSONObject into JsonObject
            JsonObject jsonParams = (new Gson()).fromJson(jsonObject.toString(), JsonObject.class);

            // The dialog is shown only after the body has been built, so a JSONException while
            // building reports through onFailed without opening the spinner.
            if (pDialog != null && !pDialog.isShowing()) {
                pDialog.show();
            }

            // createService builds a new Retrofit and OkHttp client each time, and its interceptor
            // picks the Authorization header when the request is sent.
            ApiInterface apiInterface = ApiClient.createService(ApiInterface.class);
            Call<JsonObject> call;
            call = apiInterface.login(jsonParams);
            // enqueue returns at once, and the outcome arrives later through apiCallback.
            call.enqueue(apiCallback(onApiResponse));

        } catch (Exception e) {
            // Synchronous failures, such as JSON building or service creation, reach the listener
            // as the bare exception message, which may be null, not as the JSON shape used in
            // onFailure.
            e.printStackTrace();
            apiResponse.onFailed(e.getMessage());
        }
    }

    /**
     * Social login on the same endpoint: grant_type "social", the email as username, an empty
     * password, and the provider's access token and provider name.
     */
    public void login(String email, String name, String accessToken, String provider, OnApiResponse apiResponse) {
        try {
            onApiResponse = apiResponse;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("client_id", StringEnum.Keys.client_id.getKeys());
            jsonObject.put("client_secret", StringEnum.Keys.client_secret.getKeys());
            jsonObject.put("username", email);
            jsonObject.put("name", name);
            jsonObject.put("password", "");
            jsonObject.put("source", StringEnum.Keys.SourceKey.getKeys());
            jsonObject.put("grant_type", "social");
            jsonObject.put("scope", "*");
            jsonObject.put("access_token", accessToken);
            jsonObject.put("provider", provider);
            jsonObject.put("language_id", PrefUtils.getInt("PREF_LANGUAGE_ID"));

            // Convert JSONObject into JsonObject
            JsonObject jsonParams = (new Gson()).fromJson(jsonObject.toString(), JsonObject.class);

            if (pDialog != null && !pDialog.isShowing()) {
                pDialog.show();
            }

            ApiInterface apiInterface = ApiClient.createService(ApiInterface.class);
            Call<JsonObject> call;
            call = apiInterface.login(jsonParams);
            call.enqueue(apiCallback(onApiResponse));

        } catch (Exception e) {
            e.printStackTrace();
            apiResponse.onFailed(e.getMessage());
        }
    }

    /**
     * Registration sends client credentials, name, email, password, source and language id,
     * without the grant_type or scope used by login.
     */
    public void register(String firstname, String lastname, String email,
                         String password, OnApiResponse apiResponse) {
        try {
            onApiResponse = apiResponse;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("client_id", StringEnum.Keys.client_id.getKeys());
            jsonObject.put("client_secret", StringEnum.Keys.client_secret.getKeys());
            jsonObject.put("firstname", firstname);
            jsonObject.put("lastname", lastname);
            jsonObject.put("email", email);
            jsonObject.put("password", password);
            jsonObject.put("source", StringEnum.Keys.SourceKey.getKeys());
            jsonObject.put("language_id", PrefUtils.getInt("PREF_LANGUAGE_ID"));

            // Convert JSONObject into JsonObject
            JsonObject jsonParams = (new Gson()).fromJson(jsonObject.toString(), JsonObject.class);

            if (pDialog != null && !pDialog.isShowing()) {
                pDialog.show();
            }

            ApiInterface apiInterface = ApiClient.createService(ApiInterface.class);
            Call<JsonObject> call;
            call = apiInterface.register(jsonParams);
            call.enqueue(apiCallback(onApiResponse));

        } catch (Exception e) {
            e.printStackTrace();
            apiResponse.onFailed(e.getMessage());
        }
    }

    /**
     * Needs only the email plus client credentials and language id, and posts to
     * api/forgot-password.
     */
    public void forgotPassword(String email, OnApiResponse apiResponse) {
        try {
            onApiResponse = apiResponse;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("client_id", StringEnum.Keys.client_id.getKeys());
            jsonObject.put("client_secret", StringEnum.Keys.client_secret.getKeys());
            jsonObject.put("email", email);
            jsonObject.put("language_id", PrefUtils.getInt("PREF_LANGUAGE_ID"));

            // Convert JSONObject into JsonObject
            JsonObject jsonParams = (new Gson()).fromJson(jsonObject.toString(), JsonObject.class);

            if (pDialog != null && !pDialog.isShowing()) {
                pDialog.show();
            }

            ApiInterface apiInterface = ApiClient.createService(ApiInterface.class);
            Call<JsonObject> call;
            call = apiInterface.forgotPassword(jsonParams);
            call.enqueue(apiCallback(onApiResponse));

        } catch (Exception e) {
            e.printStackTrace();
            apiResponse.onFailed(e.getMessage());
        }
    }

    /**
     * Sends no body, because the server identifies the user by the bearer token ApiClient adds.
     * This method leaves the stored token untouched.
     */
    public void logout(OnApiResponse apiResponse) {
        try {
            onApiResponse = apiResponse;

            if (pDialog != null && !pDialog.isShowing()) {
                pDialog.show();
            }

            ApiInterface apiInterface = ApiClient.createService(ApiInterface.class);
            Call<JsonObject> call;
            call = apiInterface.logout();
            call.enqueue(apiCallback(onApiResponse));

        } catch (Exception e) {
            e.printStackTrace();
            apiResponse.onFailed(e.getMessage());
        }
    }

    /**
     * Sends no body, and the account is chosen by the Authorization header alone.
     */
    public void deleteUserAccount(OnApiResponse apiResponse) {
        try {
            onApiResponse = apiResponse;

            if (pDialog != null && !pDialog.isShowing()) {
                pDialog.show();
            }

            ApiInterface apiInterface = ApiClient.createService(ApiInterface.class);
            Call<JsonObject> call;
            call = apiInterface.deleteUserAccount();
            call.enqueue(apiCallback(onApiResponse));

        } catch (Exception e) {
            e.printStackTrace();
            apiResponse.onFailed(e.getMessage());
        }
    }


    /**
     * A GET whose fixed v=2 query is part of the endpoint path in ApiInterface.
     */
    public void getLanguageTypes(OnApiResponse apiResponse) {
        try {
            onApiResponse = apiResponse;

            if (pDialog != null && !pDialog.isShowing()) {
                pDialog.show();
            }

            ApiInterface apiInterface = ApiClient.createService(ApiInterface.class);
            Call<JsonObject> call;
            call = apiInterface.getLanguageTypes();
            call.enqueue(apiCallback(onApiResponse));

        } catch (Exception e) {
            e.printStackTrace();
            apiResponse.onFailed(e.getMessage());
        }
    }

    /**
     * Shows no loading dialog, so it runs silently, though its response still dismisses a dialog
     * already opened by another request on this instance.
     */
    public void getLanguageText(OnApiResponse apiResponse) {
        try {
            onApiResponse = apiResponse;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("language_id", PrefUtils.getInt("PREF_LANGUAGE_ID"));

            // Convert JSONObject into JsonObject
            JsonObject jsonParams = (new Gson()).fromJson(jsonObject.toString(), JsonObject.class);

            ApiInterface apiInterface = ApiClient.createService(ApiInterface.class);
            Call<JsonObject> call;
            call = apiInterface.getLanguageText(jsonParams);
            call.enqueue(apiCallback(onApiResponse));

        } catch (Exception e) {
            e.printStackTrace();
            apiResponse.onFailed(e.getMessage());
        }
    }

    /**
     * A plain GET with no body, shown behind the loading dialog.
     */
    public void getMusicAudio(OnApiResponse apiResponse) {
        try {
            onApiResponse = apiResponse;

            if (pDialog != null && !pDialog.isShowing()) {
                pDialog.show();
            }

            ApiInterface apiInterface = ApiClient.createService(ApiInterface.class);
            Call<JsonObject> call;
            call = apiInterface.getMusicAudio();
            call.enqueue(apiCallback(onApiResponse));

        } catch (Exception e) {
            e.printStackTrace();
            apiResponse.onFailed(e.getMessage());
        }
    }

    /**
     * Logs the language id at error level before sending it, and shows no loading dialog.
     */
    public void getAllMusicAudio(OnApiResponse apiResponse) {
        try {
            onApiResponse = apiResponse;
            JSONObject jsonObject = new JSONObject();
            Log.e("language_id", String.valueOf(PrefUtils.getInt("PREF_LANGUAGE_ID")));
            jsonObject.put("language_id", PrefUtils.getInt("PREF_LANGUAGE_ID"));

            // Convert JSONObject into JsonObject
            JsonObject jsonParams = (new Gson()).fromJson(jsonObject.toString(), JsonObject.class);

            ApiInterface apiInterface = ApiClient.createService(ApiInterface.class);
            Call<JsonObject> call;
            call = apiInterface.getAllMusicAudio(jsonParams);
            call.enqueue(apiCallback(onApiResponse));

        } catch (Exception e) {
            e.printStackTrace();
            apiResponse.onFailed(e.getMessage());
        }
    }

    /**
     * Sends no body and shows no dialog, so the plan check happens in the background.
     */
    public void checkMyPlan(OnApiResponse apiResponse) {
        try {
            onApiResponse = apiResponse;

            ApiInterface apiInterface = ApiClient.createService(ApiInterface.class);
            Call<JsonObject> call;
            call = apiInterface.checkMyPlan();
            call.enqueue(apiCallback(onApiResponse));

        } catch (Exception e) {
            e.printStackTrace();
            apiResponse.onFailed(e.getMessage());
        }
    }

    /**
     * Key names must match the server exactly: lowercase "bookingno" but camel-case "stripeToken".
     */
    public void sendStripeSubscription(String bookingNo, String stripeToken, OnApiResponse apiResponse) {
        try {
            onApiResponse = apiResponse;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("bookingno", bookingNo);
            jsonObject.put("stripeToken", stripeToken);

            // Convert JSONObject into JsonObject
            JsonObject jsonParams = (new Gson()).fromJson(jsonObject.toString(), JsonObject.class);

            if (pDialog != null && !pDialog.isShowing()) {
                pDialog.show();
            }

            ApiInterface apiInterface = ApiClient.createService(ApiInterface.class);
            Call<JsonObject> call;
            call = apiInterface.sendStripeSubscription(jsonParams);
            call.enqueue(apiCallback(onApiResponse));

        } catch (Exception e) {
            e.printStackTrace();
            apiResponse.onFailed(e.getMessage());
        }
    }

    /**
     * Sends no body, so the subscription to cancel is chosen by the Authorization header.
     */
    public void cancelStripeSubscription(OnApiResponse apiResponse) {
        try {
            onApiResponse = apiResponse;

            if (pDialog != null && !pDialog.isShowing()) {
                pDialog.show();
            }

            ApiInterface apiInterface = ApiClient.createService(ApiInterface.class);
            Call<JsonObject> call;
            call = apiInterface.cancelStripeSubscription();
            call.enqueue(apiCallback(onApiResponse));

        } catch (Exception e) {
            e.printStackTrace();
            apiResponse.onFailed(e.getMessage());
        }
    }

    /**
     * A POST with no body, with the profile chosen by the bearer token.
     */
    public void getMyProfile(OnApiResponse apiResponse) {
        try {
            onApiResponse = apiResponse;

            if (pDialog != null && !pDialog.isShowing()) {
                pDialog.show();
            }

            ApiInterface apiInterface = ApiClient.createService(ApiInterface.class);
            Call<JsonObject> call;
            call = apiInterface.getMyProfile();
            call.enqueue(apiCallback(onApiResponse));

        } catch (Exception e) {
            e.printStackTrace();
            apiResponse.onFailed(e.getMessage());
        }
    }

    /**
     * Both passwords are sent as given. A null one is dropped from the body by JSONObject.put.
     */
    public void updateProfile(String firstname, String lastname, String email, String oldpassword,
                              String newpassword, OnApiResponse apiResponse) {
        try {
            onApiResponse = apiResponse;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("firstname", firstname);
            jsonObject.put("lastname", lastname);
            jsonObject.put("email", email);
            jsonObject.put("oldpassword", oldpassword);
            jsonObject.put("newpassword", newpassword);

            // Convert JSONObject into JsonObject
            JsonObject jsonParams = (new Gson()).fromJson(jsonObject.toString(), JsonObject.class);

            if (pDialog != null && !pDialog.isShowing()) {
                pDialog.show();
            }

            ApiInterface apiInterface = ApiClient.createService(ApiInterface.class);
            Call<JsonObject> call;
            call = apiInterface.updateProfile(jsonParams);
            call.enqueue(apiCallback(onApiResponse));

        } catch (Exception e) {
            e.printStackTrace();
            apiResponse.onFailed(e.getMessage());
        }
    }


    /**
     * A POST with no body, shown behind the loading dialog.
     */
    public void getBooking(OnApiResponse apiResponse) {
        try {
            onApiResponse = apiResponse;

            if (pDialog != null && !pDialog.isShowing()) {
                pDialog.show();
            }

            ApiInterface apiInterface = ApiClient.createService(ApiInterface.class);
            Call<JsonObject> call;
            call = apiInterface.getBooking();
            call.enqueue(apiCallback(onApiResponse));

        } catch (Exception e) {
            e.printStackTrace();
            apiResponse.onFailed(e.getMessage());
        }
    }

    /**
     * Every value, including duration and the muscle count, is sent as a JSON string. No dialog is
     * shown. The muscle-work key uses the exact casing "ActualMuscleWorkByUser".
     */
    public void createUserSession(String duration, String noofmuscle, String status, String sessionname, String muscleWork, OnApiResponse apiResponse) {
        try {
            onApiResponse = apiResponse;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("duration", duration);
            jsonObject.put("noofmuscle", noofmuscle);
            jsonObject.put("status", status);
            jsonObject.put("sessionname", sessionname);
            jsonObject.put("ActualMuscleWorkByUser", muscleWork);

            // Convert JSONObject into JsonObject
            JsonObject jsonParams = (new Gson()).fromJson(jsonObject.toString(), JsonObject.class);

            ApiInterface apiInterface = ApiClient.createService(ApiInterface.class);
            Call<JsonObject> call;
            call = apiInterface.createUserSession(jsonParams);
            call.enqueue(apiCallback(onApiResponse));

        } catch (Exception e) {
            e.printStackTrace();
            apiResponse.onFailed(e.getMessage());
        }
    }

    /**
     * Sends the same fields as createUserSession plus user_session_id to pick the session, and
     * shows the loading dialog.
     */
    public void updateUserSession(String user_session_id, String duration, String noofmuscle, String status, String sessionname, String muscleWork, OnApiResponse apiResponse) {
        try {
            onApiResponse = apiResponse;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_session_id", user_session_id);
            jsonObject.put("duration", duration);
            jsonObject.put("noofmuscle", noofmuscle);
            jsonObject.put("status", status);
            jsonObject.put("sessionname", sessionname);
            jsonObject.put("ActualMuscleWorkByUser", muscleWork);

            // Convert JSONObject into JsonObject
            JsonObject jsonParams = (new Gson()).fromJson(jsonObject.toString(), JsonObject.class);

            if (pDialog != null && !pDialog.isShowing()) {
                pDialog.show();
            }

            ApiInterface apiInterface = ApiClient.createService(ApiInterface.class);
            Call<JsonObject> call;
            call = apiInterface.updateUserSession(jsonParams);
            call.enqueue(apiCallback(onApiResponse));

        } catch (Exception e) {
            e.printStackTrace();
            apiResponse.onFailed(e.getMessage());
        }
    }

    /**
     * A POST with no body, and the sessions returned belong to the token's user.
     */
    public void getUserSessions(OnApiResponse apiResponse) {
        try {
            onApiResponse = apiResponse;

            if (pDialog != null && !pDialog.isShowing()) {
                pDialog.show();
            }

            ApiInterface apiInterface = ApiClient.createService(ApiInterface.class);
            Call<JsonObject> call;
            call = apiInterface.getUserSessions();
            call.enqueue(apiCallback(onApiResponse));

        } catch (Exception e) {
            e.printStackTrace();
            apiResponse.onFailed(e.getMessage());
        }
    }

    /**
     * Removes one session by its id, and the server's reply goes to the listener.
     */
    public void deleteUserSession(String user_session_id, OnApiResponse apiResponse) {
        try {
            onApiResponse = apiResponse;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_session_id", user_session_id);

            // Convert JSONObject into JsonObject
            JsonObject jsonParams = (new Gson()).fromJson(jsonObject.toString(), JsonObject.class);

            if (pDialog != null && !pDialog.isShowing()) {
                pDialog.show();
            }

            ApiInterface apiInterface = ApiClient.createService(ApiInterface.class);
            Call<JsonObject> call;
            call = apiInterface.deleteUserSession(jsonParams);
            call.enqueue(apiCallback(onApiResponse));

        } catch (Exception e) {
            e.printStackTrace();
            apiResponse.onFailed(e.getMessage());
        }
    }

    /**
     * Sends no body, so the server clears all sessions of the token's user.
     */
    public void deleteAllUserSession(OnApiResponse apiResponse) {
        try {
            onApiResponse = apiResponse;

            if (pDialog != null && !pDialog.isShowing()) {
                pDialog.show();
            }

            ApiInterface apiInterface = ApiClient.createService(ApiInterface.class);
            Call<JsonObject> call;
            call = apiInterface.deleteAllUserSession();
            call.enqueue(apiCallback(onApiResponse));

        } catch (Exception e) {
            e.printStackTrace();
            apiResponse.onFailed(e.getMessage());
        }
    }

    /**
     * Builds a new dialog on each call from the confirm layout. It is not cancelable, so its OK
     * button is the only way to close it.
     */
    private void showApiErrorDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        // The transparent window background lets the layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_confirm);

        TextView txt_dialog_message = dialog.findViewById(R.id.txt_dialog_message);
        txt_dialog_message.setText(LabelUtils.getLabel(context, "something_went_wrong_unable_to_fetch_data"));

        TextView txt_dialog_no = dialog.findViewById(R.id.txt_dialog_no);
        // The confirm layout's "no" button is hidden, leaving a single acknowledgement button.
        txt_dialog_no.setVisibility(View.GONE);

        TextView txt_dialog_yes = dialog.findViewById(R.id.txt_dialog_yes);
        txt_dialog_yes.setText(LabelUtils.getLabel(context, "ok"));
        txt_dialog_yes.setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.show();
    }

}
