/*
 * Lists user-defined SettingsData sessions as radio buttons, each with edit and delete icons. A
 * single index, lastCheckedPos, decides which radio is checked on every bind. Selecting a row
 * mirrors that index into app.position_selected_training and calls the hosting TrainingActivity
 * through ToggleRadios. Edit and delete act only on the checked row and only when isLoggedIn is
 * true. Edit copies the session into shared app fields and starts AddModifySessionActivity for a
 * result. Delete asks for confirmation, then removes the Realm record and the list entry.
 * uncheckRadios lets the activity clear the selection.
 */
package com.velderen.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.recyclerview.widget.RecyclerView

import com.velderen.R
import com.velderen.activity.AddModifySessionActivity
import com.velderen.activity.TrainingActivity
import com.velderen.app
import com.velderen.model.SettingsData
import com.velderen.utils.LabelUtils

import io.realm.Realm

import java.util.ArrayList

class SessionEditAdapter(
    val context: Context,
    val from: String,
    val sessionList: ArrayList<SettingsData>,
    val isLoggedIn: Boolean
) : RecyclerView.Adapter<SessionEditAdapter.ViewHolder>() {
    /**
     * This request code goes to startActivityForResult, so the hosting activity gets it back in
     * onActivityResult.
     */
    private val USER_DEFINED = 1
    private var toggleRadios: ToggleRadios? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The context must be a TrainingActivity; any other Context makes this cast throw
        // ClassCastException. It is set again on every view holder creation.
        toggleRadios = context as TrainingActivity
        return ViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.item_session_edit,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return sessionList.size
    }

    private var lastChecked: RadioButton? = null
    /**
     * -1 means no row is checked. Because binding sets isChecked from this index, it, rather than
     * a recycled button's own state, decides which row stays checked.
     */
    private var lastCheckedPos = -1

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = sessionList[position]
        holder.btn_radio_session.text = data.settingname
        holder.img_edit.setOnClickListener {
            // The radio's live state is checked here, so edit only ever acts on the currently
            // selected row.
            if (!holder.btn_radio_session.isChecked) {
                Toast.makeText(
                    context,
                    LabelUtils.getLabel(context, "please_select_session_type"),
                    Toast.LENGTH_SHORT
                )
                    .show()
            } else if (!isLoggedIn) {
                Toast.makeText(
                    context,
                    LabelUtils.getLabel(context, "feature_only_available_for_premium_users"),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // Shared app state is set before launch, and saveMusicVolumes is reset to false
                // for this edit.
                app.settingsData = data
                app.settingName = data.settingname
                app.saveMusicVolumes = false
                (this.context as Activity).startActivityForResult(
                    Intent(this.context, AddModifySessionActivity::class.java)
                        .putExtra("sessionName", data.settingname)
                        .putExtra("isEdit", true)
                        .putExtra("editOf", LabelUtils.getLabel(this.context, "user_defined"))
                        .putExtra("jsondata", data.muscleData)
                        .putExtra("object", "1")
                        .putExtra("isobject", true)
                        .putExtra("isFromAddEdit", true)
                        .putExtra("shouldstop", false)
                        .putExtra("from", from), USER_DEFINED
                )
            }
        }

        holder.img_delete.setOnClickListener {
            if (!holder.btn_radio_session.isChecked) {
                Toast.makeText(
                    context,
                    LabelUtils.getLabel(context, "please_select_session_type"),
                    Toast.LENGTH_SHORT
                ).show()
            } else if (!isLoggedIn) {
                Toast.makeText(
                    context,
                    LabelUtils.getLabel(context, "feature_only_available_for_premium_users"),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                val builder = AlertDialog.Builder(this.context)
                    .setTitle(LabelUtils.getLabel(context, "are_you_sure_you_want_to_delete"))
                builder.setPositiveButton(LabelUtils.getLabel(this.context, "yes")) { di, _ ->
                    val realm = Realm.getDefaultInstance()
                    // Deletes only the first result whose settingname matches, so when names
                    // repeat, one record is removed.
                    realm.executeTransaction {
                        realm.where(SettingsData::class.java).equalTo("settingname", sessionList[position].settingname)
                            .findAll()
                            .deleteFromRealm(0)
                    }
                    // Each confirmed delete opens and closes its own default Realm instance.
                    realm.close()
                    // The deleted row was the checked one, so the selection is cleared both
                    // locally and in app state. The full refresh then rebinds every row, giving
                    // the later click handlers their shifted positions.
                    sessionList.removeAt(position)
                    lastCheckedPos = -1
                    app.position_selected_training = -1
                    notifyDataSetChanged()
                    Toast.makeText(
                        context,
                        LabelUtils.getLabel(context, "user_session_deleted_successfully"),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
                builder.setNegativeButton(LabelUtils.getLabel(this.context, "no")) { dl, _ ->
                    dl.dismiss()
                }
                val dlg = builder.create()
                dlg.show()
            }
        }

        // Recomputed on every bind, so a recycled view never keeps another row's check.
        holder.btn_radio_session.isChecked = position == lastCheckedPos

        holder.btn_radio_session.setOnClickListener {
            if (!isLoggedIn) {
                Toast.makeText(
                    context,
                    LabelUtils.getLabel(context, "feature_only_available_for_premium_users"),
                    Toast.LENGTH_SHORT
                ).show()
                // A RadioButton checks itself before its click listener runs, so the check has to
                // be undone here when the user is not logged in.
                holder.btn_radio_session.isChecked = false
            } else {
                // notifyDataSetChanged rebinds all rows, and the line above then unchecks the
                // previously selected one.
                lastCheckedPos = position
                toggleRadios?.toggle()
                notifyDataSetChanged()
                app.position_selected_training = position
            }
        }
    }

    /**
     * Clears the selection both here and in app state, then redraws so no radio stays checked.
     */
    fun uncheckRadios() {
        lastChecked = null
        lastCheckedPos = -1
        app.position_selected_training = -1
        notifyDataSetChanged()
    }

    /**
     * Implemented by the hosting TrainingActivity, as the cast in onCreateViewHolder requires.
     * toggle is called each time a logged-in user selects a row.
     */
    interface ToggleRadios {
        fun toggle()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val img_edit: AppCompatImageView = view.findViewById(R.id.img_edit)
        val img_delete: AppCompatImageView = view.findViewById(R.id.img_delete)
        val btn_radio_session: AppCompatRadioButton = view.findViewById(R.id.btn_radio_session)
    }
}
