/*
 * Collects new card details, turns them into a Stripe card token, and sends that token to the
 * app's subscription call. onCreate loads the preferences and stored user, localizes the captions,
 * and wires the update button to makePayments. makePayments stops with a toast when the card
 * widget yields no card params; otherwise the token callback hands the token id to
 * sendStripeSubscription, which posts it with a freshly built transaction id. The activity
 * finishes only when the server's JSON answer has success set to true; otherwise its message is
 * shown in an error dialog.
 */
package com.velderen.activity

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.button.MaterialButton
import com.velderen.R
import com.velderen.api.ApiCall
import com.velderen.api.OnApiResponse
import com.velderen.model.User
import com.velderen.utils.LabelUtils
import com.velderen.utils.PrefUtils
import com.velderen.utils.StringEnum
import com.velderen.utils.Utils
import com.stripe.android.ApiResultCallback
import com.stripe.android.Stripe
import com.stripe.android.model.CardParams
import com.stripe.android.model.Token
import com.stripe.android.view.CardInputWidget
import org.json.JSONObject
import java.util.Calendar.DAY_OF_MONTH
import java.util.Calendar.MONTH
import java.util.Calendar.YEAR
import java.util.Calendar.getInstance

class UpdateCardActivity : AppCompatActivity() {
    private var user: User? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_card)
        PrefUtils.initPreference(this)
        user = PrefUtils.getUserInfo()
        setLabel()
        setClicks()
    }

    private fun setClicks() {
        findViewById<MaterialButton>(R.id.button_checkout_order).setOnClickListener { makePayments() }
        findViewById<AppCompatImageView>(R.id.img_cross_paymentScreen).setOnClickListener { onBackPressed() }
    }

    private fun setLabel() {
        findViewById<AppCompatTextView>(R.id.txt_update_card).text = LabelUtils.getLabel(this, "update_card")
        findViewById<AppCompatTextView>(R.id.txtcondmsg).text = LabelUtils.getLabel(this, "disclaimer_for_credit_card_subscription")
        findViewById<AppCompatTextView>(R.id.txt_enter_new_card_details).text =
            LabelUtils.getLabel(this, "enter_new_card_details")
        findViewById<AppCompatEditText>(R.id.card_number_view).hint = LabelUtils.getLabel(this, "card_number")
        findViewById<AppCompatEditText>(R.id.date_month_view).hint = LabelUtils.getLabel(this, "month")
        findViewById<AppCompatEditText>(R.id.date_year_view).hint = LabelUtils.getLabel(this, "year")
        findViewById<AppCompatEditText>(R.id.security_code_view).hint = LabelUtils.getLabel(this, "cvv_cvc")
        findViewById<MaterialButton>(R.id.button_checkout_order).text = LabelUtils.getLabel(this, "update_card")
    }

    private fun makePayments() {
        val stripe = Stripe(this, StringEnum.Keys.StripeKey.keys)
        // The Stripe CardInputWidget returns null cardParams when its input is incomplete or
        // invalid, so this check guards the !! below.
        if (findViewById<CardInputWidget>(R.id.cardInputWidget).cardParams == null) {
            Toast.makeText(this, "Card details must be valid.", Toast.LENGTH_SHORT).show()
        } else {
            val cardParams: CardParams = findViewById<CardInputWidget>(R.id.cardInputWidget).cardParams!!
            stripe.createCardToken(cardParams, StringEnum.Keys.StripeKey.keys, "STRIPE_ACCOUNT_ID",
                object : ApiResultCallback<Token> {
                    // Only the token id, not the card data, is passed on to the subscription call.
                    override fun onSuccess(result: Token) {
                        sendStripeSubscription(result.id)
                    }

                    // A failed tokenization only shows a toast; the screen stays open so the user
                    // can retry.
                    override fun onError(e: Exception) {
                        Toast.makeText(
                            this@UpdateCardActivity, LabelUtils.getLabel(
                                this@UpdateCardActivity, "please_try_again"
                            )
                            , Toast.LENGTH_SHORT
                        ).show()

                    }
                })
        }
    }

    /**
     * A new transactionId is built for each call, because its getter computes the value on every
     * read.
     */
    private fun sendStripeSubscription(stripeToken: String) {
        ApiCall(this).sendStripeSubscription(transactionId, stripeToken, object : OnApiResponse {
            override fun onSuccess(response: String) {
                // Both callbacks parse response as JSON; a body that is not JSON, or that lacks
                // success or message, makes JSONObject or its getters throw.
                val `object` = JSONObject(response)
                if (`object`.getBoolean("success")) {
                    finish()
                } else {
                    Utils.showErrorDialog(this@UpdateCardActivity, `object`.getString("message"))
                }
            }

            override fun onFailed(response: String) {
                val `object` = JSONObject(response)
                Utils.showErrorDialog(this@UpdateCardActivity, `object`.getString("message"))
            }
        })
    }

    // date stamp followed by System.nanoTime()
    private val transactionId: String
        get() {
            // Reads all fields from one Calendar instance and pads month and day values below 10
            // with a leading zero. Calendar MONTH is zero-based, so a MONTH of 2 gives "02", while
            // a DAY_OF_MONTH of 15 stays "15".
            val calendarToday = getInstance()
            val month = calendarToday[MONTH]
            val day = calendarToday[DAY_OF_MONTH]
            return calendarToday[YEAR].toString() + "" + (if (calendarToday[MONTH] < 10) "0$month" else calendarToday[MONTH]) + (if (calendarToday[DAY_OF_MONTH] < 10) "0$day" else calendarToday[DAY_OF_MONTH]) + "" + System.nanoTime()
        }
}
