/*
 * Binds a list of History records into swipeable rows that show the session name, total and worked
 * muscle counts, a local date and time, a completion status and either a duration or an app-closed
 * notice. Display text comes from LabelUtils.getLabel. A swipe listener on each row keeps at most
 * one row open by remembering the last opened SwipeLayout in adapter state. Tapping the revealed
 * remove label hands the row's bound position to HistoryFragment.removeSelectedHistory, so the
 * fragment, not the adapter, decides how the list changes.
 */
package com.velderen.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.daimajia.swipe.SwipeLayout
import com.velderen.R
import com.velderen.fragments.HistoryFragment
import com.velderen.model.History
import com.velderen.utils.LabelUtils

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import java.util.TimeZone

/**
 * The list is read directly on every bind, so whoever changes listHistoryArray must also notify
 * the adapter.
 */
class HistoryAdapter(val context: Context?, private val fragment: HistoryFragment, var listHistoryArray: ArrayList<History>) :
    RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.item_history,
                parent,
                false
            )
        )
    }

    /**
     * Shared by every row of this adapter: onOpen stores the row that finished opening, and
     * onStartOpen on a different row closes it.
     */
    var currentExpandedSwipeLayout: SwipeLayout? = null
    override fun getItemCount(): Int {
        return listHistoryArray.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Log.e("sessionname", listHistoryArray[position].sessionname)
        holder.txt_lvl.text = listHistoryArray[position].sessionname
        holder.txt_muscle_count.text =
            LabelUtils.getLabel(context, "total_muscles") + ": " + listHistoryArray[position].noofmuscle.toInt()
        holder.txt_w_muscle_count.text =
            LabelUtils.getLabel(context, "worked_muscles") + ": " + listHistoryArray[position].actualMuscleWorkByUser
        // createdon is stored in UTC; convert it to local time for display
        val createdon = listHistoryArray[position].createdon
        // One formatter does both steps: parse with UTC, then format with the device zone. For
        // example, with the device at UTC+2, a stored 10:00:00 becomes 12:00:00.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        // parse throws ParseException when createdon does not match the yyyy-MM-dd HH:mm:ss
        // pattern.
        val outdate = sdf.parse(createdon)
        sdf.timeZone = TimeZone.getDefault()

        val outcreatedon = sdf.format(outdate)
        // The local string is parsed again in the default zone, which gives back the same instant.
        // It is then shown as month/day/year on a 12-hour clock, so 14:05 shows as 02:05 PM.
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(outcreatedon)
        val formatter = SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.getDefault())
        holder.txt_date_time.text = formatter.format(date)
        // Only status 1 counts as complete; null and every other value show as incomplete.
        val status = listHistoryArray[position].status
        if (status != null && status == 1) {
            holder.txt_time_session.text = LabelUtils.getLabel(context, "complete")
        } else {
            holder.txt_time_session.text = LabelUtils.getLabel(context, "incomplete")
        }
        // This check is separate from the one above, so status 2 shows both incomplete and the
        // app-closed text in place of the duration.
        if (status != null && status == 2) {
            holder.textView13.text = LabelUtils.getLabel(context, "app_closed")
        } else {
            holder.textView13.text =
                LabelUtils.getLabel(context, "duration") + " " + listHistoryArray[position].duration
        }

        holder.txtRemove.text = LabelUtils.getLabel(context, "remove")
        // PullOut slides the hidden remove view in beside the row. isClickToClose lets a tap on an
        // open row close it.
        holder.swipe_list_child.showMode = SwipeLayout.ShowMode.PullOut
        holder.swipe_list_child.isClickToClose = true
        holder.swipe_list_child.addSwipeListener(object : SwipeLayout.SwipeListener {
            override fun onClose(layout: SwipeLayout) {}

            override fun onUpdate(layout: SwipeLayout, leftOffset: Int, topOffset: Int) {}
            override fun onStartOpen(layout: SwipeLayout) {
                // only one row may stay swiped open at a time
                if (currentExpandedSwipeLayout != null && currentExpandedSwipeLayout != layout) {
                    currentExpandedSwipeLayout!!.close(true)
                }
            }

            override fun onOpen(layout: SwipeLayout) {
                currentExpandedSwipeLayout = layout
            }

            override fun onStartClose(layout: SwipeLayout) {}
            override fun onHandRelease(layout: SwipeLayout, xvel: Float, yvel: Float) {}
        })

        // The position is saved in the tag at bind time and read back on click, so the fragment
        // receives the index from the row's last bind.
        holder.txtRemove.tag = position
        holder.txtRemove.setOnClickListener { view ->
            val mPos = view.tag.toString().toInt()
            fragment.removeSelectedHistory(mPos)
        }
    }

    /**
     * Looks up each child view once per inflated row, so binding does no repeated findViewById
     * calls.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txt_date_time: TextView
        val txt_lvl: TextView
        val textView13: TextView
        val txt_time_session: TextView
        val txt_muscle_count: TextView
        val txt_w_muscle_count: TextView
        val txtRemove: TextView
        val swipe_list_child: SwipeLayout

        init {
            txt_date_time = itemView.findViewById(R.id.txt_date_time)
            txt_lvl = itemView.findViewById(R.id.txt_lvl)
            textView13 = itemView.findViewById(R.id.textView13)
            txt_time_session = itemView.findViewById(R.id.txt_time_session)
            txt_muscle_count = itemView.findViewById(R.id.txt_muscle_count)
            txt_w_muscle_count = itemView.findViewById(R.id.txt_w_muscle_count)
            txtRemove = itemView.findViewById(R.id.txtRemove)
            swipe_list_child = itemView.findViewById(R.id.swipe_list_child)
        }
    }

}
