/*
 * Lets the user pick muscle groups and their options for a relaxation session, hands the selection
 * to SettingActivity, and relays its result back to the caller. onCreate first reads the intent
 * extras. It then fills a shared list of MusclesGroup from a bundled asset or from JSON passed in,
 * and binds it to a RecyclerView through AddModifySessionAdapter. It may then leave the screen at
 * once: with the PREF_BASIC preference set it opens SettingActivity directly, and otherwise,
 * unless shouldstop was passed, it presses the save button itself. Save as asks for a session name
 * and returns it with result code 1, and any return from SettingActivity closes this screen.
 */
package com.velderen.activity

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.velderen.R
import com.velderen.adapters.AddModifySessionAdapter
import com.velderen.fragments.MenuFragment
import com.velderen.model.MusclesGroup
import com.velderen.utils.LabelUtils
import com.velderen.utils.PrefUtils
import com.velderen.utils.Utils

import org.json.JSONArray

/**
 * Handles clicks for the menu, back, save and save as views, all registered in setClickListener.
 */
class AddModifySessionActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Shared list of muscle groups, created empty in addMuscleList, so nothing may read it before
     * that call; setMuscleData refills it in place and the save button checks it.
     */
    lateinit var muscleArrayList: ArrayList<MusclesGroup>
    var isFromEdit = false
    /**
     * True when the caller passes isAdd; the full list then comes from muscleList.json and the
     * training type label is hidden.
     */
    var isMuscleListAdd = false
    /**
     * From shouldstop; when true, setMuscleData does not press the save button itself, so the list
     * stays on screen.
     */
    var isStop = false

    /**
     * Level label from the editOf extra, shown in txt_level and compared with LabelUtils labels,
     * so the caller must send the same label text for any branch to match.
     */
    var isOfEdit=""
    /**
     * Training type code from the from extra, passed on unchanged to SettingActivity.
     */
    var isFrom=""

    /**
     * Order matters: getInatent must set the flags before addMuscleList reads isMuscleListAdd, and
     * addMuscleList must create the lateinit list before the adapter and setMuscleData use it.
     * setMuscleData runs last because it may launch SettingActivity or click save right away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_modify_session)
        PrefUtils.initPreference(this)
        setLable()
        setClickListener()
        getInatent()
        addMuscleList()
        relaxationType()
        setAddModifySessionAdapter()
        setMuscleData()
        findViewById<AppCompatTextView>(R.id.txt_level).text=isOfEdit
    }

    private fun setLable() {
        findViewById<AppCompatTextView>(R.id.txt_title).text = LabelUtils.getLabel(this, "select_muscles")
        findViewById<MaterialButton>(R.id.btn_save).text = LabelUtils.getLabel(this, "done")
        findViewById<MaterialButton>(R.id.btn_save_as).text = LabelUtils.getLabel(this, "save_as")
    }

    /**
     * Always starts a new list; only in add mode does it parse each object of the muscleList.json
     * array with Gson into a MusclesGroup, otherwise the list stays empty for setMuscleData to
     * fill.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun addMuscleList() {
        muscleArrayList = ArrayList()
        if (isMuscleListAdd) {
            findViewById<AppCompatTextView>(R.id.txt_training_type).visibility = View.GONE
            val data = Utils.getContentFromAssets(this, "muscleList.json")
            val muscleJsonArray = JSONArray(data)
            //Clear list
            muscleArrayList.clear()
            for (i in 0 until muscleJsonArray.length()) {
                val musclesGroup = Gson().fromJson(
                    muscleJsonArray.getJSONObject(i).toString(),
                    MusclesGroup::class.java
                )
                muscleArrayList.add(musclesGroup)
            }
        }
    }

    //Get intent data from last activity
    fun getInatent() {
        // The !! means a missing editOf or from extra throws a NullPointerException here, so every
        // caller must send both strings.
        isOfEdit = intent.getStringExtra("editOf")!!
        isFromEdit = intent.getBooleanExtra("isEdit", false)
        isMuscleListAdd = intent.getBooleanExtra("isAdd", false)
        isStop = intent.getBooleanExtra("shouldstop", false)
        isFrom=intent.getStringExtra("from")!!
    }

    //Creating Adapter
    fun setAddModifySessionAdapter() {
        val addModifySessionAdapter = AddModifySessionAdapter(this, muscleArrayList)
        // RecyclerView only accepts this setting before the adapter has observers, so it must come
        // before the adapter is attached below.
        addModifySessionAdapter.setHasStableIds(true)
        findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = addModifySessionAdapter
        }
    }

    /**
     * Picks the list source by level: an unadded user-defined session parses the jsondata extra
     * and refreshes the adapter, beginner1 or advanced1 and beginner2 or advanced2 each load their
     * own asset, and any other level keeps the list addMuscleList built.
     */
    fun setMuscleData() {
        if (isOfEdit == LabelUtils.getLabel(this,"user_defined") && !isMuscleListAdd) {
            // The session name replaces the training type text that relaxationType set.
            findViewById<AppCompatTextView>(R.id.txt_training_type).text = intent.getStringExtra("sessionName")
            val jsondata = intent.getStringExtra("jsondata")
            // A null or blank jsondata keeps the list empty, so the later automatic save click
            // shows the select-muscles toast.
            if (!jsondata.isNullOrBlank()) {
                val muscleJsonArray = JSONArray(jsondata)
                //Clear list
                muscleArrayList.clear()
                for (i in 0 until muscleJsonArray.length()) {
                    val musclesGroup = Gson().fromJson(
                        muscleJsonArray.getJSONObject(i).toString(),
                        MusclesGroup::class.java
                    )
                    muscleArrayList.add(musclesGroup)
                }

                findViewById<RecyclerView>(R.id.recycler_view).adapter?.notifyDataSetChanged()
            }
        } else {
            // Example: with from "1" and level beginner1 this loads muscleBeginnerMR.json; any
            // other from value loads muscleBeginnerSR.json.
            if (isOfEdit == LabelUtils.getLabel(this,"beginner1") || isOfEdit == LabelUtils.getLabel(this,"advanced1")) {
                val data =
                    Utils.getContentFromAssets(this, if (intent.getStringExtra("from") == "1") "muscleBeginnerMR.json" else "muscleBeginnerSR.json")
                val muscleJsonArray = JSONArray(data)
                //Clear list
                muscleArrayList.clear()
                for (i in 0 until muscleJsonArray.length()) {
                    val musclesGroup = Gson().fromJson(
                        muscleJsonArray.getJSONObject(i).toString(),
                        MusclesGroup::class.java
                    )
                    muscleArrayList.add(musclesGroup)
                }
            } else if (isOfEdit == LabelUtils.getLabel(this,"beginner2") || isOfEdit == LabelUtils.getLabel(this,"advanced2")) {
                val data =
                    Utils.getContentFromAssets(this, if (intent.getStringExtra("from") == "1") "muscleBeginner1MR.json" else "muscleBeginner1SR.json")
                val muscleJsonArray = JSONArray(data)
                //Clear list
                muscleArrayList.clear()
                for (i in 0 until muscleJsonArray.length()) {
                    val musclesGroup = Gson().fromJson(
                        muscleJsonArray.getJSONObject(i).toString(),
                        MusclesGroup::class.java
                    )
                    muscleArrayList.add(musclesGroup)
                }
            }
        }
        // With PREF_BASIC set the selection is skipped. The raw muscle JSON goes to
        // SettingActivity under both muscledata and jsondata with request code 2. It comes from
        // the intent for an unadded user-defined session, from the second beginner asset for
        // beginner2 or advanced2, and from the first beginner asset for every other level.
        if (PrefUtils.getBoolean("PREF_BASIC")) {
            val muscledata = if (isOfEdit == LabelUtils.getLabel(this,"user_defined") && !isMuscleListAdd) {
                intent.getStringExtra("jsondata")
            } else if (isOfEdit == LabelUtils.getLabel(this,"beginner2") || isOfEdit == LabelUtils.getLabel(this,"advanced2")) {
                Utils.getContentFromAssets(this,if (intent.getStringExtra("from")== "1"){"muscleBeginner1MR.json"}else{"muscleBeginner1SR.json"} )
            } else {
                Utils.getContentFromAssets(this,if (intent.getStringExtra("from")== "1"){"muscleBeginnerMR.json"}else{"muscleBeginnerSR.json"} )
        }
            // isobject is true exactly when muscledata above came from the jsondata extra.
            val isobject = isOfEdit == LabelUtils.getLabel(this,"user_defined") && !isMuscleListAdd
            startActivityForResult(Intent(this, SettingActivity::class.java).putExtra("sessionName", intent.getStringExtra("sessionName")).putExtra("muscledata",muscledata).putExtra("jsondata", muscledata).putExtra("from", isFrom).putExtra("editOf", isOfEdit).putExtra("isAdd", isMuscleListAdd).putExtra("isobject", isobject).putExtra("isFromAddEdit",true), 2)
        } else if (!isStop) {
            findViewById<MaterialButton>(R.id.btn_save).performClick()
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.img_menu -> MenuFragment().show(
                supportFragmentManager.beginTransaction(),
                "SettingsActivity"
            )
            R.id.img_back -> finish()

            R.id.btn_save -> {
                // This checks the activity's list, while the counting below reads the adapter's
                // muscleListArray through a local of the same name.
                if (muscleArrayList.isNotEmpty()) {
                    var count = 0
                    val adapter = findViewById<RecyclerView>(R.id.recycler_view).adapter as AddModifySessionAdapter
                    val muscleArrayList = adapter.muscleListArray
                    for (position in muscleArrayList.indices) {
                        for (i in muscleArrayList[position].groupoptions.indices) {
                            // For the beginner and advanced levels no option is counted, so those
                            // levels always take the branch with empty muscle data.
                            if (muscleArrayList[position].groupoptions[i].isChecked && !(isOfEdit == LabelUtils.getLabel(this,"beginner") || isOfEdit == LabelUtils.getLabel(this,"advanced")))
                                count++
                        }
                    }
                    // Example: a group with one checked option plus a second group checked with
                    // none gives count 1; the second group is then unchecked so it is not sent as
                    // selected.
                    if (count > 0) {
                        for (position in muscleArrayList.indices) {
                            if (muscleArrayList[position].isChecked && !muscleArrayList[position].isAnyCheckboxChecked && !(isOfEdit == LabelUtils.getLabel(this, "beginner")||
                                        isOfEdit == LabelUtils.getLabel(this, "advanced"))) {
                                muscleArrayList[position].isChecked = false
                            }
                        }
                        // this.muscleArrayList names the activity field, not the adapter list
                        // handled above; both extras carry the same Gson JSON and isFromAddEdit is
                        // true here.
                        startActivityForResult(
                                Intent(this, SettingActivity::class.java)
                                .putExtra("muscledata", Gson().toJson(this.muscleArrayList))
                                .putExtra("jsondata", Gson().toJson(this.muscleArrayList))
                                .putExtra("from", isFrom)
                                .putExtra("editOf", isOfEdit)
                                .putExtra("sessionName", intent.getStringExtra("sessionName"))
                                .putExtra("isAdd", isMuscleListAdd)
                                .putExtra("isFromAddEdit",true)
                                .apply {

                                    // object and isobject are added only for a user-defined
                                    // session outside add mode.
                                    if (isOfEdit == LabelUtils.getLabel(this@AddModifySessionActivity, "user_defined") && !isMuscleListAdd) {
                                        putExtra("object", "1")
                                        putExtra("isobject", true)
                                    }
                                }, 2)


                    } else {
                        // With nothing counted, SettingActivity gets empty muscle data and
                        // isFromAddEdit false.
                        startActivityForResult(
                            Intent(this, SettingActivity::class.java)
                                .putExtra("sessionName", intent.getStringExtra("sessionName"))
                                .putExtra("muscledata","")
                                .putExtra("jsondata","")
                                .putExtra("from",isFrom )
                                .putExtra("editOf", isOfEdit)
                                .putExtra("isAdd", isMuscleListAdd)
                                .putExtra("isFromAddEdit",false)
                                .apply {

                                    if (isOfEdit == LabelUtils.getLabel(this@AddModifySessionActivity,"user_defined") && !isMuscleListAdd) {
                                        putExtra("object", "1")
                                        putExtra("isobject", false)
                                    }
                                }, 2)
                    }
                } else {
                    // Reached when the list is empty, including through the automatic click from
                    // setMuscleData.
                    Toast.makeText(this, LabelUtils.getLabel(this, "select_muscles_to_continue"), Toast.LENGTH_SHORT).show()
                }
            }

            // Opens a name dialog instead of SettingActivity; its save button returns the name to
            // the caller with result code 1.
            R.id.btn_save_as -> {
                val inflater = LayoutInflater.from(this)
                val dialogView: View = inflater.inflate(R.layout.dialog_session_name, null)
                val dialog = AlertDialog.Builder(this)
                    .setView(dialogView)
                    .setTitle(LabelUtils.getLabel(this,"add_muscle_training"))
                    .show()

                dialogView.findViewById<AppCompatTextView>(R.id.txt_enter_session_name).text=LabelUtils.getLabel(this,"add_muscle_training")
                dialogView.findViewById<MaterialButton>(R.id.btn_save).text=LabelUtils.getLabel(this,"save")
                dialogView.findViewById<MaterialButton>(R.id.btn_save).setOnClickListener {
                    val sessionName = dialogView.findViewById<AppCompatEditText>(R.id.et_session_name).text
                    // A blank or whitespace-only name shows a toast and leaves the dialog open.
                    if (sessionName!!.trim().isEmpty()) {
                        Toast.makeText(this, LabelUtils.getLabel(this,"please_enter_session_name"), Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    // The extra holds the field's text as a CharSequence, not a String.
                    setResult(1, Intent().putExtra("sessionName", dialogView.findViewById<AppCompatEditText>(R.id.et_session_name).text))
                    dialog.dismiss()
                    finish()
                }
            }

        }
    }

    /**
     * Sets the training type label for from codes "1" to "4"; any other value leaves the text as
     * the layout defines it.
     */
    private fun relaxationType() {
        when (intent.getStringExtra("from")) {
            "1" ->  findViewById<AppCompatTextView>(R.id.txt_training_type).text = LabelUtils.getLabel(this,"muscle_relaxation_training")
            "2" ->  findViewById<AppCompatTextView>(R.id.txt_training_type).text =LabelUtils.getLabel(this,"sequential_relaxation")
            "3" ->  findViewById<AppCompatTextView>(R.id.txt_training_type).text =LabelUtils.getLabel(this,"total_instant_relaxation")
            "4" ->  findViewById<AppCompatTextView>(R.id.txt_training_type).text =LabelUtils.getLabel(this,"velderen_muscle_relaxation")

        }
    }

    /**
     * Every return closes this screen, whatever the requestCode; only resultCode 2 with data
     * forwards sessionName to the caller as result 1.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == 2 && data != null) {
            val extras = data.extras
            // A missing sessionName key becomes the text "null" through toString, while data
            // without extras throws on the !!.
            setResult(
                1,
                Intent().putExtra("sessionName", extras!![("sessionName")].toString())
            )
            finish()
        } else {
            finish()
        }
    }

    //Set onClick on view
    private fun setClickListener() {
        findViewById<AppCompatImageView>(R.id.img_menu).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_back).setOnClickListener(this)
        findViewById<MaterialButton>(R.id.btn_save).setOnClickListener(this)
        findViewById<MaterialButton>(R.id.btn_save_as).setOnClickListener(this)
    }
}
