/*
 * Shows the user's subscription and lets them cancel it. onCreate loads the stored user, fills the
 * static labels, wires the buttons and requests the booking, whose success callback stores a
 * SubscriptionInfo and fills the value views. The cancel button depends on that stored info, so
 * cancelling only works after a successful load. A confirmed cancellation marks the saved user as
 * unpaid and reopens the dashboard with a cleared back stack.
 */
package com.velderen.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.velderen.R
import com.velderen.api.ApiCall
import com.velderen.api.OnApiResponse
import com.velderen.model.SubscriptionInfo
import com.velderen.model.User
import com.velderen.utils.LabelUtils
import com.velderen.utils.PrefUtils
import com.velderen.utils.Utils
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

class PlanDetailsActivity : AppCompatActivity() {

    /**
     * Read from preferences in onCreate, and saved back with paiduser set to 0 after a
     * cancellation.
     */
    private var user: User? = null
    /**
     * Null until the booking request succeeds. The cancel button checks it to choose between
     * calling the API and showing an error.
     */
    private var subscriptionInfo: SubscriptionInfo? = null
    /**
     * Parses subscriptioncreated, which includes a time of day.
     */
    private val startDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    /**
     * Parses next_bill_date, which is date only.
     */
    private val endDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    /**
     * Output pattern for both dates shown on screen, so the time part of the start date is
     * dropped.
     */
    private val convertedDateFormat = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan_details)

        // Preferences are initialised before getUserInfo reads from them.
        PrefUtils.initPreference(this)
        user = PrefUtils.getUserInfo()

        setLabel()
        setClicks()
        // The request runs last, and the value views keep their existing text until its callback
        // fills them.
        getBookingAPI()
    }

    private fun setLabel() {
        //Title
        findViewById<AppCompatTextView>(R.id.textView7).text =
            LabelUtils.getLabel(this, "my_subscription")
        findViewById<AppCompatTextView>(R.id.txt_booking_id).text =
            LabelUtils.getLabel(this, "booking_id")
        findViewById<AppCompatTextView>(R.id.txt_started_on).text =
            LabelUtils.getLabel(this, "started_on")
        findViewById<AppCompatTextView>(R.id.txt_next_bill_date).text =
            LabelUtils.getLabel(this, "next_bill_date")
        findViewById<AppCompatTextView>(R.id.txt_amount).text =
            LabelUtils.getLabel(this, "amount")
        // The amount value view gets a fixed label here, and the booking response never changes
        // it.
        findViewById<AppCompatTextView>(R.id.txt_amount_val).text =
            LabelUtils.getLabel(this, "amount_per_month")
        findViewById<AppCompatTextView>(R.id.txt_status).text =
            LabelUtils.getLabel(this, "status")
        findViewById<MaterialButton>(R.id.btn_card_details).text =
            LabelUtils.getLabel(this, "update_card_details")
        findViewById<MaterialButton>(R.id.btn_cancel_subscription).text =
            LabelUtils.getLabel(this, "cancel_subscription")

    }

    private fun setClicks() {
        findViewById<MaterialButton>(R.id.btn_card_details).setOnClickListener {
            startActivity(Intent(this, UpdateCardActivity::class.java))
        }

        findViewById<MaterialButton>(R.id.btn_cancel_subscription).setOnClickListener {
            if (subscriptionInfo != null) cancelStripeSubscriptionAPI() else Utils.showErrorDialog(this, LabelUtils.getLabel(this, "something_went_wrong"))
        }
        findViewById<AppCompatImageView>(R.id.img_back).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Fetches the current booking. If the success flag is false, the server message is shown
     * instead of filling the views.
     */
    private fun getBookingAPI() {
        ApiCall(this).getBooking(object : OnApiResponse {
            override fun onSuccess(response: String) {
                val jsonObject = JSONObject(response)
                val status = jsonObject.getBoolean("success")
                if (status) {
                    // data is read as text and parsed again, then handed to Gson as a JSON string.
                    val dataObject = JSONObject(jsonObject.getString("data"))
                    subscriptionInfo = Gson().fromJson(
                        dataObject.toString(), SubscriptionInfo::class.java
                    )

                    findViewById<AppCompatTextView>(R.id.txt_booking_id_val).text =
                        subscriptionInfo!!.bookingno
                    // The start value must match yyyy-MM-dd HH:mm:ss, or parse throws
                    // ParseException inside the callback.
                    findViewById<AppCompatTextView>(R.id.txt_started_on_val).text =
                        convertedDateFormat.format(startDateFormat.parse(subscriptionInfo!!.subscriptioncreated))
                    // A null next bill date leaves that view unchanged. Otherwise a yyyy-MM-dd
                    // value is rewritten as MM/dd/yyyy.
                    if (subscriptionInfo!!.next_bill_date != null) findViewById<AppCompatTextView>(R.id.txt_next_bill_date_val).text =
                        convertedDateFormat.format(endDateFormat.parse(subscriptionInfo!!.next_bill_date))
                    findViewById<AppCompatTextView>(R.id.txt_status_val).text =
                        subscriptionInfo!!.subscriptionstatus
                    // Only "active" is shown in green. "trialing" and every other status,
                    // including unknown ones, are shown in orange.
                    findViewById<AppCompatTextView>(R.id.txt_status_val).setTextColor(
                        when (subscriptionInfo!!.subscriptionstatus) {
                            "active" -> ResourcesCompat.getColor(
                                resources, R.color.green, theme
                            )
                            "trialing" -> ResourcesCompat.getColor(
                                resources, R.color.orange, theme
                            )
                            else -> ResourcesCompat.getColor(
                                resources, R.color.orange, theme
                            )
                        }
                    )

                } else {
                    Utils.showErrorDialog(this@PlanDetailsActivity, jsonObject.getString("message"))
                }
            }

            // The failure body is also parsed as JSON, and its message field is shown in an error
            // dialog.
            override fun onFailed(response: String) {
                val jsonObject = JSONObject(response)
                Utils.showErrorDialog(this@PlanDetailsActivity, jsonObject.getString("message"))
            }
        })
    }

    /**
     * Asks the server to cancel. The local changes below happen only when the response reports
     * success.
     */
    private fun cancelStripeSubscriptionAPI() {
        ApiCall(this).cancelStripeSubscription(object : OnApiResponse {
            override fun onSuccess(response: String) {
                val jsonObject = JSONObject(response)
                val status = jsonObject.getBoolean("success")
                if (status) {
                    Toast.makeText(
                        this@PlanDetailsActivity, LabelUtils.getLabel(
                            this@PlanDetailsActivity, "subscription_cancelled"
                        ), Toast.LENGTH_SHORT
                    ).show()
                    // Sets the basic flag and clears paiduser on the stored user, so later reads
                    // of the saved user see an unpaid account.
                    PrefUtils.putBoolean("PREF_BASIC", true)
                    user!!.paiduser = 0
                    PrefUtils.addUserInfo(user)
                    // NEW_TASK together with CLEAR_TASK removes this activity and the rest of the
                    // stack. The dashboard becomes the only screen and is opened with
                    // showfreetrialdialog set to false.
                    startActivity(
                        Intent(this@PlanDetailsActivity, DashboardActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(
                                "showfreetrialdialog", false
                            )
                    )
                } else {
                    Utils.showErrorDialog(this@PlanDetailsActivity, jsonObject.getString("message"))
                }
            }

            override fun onFailed(response: String) {
                val jsonObject = JSONObject(response)
                Utils.showErrorDialog(this@PlanDetailsActivity, jsonObject.getString("message"))
            }
        })
    }
}
