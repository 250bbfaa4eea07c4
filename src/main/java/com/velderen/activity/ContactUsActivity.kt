/*
 * Shows a contact page whose text all comes from label keys. The call, email and website rows pass
 * the text currently shown in their value views to Utils to open the dialer, an email app or a web
 * page. setLabel runs before the listeners are attached in onCreate, so those value views already
 * hold text when a row is tapped.
 */
package com.velderen.activity

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.velderen.R
import com.velderen.utils.LabelUtils
import com.velderen.utils.Utils

class ContactUsActivity : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)

        setLabel()

        setClickListener()
    }

    private fun setClickListener() {
        findViewById<AppCompatImageView>(R.id.img_back).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.layout_call).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.layout_email).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.layout_address).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.layout_website).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.layout_skype).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.layout_vsee).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // The !! throws if the click callback receives a null view.
        when (v!!.id) {
            R.id.img_back -> {
                finish()
            }
            R.id.layout_call -> {
                // The number dialed is whatever the "txt_call_us_value" label produced, so
                // changing that label changes the target; the email and website rows work the same
                // way.
                Utils.openPhoneDialer(this, findViewById<AppCompatTextView>(R.id.txt_call_us_value).text.toString())
            }
            R.id.layout_email -> {
                Utils.sendEmail(this, findViewById<AppCompatTextView>(R.id.txt_email_value).text.toString())
            }
            R.id.layout_website -> {
                Utils.openWebPage(this, findViewById<AppCompatTextView>(R.id.txt_website_value).text.toString())
            }
        }
    }

    private fun setLabel() {
        // Value views such as txt_email_value are filled here and later read back by onClick as
        // the data for each action.
        findViewById<AppCompatTextView>(R.id.txt_title).text = LabelUtils.getLabel(this, "txt_have_any_questions")

        findViewById<AppCompatTextView>(R.id.txt_contact_name).text = LabelUtils.getLabel(this, "txt_contact_person")
        findViewById<AppCompatTextView>(R.id.txt_contact_degree).text = LabelUtils.getLabel(this, "txt_contact_person_degree")
        findViewById<AppCompatTextView>(R.id.txt_contact_designation).text = LabelUtils.getLabel(this, "txt_contact_person_designation")
        findViewById<AppCompatTextView>(R.id.txt_contact_about).text = LabelUtils.getLabel(this, "txt_contact_person_desc")
        findViewById<AppCompatTextView>(R.id.txt_contact_information).text = LabelUtils.getLabel(this, "txt_contact_information")
        findViewById<AppCompatTextView>(R.id.txt_call_us_label).text = LabelUtils.getLabel(this, "txt_call_us_label")
        findViewById<AppCompatTextView>(R.id.txt_call_us_value).text = LabelUtils.getLabel(this, "txt_call_us_value")
        findViewById<AppCompatTextView>(R.id.txt_email_label).text = LabelUtils.getLabel(this, "txt_email_label")
        findViewById<AppCompatTextView>(R.id.txt_email_value).text = LabelUtils.getLabel(this, "txt_email_value")
        findViewById<AppCompatTextView>(R.id.txt_address_label).text = LabelUtils.getLabel(this, "txt_address_label")
        findViewById<AppCompatTextView>(R.id.txt_address_value).text = LabelUtils.getLabel(this, "txt_address_value")
        findViewById<AppCompatTextView>(R.id.txt_website_label).text = LabelUtils.getLabel(this, "txt_website_label")
        findViewById<AppCompatTextView>(R.id.txt_website_value).text = LabelUtils.getLabel(this, "txt_website_value")
        findViewById<AppCompatTextView>(R.id.txt_skype_label).text = LabelUtils.getLabel(this, "txt_skype_label")
        findViewById<AppCompatTextView>(R.id.txt_skype_value).text = LabelUtils.getLabel(this, "txt_skype_value")
        findViewById<AppCompatTextView>(R.id.txt_vsee_label).text = LabelUtils.getLabel(this, "txt_vsee_label")
        findViewById<AppCompatTextView>(R.id.txt_vsee_value).text = LabelUtils.getLabel(this, "txt_vsee_value")
        findViewById<AppCompatTextView>(R.id.txt_vsee_value_mail).text = LabelUtils.getLabel(this, "txt_vsee_value_mail")
    }
}
