/*
 * Builds the home screen: a promotional banner that depends on the account, a notice about trial
 * days, and four buttons that open training screens or web pages. onCreateView loads the stored
 * user once into the user field. setLabel then fills in texts and visibility, and setClickListener
 * sends taps to onClick. onResume works out the trial notice again on every return to the screen,
 * using that same cached user. All branching keys on free_user, paiduser and istrialuser, and
 * training screens start for a result so that onActivityResult can close the host activity.
 */
package com.velderen.fragments

import android.content.Intent
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.velderen.R
import com.velderen.activity.MyProfileActivity
import com.velderen.activity.TrainingActivity
import com.velderen.model.User
import com.velderen.utils.LabelUtils
import com.velderen.utils.PrefUtils
import com.velderen.utils.StringEnum
import com.velderen.utils.Utils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class DashboardFragment : Fragment(), View.OnClickListener {
    /**
     * Assigned only in onCreateView. When it is null, every flag comparison such as user?.paiduser
     * == 1 is false, so no account branch in setLabel or onResume runs.
     */
    private var user: User? = null
    /**
     * Serves two purposes: it is the request code for TrainingActivity, and it is the result code
     * that makes onActivityResult finish the host activity.
     */
    private val constantValue = 1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_dashboard, container, false)
        // initPreference runs before getUserInfo, and both it and the later contains checks use
        // the same PrefUtils store.
        PrefUtils.initPreference(context)
        user = PrefUtils.getUserInfo()


        // The inflated view is passed in explicitly because the fragment's view property is only
        // set after onCreateView returns.
        setLabel(view)
        setClickListener(view)

        return view
    }

    private fun setLabel(v: View) {
        // Whether the stored-user key exists decides between the account-based banners and the
        // guest banner in the else branch.
        if (PrefUtils.contains("PREF_USER_INFO")) {
            // Full access means either flag equals 1. This branch is tested first, so a user
            // matching it never reaches the trial branches below.
            if (user?.free_user == 1 || user?.paiduser == 1) {
                v.findViewById<ConstraintLayout>(R.id.cLayoutAdvertisement)
                    .visibility = View.VISIBLE
                v.findViewById<AppCompatTextView>(R.id.txtContentBasic)
                    .visibility = View.GONE
                v.findViewById<AppCompatTextView>(R.id.txtContentAdvance)
                    .visibility = View.VISIBLE
                // A label counts as missing when it is empty or is the literal text "null". If
                // either the content or its URL is missing, the whole banner is hidden, so a
                // visible banner always has a URL for onClick to open.
                if (LabelUtils.getLabel(
                        context,
                        "content_advance"
                    ) == "null" || LabelUtils.getLabel(
                        context,
                        "content_advance"
                    ) == "" || LabelUtils.getLabel(
                        context,
                        "url_advance"
                    ) == "null" || LabelUtils.getLabel(
                        context,
                        "url_advance"
                    ) == ""
                ) {
                    v.findViewById<AppCompatTextView>(R.id.txtContentAdvance)
                        .visibility = View.GONE
                    v.findViewById<ConstraintLayout>(R.id.cLayoutAdvertisement)
                        .visibility = View.GONE
                } else {
                    v.findViewById<AppCompatTextView>(R.id.txtContentAdvance)
                        .text = LabelUtils.getLabel(
                        context,
                        "content_advance"
                    )
                }
            } else if ((user?.free_user == 0 || user?.paiduser == 0) && user?.istrialuser == 0) {
                // Expired trial: no full access and istrialuser 0 shows the basic banner instead
                // of the advance one.
                v.findViewById<ConstraintLayout>(R.id.cLayoutAdvertisement)
                    .visibility = View.VISIBLE
                v.findViewById<AppCompatTextView>(R.id.txtContentBasic)
                    .visibility = View.VISIBLE
                v.findViewById<AppCompatTextView>(R.id.txtContentAdvance)
                    .visibility = View.GONE

                if (LabelUtils.getLabel(context, "content_basic") == "null"
                    || LabelUtils.getLabel(context, "content_basic") == ""
                    || LabelUtils.getLabel(context, "url_basic") == "null"
                    || LabelUtils.getLabel(context, "url_basic") == ""
                ) {
                    v.findViewById<AppCompatTextView>(R.id.txtContentBasic)
                        .visibility = View.GONE
                    v.findViewById<ConstraintLayout>(R.id.cLayoutAdvertisement)
                        .visibility = View.GONE
                } else {
                    v.findViewById<AppCompatTextView>(R.id.txtContentBasic)
                        .text = LabelUtils.getLabel(context, "content_basic")
                }
            } else if ((user?.free_user == 0 || user?.paiduser == 0) && user?.istrialuser == 1) {
                // An active trial (istrialuser 1) gets the same advance banner and label checks as
                // full access.
                v.findViewById<ConstraintLayout>(R.id.cLayoutAdvertisement)
                    .visibility = View.VISIBLE
                v.findViewById<AppCompatTextView>(R.id.txtContentBasic)
                    .visibility = View.GONE
                v.findViewById<AppCompatTextView>(R.id.txtContentAdvance)
                    .visibility = View.VISIBLE
                if (LabelUtils.getLabel(
                        context,
                        "content_advance"
                    ) == "null" || LabelUtils.getLabel(
                        context,
                        "content_advance"
                    ) == "" || LabelUtils.getLabel(
                        context,
                        "url_advance"
                    ) == "null" || LabelUtils.getLabel(
                        context,
                        "url_advance"
                    ) == ""
                ) {
                    v.findViewById<AppCompatTextView>(R.id.txtContentAdvance)
                        .visibility = View.GONE
                    v.findViewById<ConstraintLayout>(R.id.cLayoutAdvertisement)
                        .visibility = View.GONE
                } else {
                    v.findViewById<AppCompatTextView>(R.id.txtContentAdvance)
                        .text = LabelUtils.getLabel(
                        context,
                        "content_advance"
                    )
                }
            }
        } else {
            // No saved user, so the guest sees the basic banner. This is the only branch that
            // gives the basic text scrolling.
            v.findViewById<ConstraintLayout>(R.id.cLayoutAdvertisement)
                .visibility = View.VISIBLE
            v.findViewById<AppCompatTextView>(R.id.txtContentBasic)
                .visibility = View.VISIBLE
            v.findViewById<AppCompatTextView>(R.id.txtContentAdvance)
                .visibility = View.GONE

            if (LabelUtils.getLabel(context, "content_basic") == "null"
                || LabelUtils.getLabel(context, "content_basic") == ""
                || LabelUtils.getLabel(context, "url_basic") == "null"
                || LabelUtils.getLabel(context, "url_basic") == ""
            ) {
                v.findViewById<AppCompatTextView>(R.id.txtContentBasic)
                    .visibility = View.GONE
                v.findViewById<ConstraintLayout>(R.id.cLayoutAdvertisement)
                    .visibility = View.GONE
            } else {
                v.findViewById<AppCompatTextView>(R.id.txtContentBasic)
                    .text = LabelUtils.getLabel(context, "content_basic")

                // Lets long banner text scroll within the text view's bounds.
                v.findViewById<AppCompatTextView>(R.id.txtContentBasic).movementMethod =
                    ScrollingMovementMethod()
            }
        }

        // Button captions come from LabelUtils for every user state, whichever banner branch ran
        // above.
        v.findViewById<AppCompatTextView>(R.id.txt_btn_muscle_relaxation).text =
            LabelUtils.getLabel(context, "muscle_relaxation_training")

        v.findViewById<AppCompatTextView>(R.id.txt_btn_sequential_training).text =
            LabelUtils.getLabel(context, "sequential_relaxation")

        v.findViewById<AppCompatTextView>(R.id.txt_btn_total_relaxation).text =
            LabelUtils.getLabel(context, "total_instant_relaxation")

        v.findViewById<AppCompatTextView>(R.id.txt_btn_velderen_relaxation).text =
            LabelUtils.getLabel(context, "information_on_velderen_and_relaxation")

    }

    /**
     * Runs on each return to the screen, so the day count updates without recreating the view, but
     * it reads the user cached in onCreateView, not a fresh copy.
     */
    override fun onResume() {
        super.onResume()

        // Hidden by default. Only the expired and active trial branches show it, so a guest or a
        // null user never sees it.
        view?.findViewById<AppCompatTextView>(R.id.txt_days_remaining)
            ?.visibility = View.GONE

        if (PrefUtils.contains("PREF_USER_INFO")) {
            if (user?.free_user == 1 || user?.paiduser == 1) {
                view?.findViewById<AppCompatTextView>(R.id.txt_days_remaining)
                    ?.visibility = View.GONE
            } else if ((user?.free_user == 0 || user?.paiduser == 0) && user?.istrialuser == 0) {
                view?.findViewById<AppCompatTextView>(R.id.txt_days_remaining)
                    ?.visibility = View.VISIBLE
                view?.findViewById<AppCompatTextView>(R.id.txt_days_remaining)?.text =
                    LabelUtils.getLabel(context, "your_free_trial_of_advance_feature_expired")
            } else if ((user?.free_user == 0 || user?.paiduser == 0) && user?.istrialuser == 1) {
                view?.findViewById<AppCompatTextView>(R.id.txt_days_remaining)
                    ?.visibility = View.VISIBLE

                // Current date and the format of the account creation date
                val currentDate = Calendar.getInstance().time
                // created_at is read as local midnight of its date, while currentDate includes the
                // time of day.
                val sdf1 = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

                // Calculate difference in days
                val diff = daysDifference(sdf1.parse(user!!.created_at), currentDate)

                // A diff from 0 to 7 shows the remaining count 7 - diff: it reads 7 on the
                // creation day and 0 on the eighth. A diff of 8 or more shows the expired text.
                // Example: created three days ago, checked in the afternoon, gives diff 3 and the
                // label receives "4".
                if (diff < 8) {
                    if (user?.free_user == 1 || user?.paiduser == 1) {
                        view?.findViewById<AppCompatTextView>(R.id.txt_days_remaining)
                            ?.visibility = View.GONE
                    } else if ((user?.free_user == 0 || user?.paiduser == 0) && user?.istrialuser == 0) {
                        view?.findViewById<AppCompatTextView>(R.id.txt_days_remaining)?.text =
                            LabelUtils.getLabel(
                                context,
                                "your_free_trial_of_advance_feature_expired"
                            )
                    } else if ((user?.free_user == 0 || user?.paiduser == 0) && user?.istrialuser == 1) {
                        // String.format fills the label's placeholder with the remaining days
                        // passed as a string.
                        view?.findViewById<AppCompatTextView>(R.id.txt_days_remaining)?.text =
                            String.format(
                                LabelUtils.getLabel(
                                    context,
                                    "you_are_enjoying_free_advance_feature_for_next"
                                ), "${7 - diff}"
                            )
                    }
                } else {
                    view?.findViewById<AppCompatTextView>(R.id.txt_days_remaining)?.text =
                        LabelUtils.getLabel(
                            context,
                            "your_free_trial_of_advance_feature_expired"
                        )
                }
            } else if (user?.free_user == 0 || user?.paiduser == 0) {
                view?.findViewById<AppCompatTextView>(R.id.txt_days_remaining)
                    ?.visibility = View.GONE
            }
        }
    }

    private fun daysDifference(startDate: Date?, endDate: Date?): Int {
        // Both dates are unwrapped with !!, so a null argument throws here.
        val diff: Long = endDate!!.time - startDate!!.time
        // 1000 * 60 * 60 * 24 is 86,400,000 ms per day. The Long division truncates toward zero,
        // so 2 days 23 hours gives 2, and a start after the end gives 0 or a negative count.
        return (diff / (1000 * 60 * 60 * 24)).toInt()
    }

    private fun setClickListener(v: View) {
        // These views share the single onClick handler, which dispatches on the view id.
        v.findViewById<AppCompatTextView>(R.id.txtContentBasic).setOnClickListener(this)

        v.findViewById<AppCompatTextView>(R.id.txtContentAdvance).setOnClickListener(this)

        v.findViewById<AppCompatTextView>(R.id.txt_days_remaining).setOnClickListener(this)

        v.findViewById<CardView>(R.id.btn_muscle_relaxation).setOnClickListener(this)
        v.findViewById<CardView>(R.id.btn_sequential_training).setOnClickListener(this)
        v.findViewById<CardView>(R.id.btn_total_relaxation).setOnClickListener(this)
        v.findViewById<CardView>(R.id.btn_velderen_relaxation).setOnClickListener(this)

        // This lambda is set after setOnClickListener(this) on the same view, so it is the
        // listener the view keeps. Both routes open MyProfileActivity.
        v.findViewById<AppCompatTextView>(R.id.txt_days_remaining).setOnClickListener {
            startActivity(
                Intent(requireContext(), MyProfileActivity::class.java)
            )
        }
    }

    override fun onClick(v: View?) {
        // Dispatches on the clicked view's id. Any id not listed does nothing.
        when (v!!.id) {
            R.id.txtContentBasic -> {
                // Opens the basic URL only when it is non-null and non-empty.
                if (LabelUtils.getLabel(context, "url_basic") != null && LabelUtils.getLabel(context,
                        "url_basic") != "") {
                    Utils.openWebPage(context, LabelUtils.getLabel(context, "url_basic"))
                }
            }

            R.id.txtContentAdvance -> {
                if (LabelUtils.getLabel(context, "url_advance") != null && LabelUtils.getLabel(context,
                        "url_advance") != "") {
                    Utils.openWebPage(context, LabelUtils.getLabel(context, "url_advance"))
                }
            }

            // The "from" extra carries "1", "2" or "3" to tell the three training buttons apart.
            // Each starts TrainingActivity for a result with request code constantValue.
            R.id.btn_muscle_relaxation ->
                startActivityForResult(
                    Intent(context, TrainingActivity::class.java).putExtra("from", "1"),
                    constantValue
                )

            R.id.btn_sequential_training ->
                startActivityForResult(
                    Intent(context, TrainingActivity::class.java).putExtra("from", "2"),
                    constantValue
                )

            R.id.btn_total_relaxation ->
                startActivityForResult(
                    Intent(context, TrainingActivity::class.java).putExtra("from", "3"),
                    constantValue
                )

            R.id.txt_days_remaining -> startActivity(
                Intent(requireContext(), MyProfileActivity::class.java)
            )

            // The fourth button opens a fixed help URL from StringEnum rather than a training
            // screen.
            R.id.btn_velderen_relaxation -> Utils.openWebPage(
                context,
                StringEnum.WebUrls.Help.url
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // requestCode is not checked, so any returned result code equal to 1 finishes the host
        // activity.
        if (resultCode == constantValue) {
            requireActivity().finish()
        }
    }
}
