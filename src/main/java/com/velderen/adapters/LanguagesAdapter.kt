/*
 * Shows languages as a single-choice radio list driven by the is_selected flag on each Language.
 * last_position holds the index of the selected entry: binding records it when a selected row is
 * shown, and a click replaces it. A click clears the flag at last_position, sets it on the tapped
 * row and redraws every row, so if at most one flag starts true, exactly one stays true afterward.
 */
package com.velderen.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.recyclerview.widget.RecyclerView

import com.velderen.R
import com.velderen.model.Language

import java.util.ArrayList

class LanguagesAdapter(val context: Context, val languageList: ArrayList<Language>) :
    RecyclerView.Adapter<LanguagesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguagesAdapter.ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(
            R.layout.item_language, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return languageList.size
    }

    /**
     * -1 means no selected row has been seen yet. getOrNull returns null for -1, so the first
     * click has nothing to clear.
     */
    var last_position = -1
    override fun onBindViewHolder(holder: LanguagesAdapter.ViewHolder, position: Int) {
        holder.radio_language.text = languageList[position].name
        holder.radio_language.isChecked = languageList[position].is_selected
        holder.layout_language.isSelected = languageList[position].is_selected
        // Updated only when a selected row is bound, so a selected entry that was never bound is
        // not recorded here.
        if (languageList[position].is_selected){
            last_position =position
        }
        // The click handler reads this tag to learn which row was tapped.
        holder.layout_language.tag = position
        holder.layout_language.setOnClickListener { view ->
            languageList.getOrNull(last_position)?.is_selected = false
            val pos = view.tag.toString().toInt()
            last_position = pos
            languageList[pos].is_selected = true
            notifyDataSetChanged()
        }
    }

    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val layout_language = view.findViewById<LinearLayout>(R.id.layout_language)
        val radio_language = view.findViewById<AppCompatRadioButton>(R.id.radio_language)
    }
}
