// Replacement for the Kotlin Android Extensions plugin's generated accessors of layout fragment_create_account
// (that plugin does not exist for Maven/Kotlin 2): each view id -> findViewById, typed as the layout declares it.
package kotlinx.android.synthetic.main.fragment_create_account.view

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import com.velderen.R

/**
 * The non-null types make an id missing from the receiver View throw NullPointerException on
 * access, where the plugin's accessors gave a platform type.
 */
val View.btn_create_account: CardView get() = findViewById(R.id.btn_create_account)
val View.et_email_address: AppCompatEditText get() = findViewById(R.id.et_email_address)
val View.et_first_name: AppCompatEditText get() = findViewById(R.id.et_first_name)
val View.et_last_name: AppCompatEditText get() = findViewById(R.id.et_last_name)
val View.et_password: AppCompatEditText get() = findViewById(R.id.et_password)
val View.img_cross: AppCompatImageView get() = findViewById(R.id.img_cross)
val View.img_logo: AppCompatImageView get() = findViewById(R.id.img_logo)
val View.layout_have_an_account: LinearLayout get() = findViewById(R.id.layout_have_an_account)
val View.txt_btn_create_account: AppCompatTextView get() = findViewById(R.id.txt_btn_create_account)
val View.txt_create_account: AppCompatTextView get() = findViewById(R.id.txt_create_account)
val View.txt_desc: AppCompatTextView get() = findViewById(R.id.txt_desc)
val View.txt_forgot_password: AppCompatTextView get() = findViewById(R.id.txt_forgot_password)
val View.txt_have_an_account: AppCompatTextView get() = findViewById(R.id.txt_have_an_account)
val View.txt_privacy_policy2: AppCompatTextView get() = findViewById(R.id.txt_privacy_policy2)
val View.txt_sign_in: AppCompatTextView get() = findViewById(R.id.txt_sign_in)
val View.txt_skip: AppCompatTextView get() = findViewById(R.id.txt_skip)
val View.txt_termscond2: AppCompatTextView get() = findViewById(R.id.txt_termscond2)
