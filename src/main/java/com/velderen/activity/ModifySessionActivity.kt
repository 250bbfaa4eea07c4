/*
 * Shows the muscle groups of a session so the user can tick groups and their options, then returns
 * the whole list as JSON. onCreate runs its steps in a fixed order: it sets labels and click
 * listeners, reads the extras, sets the training title, binds the adapter to a still-empty list,
 * and then fills that list. The list is filled from the "jsondata" extra, or from the
 * muscleList.json asset when that extra is blank. On Done, it reads the adapter's muscleListArray,
 * checks the selection and sends the list back with RESULT_OK under the same "jsondata" key.
 */
package com.velderen.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.velderen.R
import com.velderen.adapters.AddModifySessionAdapter
import com.velderen.model.MusclesGroup
import com.velderen.utils.LabelUtils
import com.velderen.utils.Utils
import org.json.JSONArray
import org.json.JSONObject

class ModifySessionActivity: AppCompatActivity(), View.OnClickListener {

    /**
     * Session name from the "sessionName" extra, shown in the session type header.
     */
    var sessionName: String = ""
    /**
     * JSON array text from the "jsondata" extra; a blank value makes getModifySessionData load the
     * defaults from the asset file.
     */
    var muscleGroupData: String = ""
    /**
     * Level from the "editOf" extra; the save check compares it with the "beginner" and "advanced"
     * labels.
     */
    private var editOf: String = ""
    /**
     * Created first in onCreate, because setAddModifySessionAdapter passes it to the adapter and
     * getModifySessionData fills it.
     */
    private lateinit var muscleArrayList: ArrayList<MusclesGroup>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_modify_session)

        muscleArrayList = ArrayList()

        setLabel()
        setClickListener()
        // Must run before getModifySessionData, which branches on the muscleGroupData it sets.
        intentData()
        relaxationType()
        setAddModifySessionAdapter()
        getModifySessionData()
    }

    private fun intentData() {
        // The !! throws if the extra is missing, so the caller must supply "editOf", "sessionName"
        // and "jsondata".
        editOf = intent.getStringExtra("editOf")!!
        findViewById<AppCompatTextView>(R.id.txt_level).text = editOf
        sessionName = intent.getStringExtra("sessionName")!!
        findViewById<AppCompatTextView>(R.id.txt_session_type).text = sessionName
        muscleGroupData = intent.getStringExtra("jsondata")!!


    }

    /**
     * Common adapter for all muscles
     */
    private fun setAddModifySessionAdapter() {
        val adapter = AddModifySessionAdapter(this@ModifySessionActivity, muscleArrayList)
        // Stable ids are set before the adapter is attached, because RecyclerView rejects this
        // change once the adapter has observers.
        adapter.setHasStableIds(true)
        findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
    }

    /**
     * Turns each element of a JSON array back into text and has Gson map it to a MusclesGroup; the
     * list is cleared first so a repeat call does not add duplicates.
     */
    private fun getModifySessionData() {
        val jsonArray: JSONArray
        var jsonObject: JSONObject
        var clsMuscleMain: MusclesGroup

        // Both "" and whitespace-only text count as blank, so the asset's default list is used.
        if (muscleGroupData.isBlank()) {
            val jsonString: String = Utils.getContentFromAssets(this, "muscleList.json")
            jsonArray = JSONArray(jsonString)
            muscleArrayList.clear()
            for (i in 0 until jsonArray.length()) {
                jsonObject = jsonArray.getJSONObject(i)
                clsMuscleMain = Gson().fromJson(jsonObject.toString(), MusclesGroup::class.java)
                muscleArrayList.add(clsMuscleMain)
            }
        } else {
            jsonArray = JSONArray(muscleGroupData)
            muscleArrayList.clear()
            for (i in 0 until jsonArray.length()) {
                jsonObject = jsonArray.getJSONObject(i)
                clsMuscleMain = Gson().fromJson(jsonObject.toString(), MusclesGroup::class.java)
                muscleArrayList.add(clsMuscleMain)
            }
            // Only this branch tells the already bound adapter that the data changed.
            findViewById<RecyclerView>(R.id.recycler_view).adapter?.notifyDataSetChanged()
        }
    }


    private fun setClickListener() {
        findViewById<AppCompatImageView>(R.id.img_back).setOnClickListener(this)
        findViewById<MaterialButton>(R.id.btn_save).setOnClickListener(this)


    }

    private fun setLabel() {
        findViewById<AppCompatTextView>(R.id.txt_title).text = LabelUtils.getLabel(this, "modify_or_add_new_session")
        findViewById<MaterialButton>(R.id.btn_save).text = LabelUtils.getLabel(this, "done")
        findViewById<MaterialButton>(R.id.btn_save_as).text = LabelUtils.getLabel(this, "save_as")
    }

    override fun onClick(v: View) {
        when (v.id) {

            R.id.img_back -> {
                onBackPressed()
            }

            R.id.btn_save -> {

                var isAnyCheckboxChecked = false

                // The cast holds only while the RecyclerView keeps the adapter set in
                // setAddModifySessionAdapter.
                val muscleGroupAdapter = findViewById<RecyclerView>(R.id.recycler_view).adapter as AddModifySessionAdapter
                val muscleDataList = muscleGroupAdapter.muscleListArray

                // Total of ticked options over all groups; for example, one option in one group
                // and two in another give 3.
                var checkedCount = 0

                //checked muscles are counted for every level
                for (i in muscleDataList.indices) {
                    for (j in muscleDataList[i].groupoptions.indices) {
                        if (muscleDataList[i].groupoptions[j].isChecked) {
                            checkedCount++
                        }
                    }
                }

                // With no option ticked anywhere, the "at least one muscle group" toast is shown
                // instead.
                if(checkedCount > 0) {
                    for (i in muscleDataList.indices) {
                        for (j in muscleDataList[i].groupoptions.indices) {
                            if (muscleDataList[i].groupoptions[j].isChecked) {
                                Log.e("testData","ListTitle :"+muscleDataList[i].title+" groupTitle : "+muscleDataList[i].groupoptions[j].title)
                                // This flag is only ever set to true here and never reset.
                                muscleDataList[i].isAnyCheckboxChecked = true
                            }
                        }
                    }

                    // The last checked main checkbox decides whether the selection is accepted
                    for (i in muscleDataList.indices) {
                        // Example at an intermediate level: group A is checked with ticked
                        // options, then group B is checked with none. A sets true and B then sets
                        // false, so the toast is shown. At beginner or advanced level, any checked
                        // group passes. With no checked group, the result stays false.
                        if (muscleDataList[i].isChecked) {
                            if (muscleDataList[i].isAnyCheckboxChecked || editOf==LabelUtils.getLabel(this@ModifySessionActivity, "beginner")||editOf==LabelUtils.getLabel(this@ModifySessionActivity, "advanced")) {
                                Log.e("listTitle",muscleDataList[i].title)
                                isAnyCheckboxChecked = true
                            } else {
                                isAnyCheckboxChecked = false
                            }
                        }
                    }

                    if (isAnyCheckboxChecked) {
                        // The list is serialized from the adapter's data, so the caller receives
                        // the user's ticks under the key it passed in.
                        setResult(RESULT_OK, Intent().putExtra("jsondata", Gson().toJson(muscleDataList)))
                        finish()
                    } else {
                        Toast.makeText(this, LabelUtils.getLabel(this, "select_muscles_to_continue"), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this@ModifySessionActivity, LabelUtils.getLabel(this, "select_at_least_one_muscle_group"), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Loads the training title for the "from" extra
     */
    private fun relaxationType() {
        // Any value other than "1" to "4", or a missing extra, leaves the training type text as
        // the layout sets it.
        val from = intent.getStringExtra("from")
        if(from!=null) {
            when (from) {
                "1" -> {
                    findViewById<AppCompatTextView>(R.id.txt_training_type)
                        .text = LabelUtils.getLabel(this, "muscle_relaxation_training")
                }

                "2" -> {
                    findViewById<AppCompatTextView>(R.id.txt_training_type)
                        .text = LabelUtils.getLabel(this, "sequential_relaxation")
                }

                "3" -> {
                    findViewById<AppCompatTextView>(R.id.txt_training_type)
                        .text = LabelUtils.getLabel(this, "total_instant_relaxation")
                }

                "4" -> {
                    findViewById<AppCompatTextView>(R.id.txt_training_type)
                        .text = LabelUtils.getLabel(this, "velderen_muscle_relaxation")
                }
            }
        }

    }
}
