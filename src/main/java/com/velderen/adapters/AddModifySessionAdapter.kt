/*
 * Shows one row per muscle group, each with a switch and a nested list of that group's options.
 * Each bind creates a child AddModifySessionItemAdapter over the group's options and passes this
 * adapter as its callback, so option checks are written back into the shared muscleListArray.
 * Turning the switch stores the group's isChecked, changes the inner list's enabled state and
 * posts a full rebind, which recreates the child adapter with the new enabled flag. All selection
 * state lives in the MusclesGroup objects, and each bind restores the views from them.
 */
package com.velderen.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velderen.R
import com.velderen.model.MusclesGroup
import com.velderen.utils.LabelUtils

class AddModifySessionAdapter(
    var context: Context,
    var muscleListArray: ArrayList<MusclesGroup>,
) :
    RecyclerView.Adapter<AddModifySessionAdapter.ViewHolder>(),
    AddModifySessionItemAdapter.IsAnyCheckboxSelected {

    /**
     * Each position gets its own view type, so a holder is only reused for the same row; for
     * example, position 3 never takes a holder built for position 0.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Ids equal positions, so they identify a row only while the list order stays the same.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.item_add_modify_session, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txt_muscle: AppCompatTextView = view.findViewById(R.id.txt_muscle)
        val recycler_view: RecyclerView = view.findViewById(R.id.recycler_view)
        val txt_switcher_: SwitchCompat = view.findViewById(R.id.txt_switcher_)
    }

    /**
     * Called by the child adapter when an option checkbox changes: pos is the group index and
     * position is the option index. After setting the option, it recomputes the group flag from
     * all options, so unchecking the last checked option sets isAnyCheckboxChecked to false.
     */
    override fun setAnySelected(on: Boolean, pos: Int, position: Int) {
        muscleListArray[pos].groupoptions[position].isChecked = on
        muscleListArray[pos].isAnyCheckboxChecked = muscleListArray[pos].groupoptions.any { it.isChecked }
        Log.e("selectedCheck", "isSelect : $on MainPos : $pos SecondPos : $position")
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val musclesGroup: MusclesGroup = muscleListArray[position]

        holder.txt_muscle.text = LabelUtils.getLabel(context, musclesGroup.title)

        // The switch and the inner list's enabled state are restored from the group's stored
        // isChecked.
        if (muscleListArray[position].isChecked) {
            holder.txt_switcher_.isChecked = true
            holder.recycler_view.isEnabled = true
        } else {
            holder.txt_switcher_.isChecked = false
            holder.recycler_view.isEnabled = false
        }

        holder.txt_switcher_.setOnCheckedChangeListener { buttonView, isChecked ->
            holder.recycler_view.isEnabled = isChecked
            // Rebind after the current layout pass so the inner list picks up the new enabled state
            holder.recycler_view.post {
                // Rebinding every row creates a new child adapter, because the child adapter only
                // reads its enabled flag in its constructor.
                notifyDataSetChanged()
            }
            // This assignment runs before the posted rebind executes, so the rebind sees the new
            // value.
            muscleListArray[position].isChecked = isChecked
            Log.e(
                "AddModifySessionAdapter",
                "CheckedPos: $position ${muscleListArray[position].isChecked}"
            )
        }

        // The enabled state is captured here, at bind time, and passed by value.
        val addModifySessionItemAdapter = AddModifySessionItemAdapter(
            holder.recycler_view.isEnabled,
            context,
            musclesGroup.groupoptions,
            this,
            position
        )

        addModifySessionItemAdapter.setHasStableIds(true)

        // A new layout manager and child adapter are attached on every bind.
        holder.recycler_view.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = addModifySessionItemAdapter
        }
    }

    override fun getItemCount(): Int {
        return muscleListArray.size
    }
}
