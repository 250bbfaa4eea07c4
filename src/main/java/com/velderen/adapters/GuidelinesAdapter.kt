/*
 * Shows a list of strings, one per item_guidelines row, with no click handling.
 */
package com.velderen.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.velderen.R

class GuidelinesAdapter(
    val context: Context,
    val arrayItems: ArrayList<String>
) :
    RecyclerView.Adapter<GuidelinesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflate: View =
            LayoutInflater.from(context).inflate(R.layout.item_guidelines, parent, false)
        return ViewHolder(inflate)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtGuidlines: AppCompatTextView = view.findViewById(R.id.txt_guidlines)
    }

    override fun getItemCount(): Int {
        return arrayItems.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // The string is shown exactly as given, with no LabelUtils lookup, so callers must pass
        // display-ready text.
        holder.txtGuidlines.text = arrayItems[position]

    }
}
