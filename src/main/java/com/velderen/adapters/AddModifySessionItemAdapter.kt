/*
 * Lists the options of one muscle group as checkboxes. The enabled flag is fixed at construction
 * and controls both whether the boxes can be clicked and their tint. A checkbox change writes the
 * option's isChecked and then reports the group index and the option index to the parent adapter
 * through IsAnyCheckboxSelected.
 */
package com.velderen.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.velderen.R
import com.velderen.model.MusclesGroup
import com.velderen.utils.LabelUtils

public class AddModifySessionItemAdapter(
    private val isEnabled: Boolean,
    val context: Context,
    private val muscleTypeListArray: ArrayList<MusclesGroup.GroupOptions>,
    val adapter: AddModifySessionAdapter,
    private val pos: Int
) :
    RecyclerView.Adapter<AddModifySessionItemAdapter.ViewHolder>() {

    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * This is assigned in onCreateViewHolder, which runs before any bind, so it is always set
     * before a checkbox listener can fire.
     */
    private lateinit var isAnyCheckboxChecked: IsAnyCheckboxSelected


    /**
     * The parent adapter implements this so it can update the group-level flag from an option
     * change.
     */
    interface IsAnyCheckboxSelected {
        fun setAnySelected(on: Boolean, pos: Int, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        isAnyCheckboxChecked = adapter
        val view: View = LayoutInflater.from(context)
            .inflate(R.layout.item_specified_muscle, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txt_muscle_name1: AppCompatCheckBox = view.findViewById(R.id.txt_muscle_name1)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val groupOption: MusclesGroup.GroupOptions = muscleTypeListArray[position]

        holder.txt_muscle_name1.isEnabled = isEnabled

        Log.e(
            "muscleType",
            "${muscleTypeListArray[position].title} ${muscleTypeListArray[position].isChecked}"
        )

        // The checked state comes from the model, so recycled rows show their own option's state.
        if (muscleTypeListArray[position].isChecked)
            holder.txt_muscle_name1.isChecked = true
        else
            holder.txt_muscle_name1.isChecked = false

        // The tag records the bound option index on the checkbox.
        holder.txt_muscle_name1.tag = position

        holder.txt_muscle_name1.text = LabelUtils.getLabel(context, groupOption.title)

        // The listener captures the bind position and this adapter's group index pos.
        holder.txt_muscle_name1.setOnCheckedChangeListener { buttonView, isChecked ->
            muscleTypeListArray[position].isChecked = isChecked
            isAnyCheckboxChecked.setAnySelected(isChecked, pos, position)

        }

        // Enabled boxes are tinted dark gray and disabled ones a lighter gray.
        if (isEnabled)
            holder.txt_muscle_name1.buttonTintList =
                ColorStateList.valueOf(Color.DKGRAY)
        else
            holder.txt_muscle_name1.buttonTintList =
                ColorStateList.valueOf(Color.GRAY)
    }

    override fun getItemCount(): Int {
        return muscleTypeListArray.size
    }
}
