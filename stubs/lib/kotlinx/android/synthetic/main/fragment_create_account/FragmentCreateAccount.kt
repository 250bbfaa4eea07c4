// Replacement for the Kotlin Android Extensions plugin's generated accessors of layout fragment_create_account
// (that plugin does not exist for Maven/Kotlin 2): each view id -> findViewById, typed as the layout declares it.
package kotlinx.android.synthetic.main.fragment_create_account

import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import com.velderen.R

val Fragment.et_email_address: AppCompatEditText get() = requireView().findViewById(R.id.et_email_address)
val Fragment.et_first_name: AppCompatEditText get() = requireView().findViewById(R.id.et_first_name)
val Fragment.et_last_name: AppCompatEditText get() = requireView().findViewById(R.id.et_last_name)
val Fragment.et_password: AppCompatEditText get() = requireView().findViewById(R.id.et_password)
