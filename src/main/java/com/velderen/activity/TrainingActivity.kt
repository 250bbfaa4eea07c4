/*
 * Drives a session-picking screen for relaxation training: four checkboxes pick a preset level and
 * a RecyclerView lists saved SettingsData rows from Realm. The intent extra "from" picks the
 * screen variant, which sets the title, which views are hidden and which bundled JSON muscle
 * setups are read from assets. Tapping play either reuses the selected saved row or builds a fresh
 * SettingsData from the checked preset, stores it in the shared app object and opens
 * PlayPauseActivity. The edit, settings and add links open SettingActivity or
 * AddModifySessionActivity for a result, and onActivityResult adds the returned session name to
 * app.sessionList. The current selection lives in the checkbox states plus
 * app.position_selected_training, where -1 means no list row is chosen.
 */
package com.velderen.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velderen.R
import com.velderen.adapters.SessionEditAdapter
import com.velderen.app
import com.velderen.fragments.MenuFragment
import com.velderen.model.BGMusicAudio
import com.velderen.model.SettingsData
import com.velderen.model.User
import com.velderen.model.UserSession
import com.velderen.utils.FileUtils
import com.velderen.utils.LabelUtils
import com.velderen.utils.LoadingDialog
import com.velderen.utils.PrefUtils
import com.velderen.utils.StringEnum
import com.velderen.utils.Utils
import io.realm.Realm

/**
 * Implements SessionEditAdapter.ToggleRadios so the session list can clear the preset checkboxes
 * through toggle().
 */
class TrainingActivity : AppCompatActivity(), View.OnClickListener, SessionEditAdapter.ToggleRadios {


    /**
     * Rows shown in the session list. This same object is handed to SessionEditAdapter and later
     * refilled in place by onResume, so it must not be reassigned after setSesionAdapter runs.
     */
    private lateinit var listData: ArrayList<SettingsData>
    /**
     * Opened in onCreate and closed in onDestroy; onResume queries it, so it has to be open before
     * the first onResume.
     */
    private lateinit var realm: Realm
    /**
     * Copy of the "from" extra: "1", "2", "3" and "4" are the values this class branches on, and
     * "3" hides the list, the settings icon and the add link.
     */
    private var isfrom: String? = null
    private var prosessDialog: LoadingDialog? = null
    private var user: User? = null
    private var isLoggedIn = false
    private var isBasicVersion: Boolean = false
    /**
     * Filled asynchronously by getBGMusicSound; play refuses to start while either list is empty,
     * and both are reset to empty at the start of each fetch.
     */
    private var backgroundMusicList: MutableList<BGMusicAudio> = mutableListOf()
    private var backgroundSoundList: MutableList<BGMusicAudio> = mutableListOf()
    private var isSkipped: Boolean = false

    /**
     * Request code for AddModifySessionActivity; onActivityResult also matches it, together with
     * 2, against the result code.
     */
    private val USER_DEFINED: Int = 1
    /**
     * Raw JSON text read from asset files in getMusicFileName; these fields become conf.muscleData
     * when play builds a preset session. Any of them not loaded for the current variant stays as
     * the empty string.
     */
    private var defaultSetupBeginner = ""
    private var defaultSetupBeginner1 = ""
    private var defaultSetupBeginner1Play = ""
    private var defaultSetupBeginnerPlay = ""
    private var issessionName = ""
    /**
     * Asset file names chosen in getMusicFileName; only the ones assigned for the current "from"
     * value are set, and the others stay empty.
     */
    var fileNameB: String = ""
    var fileNameBPlay: String = ""
    var fileNameB1Play: String = ""
    var fileNameE: String = ""


    /**
     * Setup order matters: the asset JSON is read before isfrom is assigned, so getMusicFileName
     * reads the intent directly. setLabel runs before changeViews, which overwrites some of the
     * same labels for variants "2" and "3". isLoggedIn is worked out before the adapter is built,
     * because the adapter receives its value at construction.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_training)
        prosessDialog = LoadingDialog(this)
        // Starts empty; onResume fills it from Realm once the adapter already holds it.
        listData = ArrayList()

        PrefUtils.initPreference(this)
        user = PrefUtils.getUserInfo()

        // Must run before any play tap, since the default muscle data for a preset session comes
        // from the strings loaded here.
        getMusicFileName()

        setClickListener()
        // Starts with no list row selected, so play and settings depend on a checkbox until a row
        // is picked.
        app.position_selected_training = -1
        realm = Realm.getDefaultInstance()
        isfrom = intent.getStringExtra("from")
        isBasicVersion  = PrefUtils.getBoolean("PREF_BASIC")
        isSkipped = app.getIsSkipped()

        // Sets the generic texts first; changeViews then replaces the title and, for "2" and "3",
        // the beginner and expert checkbox texts.
        setLabel()
        changeViews(isfrom)



        // Paid or trial users count as logged in, except on the instant relaxation screen
        if (user != null) {
            isLoggedIn =
                isfrom != "3" && (user?.paiduser == 1 || user?.istrialuser == 1)
        }


        // The adapter gets isfrom and isLoggedIn as they are at this point, so both must already
        // be set.
        setSesionAdapter()

        findViewById<AppCompatImageView>(R.id.img_session_lock).visibility = View.GONE

        // Both branches leave the beginner box unchecked. The basic version enables the advanced
        // box and its edit link; other versions enable the beginner box and its edit link instead.
        if (isBasicVersion) {
            findViewById<AppCompatCheckBox>(R.id.checkbox_beginner).isChecked = false
            findViewById<AppCompatCheckBox>(R.id.checkbox_advanced).isEnabled = true
            findViewById<AppCompatTextView>(R.id.txt_edit_advanced).isEnabled = true
        } else {
            findViewById<AppCompatCheckBox>(R.id.checkbox_advanced).isChecked = false
            findViewById<AppCompatCheckBox>(R.id.checkbox_beginner).isChecked = false
            findViewById<AppCompatCheckBox>(R.id.checkbox_beginner).isEnabled = true
            findViewById<AppCompatTextView>(R.id.txt_edit_beginner).isEnabled = true
        }



        // The background audio lists are fetched only when a network is available. Without one
        // they stay empty, and a later play tap retries the fetch once the network check passes.
        if (Utils.isNetworkAvailable(this)) {
            getBGMusicSound()
        }

    }

    /**
     * Builds the session list with a vertical LinearLayoutManager. isfrom!! throws if the activity
     * was started without a "from" extra.
     */
    private fun setSesionAdapter() {
        with(findViewById<RecyclerView>(R.id.recycler_view_sessions)) {
            layoutManager = LinearLayoutManager(context)
            adapter = SessionEditAdapter(context, isfrom!!, listData, isLoggedIn)
        }
    }

    /**
     * Picks asset files by the "from" extra. For "1", the beginner setup is muscleBeginnerMR.json,
     * the extra setup is muscleBeginnerSR.json and the second-level play setup is
     * muscleBeginner1MR.json. For any other value, the beginner setup is muscleBeginner1MR.json
     * and the extra setup is muscleBeginner1SR.json; the play setups are muscleBeginnerSR.json and
     * muscleBeginner1SR.json.
     */
    private fun getMusicFileName() {

        if (intent.getStringExtra("from") == "1") {
            fileNameB = "muscleBeginnerMR.json"
            fileNameE = "muscleBeginnerSR.json"
            fileNameBPlay = "muscleBeginner1MR.json"
            defaultSetupBeginner1Play = Utils.getContentFromAssets(this, fileNameBPlay)

        } else {
            fileNameB = "muscleBeginner1MR.json"
            fileNameE = "muscleBeginner1SR.json"
            fileNameB1Play = "muscleBeginnerSR.json"
            defaultSetupBeginnerPlay = Utils.getContentFromAssets(this, fileNameB1Play)
            defaultSetupBeginner1Play = Utils.getContentFromAssets(this, fileNameE)
        }
        // Read for every variant after the branch, using whichever fileNameB and fileNameE the
        // branch chose.
        defaultSetupBeginner = Utils.getContentFromAssets(this, fileNameB)
        defaultSetupBeginner1 = Utils.getContentFromAssets(this, fileNameE)

    }

    /**
     * Fills every checkbox, edit link and caption from LabelUtils by key, so the visible texts
     * come from the label source and not from the layout.
     */
    private fun setLabel() {
        findViewById<AppCompatCheckBox>(R.id.checkbox_beginner).text =
            LabelUtils.getLabel(this, "beginner_1")
        findViewById<AppCompatCheckBox>(R.id.checkbox_beginner_two).text =
            LabelUtils.getLabel(this, "beginner_2")
        findViewById<AppCompatCheckBox>(R.id.checkbox_advanced).text =
            LabelUtils.getLabel(this, "expert_1")
        findViewById<AppCompatCheckBox>(R.id.checkbox_advanced_two).text =
            LabelUtils.getLabel(this, "expert_2")
        findViewById<AppCompatTextView>(R.id.txt_edit_beginner).text =
            LabelUtils.getLabel(this, "edit")
        findViewById<AppCompatTextView>(R.id.txt_edit_beginner_two).text =
            LabelUtils.getLabel(this, "edit")
        findViewById<AppCompatTextView>(R.id.txt_edit_advanced).text =
            LabelUtils.getLabel(this, "edit")
        findViewById<AppCompatTextView>(R.id.txt_edit_advanced_two).text =
            LabelUtils.getLabel(this, "edit")
        findViewById<AppCompatTextView>(R.id.txt_advanced).text =
            LabelUtils.getLabel(this, "advanced_features")
        findViewById<AppCompatTextView>(R.id.txt_user_defined).text =
            LabelUtils.getLabel(this, "user_defined")
        findViewById<AppCompatTextView>(R.id.txt_add_user_defined).text =
            LabelUtils.getLabel(this, "add")
        findViewById<AppCompatTextView>(R.id.txt_desc).text =
            LabelUtils.getLabel(this,"by_using_velderen_muscle_relaxation_you_agree_to_our_tc")

    }

    /**
     * Starts an asynchronous sync of music and sound files through FileUtils. The results land in
     * the two list fields only when onSuccess is called back.
     */
    private fun getBGMusicSound() {
        // Clearing both lists first means a play tap made during the fetch sees empty lists and
        // shows the please-wait message.
        backgroundMusicList = mutableListOf()
        backgroundSoundList = mutableListOf()
        FileUtils(this).syncAudioMusicFiles(object : FileUtils.OnMusicRetrieved {
            override fun onSuccess(
                listMusicFiles: ArrayList<BGMusicAudio>,
                listSoundFiles: ArrayList<BGMusicAudio>
            ) {
                // The lists are replaced by the objects from the callback. onClick later casts
                // them to ArrayList and stores them in app.
                backgroundMusicList = listMusicFiles
                backgroundSoundList = listSoundFiles
            }

            // On failure the lists stay empty, so every later play tap starts another fetch.
            override fun onFailed(reason: String) {
                Utils.showErrorDialog(this@TrainingActivity, reason)
            }

        })
    }

    /**
     * Unchecks all four preset boxes. Each box that actually changes fires its checked-change
     * listener, which sets app.position_selected_training to -1 whether the box ends up checked or
     * not. A row index stored there before this call therefore does not survive it.
     */
    override fun toggle() {
        findViewById<AppCompatCheckBox>(R.id.checkbox_beginner).isChecked = false
        findViewById<AppCompatCheckBox>(R.id.checkbox_beginner_two).isChecked = false
        findViewById<AppCompatCheckBox>(R.id.checkbox_advanced).isChecked = false
        findViewById<AppCompatCheckBox>(R.id.checkbox_advanced_two).isChecked = false
    }

    /**
     * Reloads the rows for this variant every time the screen returns, so sessions saved in other
     * screens appear in the list.
     */
    override fun onResume() {
        super.onResume()
        // Only SettingsData whose "from" field equals isfrom is loaded, so each variant shows only
        // its own sessions.
        val datas = realm.where(SettingsData::class.java).equalTo("from", isfrom).findAll()
        // Clears and refills the existing list rather than replacing it, which keeps the adapter's
        // list object the same before notifyDataSetChanged.
        listData.clear()
        for (m in datas.indices) {
            listData.add(datas[m]!!)
        }
        findViewById<RecyclerView>(R.id.recycler_view_sessions).adapter?.notifyDataSetChanged()


    }


    /**
     * Routes the image and text buttons to onClick. The terms text and the four checkboxes get
     * their own listeners.
     */
    private fun setClickListener() {
        findViewById<AppCompatImageView>(R.id.img_menu).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_back).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_home).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_play).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_setting).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.txt_edit_beginner).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.txt_edit_beginner_two).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.txt_edit_advanced).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.txt_edit_advanced_two).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.txt_add_user_defined).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.img_session_lock).setOnClickListener(this)



        // Opens the terms-of-use page from StringEnum.WebUrls.
        findViewById<AppCompatTextView>(R.id.txt_desc).setOnClickListener {
            Utils.openWebPage(this, StringEnum.WebUrls.TermsOfUse.url)
        }

        // The four checkbox listeners keep presets and list rows mutually exclusive. Checking a
        // box unchecks the other boxes and calls uncheckRadios on the adapter. Every change,
        // checked or not, resets app.position_selected_training to -1.
        findViewById<AppCompatCheckBox>(R.id.checkbox_beginner).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                findViewById<AppCompatCheckBox>(R.id.checkbox_advanced).isChecked = false
                findViewById<AppCompatCheckBox>(R.id.checkbox_beginner_two).isChecked = false
                findViewById<AppCompatCheckBox>(R.id.checkbox_advanced).isChecked = false
                findViewById<AppCompatCheckBox>(R.id.checkbox_advanced_two).isChecked = false
                (findViewById<RecyclerView>(R.id.recycler_view_sessions).adapter as SessionEditAdapter).uncheckRadios()
                // issessionName is later sent as "editOf" when a user-defined session is added, so
                // it follows the last preset checked.
                issessionName = LabelUtils.getLabel(this, "beginner1")
                // Only the instant relaxation variant uses tir_file_type; the beginner boxes set
                // it to 0 and the advanced boxes set it to 1.
                if (isfrom=="3"){
                    app.tir_file_type = 0
                }
            }
            // Runs on uncheck as well as check, so clearing a box also drops any list row
            // selection.
            app.position_selected_training = -1
        }
        findViewById<AppCompatCheckBox>(R.id.checkbox_beginner_two).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                findViewById<AppCompatCheckBox>(R.id.checkbox_beginner).isChecked = false
                findViewById<AppCompatCheckBox>(R.id.checkbox_advanced).isChecked = false
                findViewById<AppCompatCheckBox>(R.id.checkbox_advanced_two).isChecked = false
                (findViewById<RecyclerView>(R.id.recycler_view_sessions).adapter as SessionEditAdapter).uncheckRadios()
                issessionName = LabelUtils.getLabel(this, "beginner2")
                if (isfrom=="3"){
                    app.tir_file_type = 0
                }
            }
            app.position_selected_training = -1
        }
        // Besides the mutual exclusion, checking either advanced box enables both beginner edit
        // links again.
        findViewById<AppCompatCheckBox>(R.id.checkbox_advanced).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                findViewById<AppCompatCheckBox>(R.id.checkbox_beginner).isChecked = false
                findViewById<AppCompatTextView>(R.id.txt_edit_beginner).isEnabled = true
                findViewById<AppCompatTextView>(R.id.txt_edit_beginner_two).isEnabled = true
                findViewById<AppCompatCheckBox>(R.id.checkbox_beginner_two).isChecked = false
                findViewById<AppCompatCheckBox>(R.id.checkbox_advanced_two).isChecked = false
                (findViewById<RecyclerView>(R.id.recycler_view_sessions).adapter as SessionEditAdapter).uncheckRadios()
                issessionName = LabelUtils.getLabel(this, "advanced1")
                if (isfrom=="3"){
                    app.tir_file_type = 1
                }
            }
            app.position_selected_training = -1
        }
        findViewById<AppCompatCheckBox>(R.id.checkbox_advanced_two).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                findViewById<AppCompatCheckBox>(R.id.checkbox_beginner).isChecked = false
                findViewById<AppCompatTextView>(R.id.txt_edit_beginner).isEnabled = true
                findViewById<AppCompatTextView>(R.id.txt_edit_beginner_two).isEnabled = true
                findViewById<AppCompatCheckBox>(R.id.checkbox_beginner_two).isChecked = false
                findViewById<AppCompatCheckBox>(R.id.checkbox_advanced).isChecked = false
                (findViewById<RecyclerView>(R.id.recycler_view_sessions).adapter as SessionEditAdapter).uncheckRadios()
                issessionName = LabelUtils.getLabel(this, "advanced2")
                if (isfrom=="3"){
                    app.tir_file_type = 1
                }
            }
            app.position_selected_training = -1
        }

    }


    /**
     * Hides the loading dialog only if it is showing; onStop calls this so the dialog does not
     * stay attached while the activity is not visible.
     */
    fun loaderDismiss() {
        if (prosessDialog != null) {
            if (prosessDialog?.isShowing!!) {
                prosessDialog?.dismiss()
            }
        }
    }

    /**
     * Shows the loading dialog only if it is not already showing, so repeated calls do not stack
     * show requests.
     */
    fun loaderShow() {
        if (prosessDialog != null) {
            if (!prosessDialog?.isShowing!!) {
                prosessDialog?.show()
            }
        }
    }

    /**
     * Dispatches all view clicks registered in setClickListener. Back and home both just finish
     * this activity.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.img_back -> {
                finish()
            }
            R.id.img_home -> {
                finish()
            }
            R.id.img_play -> {
                // Play needs either a checked preset box or a selected list row; with neither,
                // only a prompt is shown.
                if (!findViewById<AppCompatCheckBox>(R.id.checkbox_beginner).isChecked
                    && !findViewById<AppCompatCheckBox>(R.id.checkbox_beginner_two).isChecked
                    && !findViewById<AppCompatCheckBox>(R.id.checkbox_advanced).isChecked
                    && !findViewById<AppCompatCheckBox>(R.id.checkbox_advanced_two).isChecked && app.position_selected_training == -1
                ) {
                    Toast.makeText(
                        this,
                        LabelUtils.getLabel(this, "please_select_session_type"),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                } else if (!Utils.isNetworkAvailable(this)) {
                    Toast.makeText(
                        this,
                        LabelUtils.getLabel(this, "please_check_your_internet_connection"),
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (backgroundMusicList.isEmpty() || backgroundSoundList.isEmpty()) {
                    // Retries the audio sync and asks the user to wait, so a second tap after the
                    // fetch completes can start playback.
                    getBGMusicSound()
                    Toast.makeText(this, LabelUtils.getLabel(this, "please_wait"), Toast.LENGTH_SHORT).show()
                } else {
                    // Marks the first music and sound entries as selected before the lists are
                    // shared through app, so the player starts with the first track of each.
                    backgroundMusicList[0].isSelected = true
                    backgroundSoundList[0].isSelected = true
                    app.backgroundMusicList = backgroundMusicList as ArrayList<BGMusicAudio>
                    app.backgroundSoundList = backgroundSoundList as ArrayList<BGMusicAudio>

                    // A selected saved row wins over the preset boxes. Its SettingsData is used as
                    // is, and its stored voice, music and sound positions go into the intent.
                    if (listData.size > 0 && app.position_selected_training != -1) {
                        app.settingsData = listData[app.position_selected_training]
                        app.settingName = app.settingsData.settingname

                        // Saved rows keep their own volumes; the preset path below sets this to
                        // true instead.
                        app.saveMusicVolumes = false

                        startActivity(
                            Intent(this, PlayPauseActivity::class.java)
                                .putExtra("from", isfrom)
                                .putExtra("VOICEPOSITION", app.settingsData.voicePosition)
                                .putExtra("MUSICPOSITION", app.settingsData.bgMusicposition)
                                .putExtra("SOUNDPOSITION", app.settingsData.bgSoundposition)
                        )

                    } else {
                        // Preset path: a new SettingsData is built with default positions, and the
                        // current app volume levels are copied into it below.
                        app.saveMusicVolumes = true

                        val conf = SettingsData()
                        conf.typePosition = 0
                        conf.voicePosition = 0
                        conf.repeatposition = 0
                        // Tension position is 6 in every case here; only the relax position
                        // differs. For example, advanced with isfrom "2" gives relax 4, beginner
                        // with "2" gives 6, and any other combination keeps 9.
                        if (findViewById<AppCompatCheckBox>(R.id.checkbox_advanced).isChecked || findViewById<AppCompatCheckBox>(R.id.checkbox_advanced_two).isChecked) {

                            conf.tensionposition = 6
                            conf.relaxposition = 9

                            if (isfrom == "1") {
                                conf.tensionposition = 6
                                conf.relaxposition = 9
                            } else if (isfrom == "2") {
                                conf.relaxposition = 4
                            }
                        } else {
                            conf.tensionposition = 6
                            conf.relaxposition = 9
                            if (isfrom == "1") {
                                conf.tensionposition = 6
                                conf.relaxposition = 9
                            } else if (isfrom == "2") {
                                conf.relaxposition = 6
                            }
                        }

                        // Beginning and ending positions start at 0; the advanced branches below
                        // set both to 1.
                        conf.beginingposition = 0
                        conf.endingposition = 0
                        conf.bgMusicposition = 0
                        conf.bgSoundposition = 0
                        // Volumes come from the current app-wide levels, not from any saved
                        // session.
                        conf.musicVolumeposition = app.back_music_vol
                        conf.soundVolumeposition = app.back_sound_vol
                        conf.voiceVolumeposition = app.main_voice_vol
                        // Every preset starts as a five-minute session; muscleData defaults to the
                        // beginner asset text and is replaced below according to the checked box.
                        conf.sessionTime = "05:00"
                        conf.muscleData = defaultSetupBeginner
                        conf.from = isfrom
                        conf.tensionChecked = true
                        conf.relaxChecked = true
                        // Only the first beginner box sets conf.beginner; the other three levels
                        // leave it false and are told apart by their own checkbox checks.
                        conf.beginner = findViewById<AppCompatCheckBox>(R.id.checkbox_beginner).isChecked

                        if (conf.beginner) {
                            // Variant "2" plays from defaultSetupBeginnerPlay
                            // (muscleBeginnerSR.json); others use defaultSetupBeginner. For "1",
                            // that is muscleBeginnerMR.json.
                            if (isfrom == "2") {
                                conf.muscleData = defaultSetupBeginnerPlay
                            } else {
                                conf.muscleData = defaultSetupBeginner
                            }
                            conf.beginingposition = 0
                            conf.endingposition = 0
                            // The session name label depends on the variant; for "4" none of these
                            // keys match, so settingname keeps the value SettingsData starts with.
                            if (isfrom == "1") {
                                conf.settingname = LabelUtils.getLabel(this, "beginner_1")
                            } else if (isfrom == "2") {
                                conf.settingname = LabelUtils.getLabel(this, "beginner")
                            } else if (isfrom == "3") {
                                conf.settingname = LabelUtils.getLabel(this, "beginner")
                            }
                            app.settingName = conf.settingname
                            app.settingsData = conf
                            app.settingName = conf.settingname
                            startActivity(
                                Intent(this, PlayPauseActivity::class.java)
                                    .putExtra("from", isfrom)
                                    .putExtra("VOICEPOSITION", conf.voicePosition)
                                    .putExtra("MUSICPOSITION", conf.bgMusicposition)
                                    .putExtra("SOUNDPOSITION", conf.bgSoundposition)
                            )

                        } else if (findViewById<AppCompatCheckBox>(R.id.checkbox_beginner_two).isChecked) {
                            // The second beginner level uses the second-level play setup for all
                            // variants. For "1", that is muscleBeginner1MR.json; otherwise it is
                            // muscleBeginner1SR.json.
                            conf.muscleData = defaultSetupBeginner1Play
                            conf.beginingposition = 0
                            conf.endingposition = 0
                            conf.settingname = LabelUtils.getLabel(this, "beginner_2")
                            app.settingsData = conf
                            app.settingName = conf.settingname
                            startActivity(
                                Intent(this, PlayPauseActivity::class.java)
                                    .putExtra("from", isfrom)
                                    .putExtra("VOICEPOSITION", conf.voicePosition)
                                    .putExtra("MUSICPOSITION", conf.bgMusicposition)
                                    .putExtra("SOUNDPOSITION", conf.bgSoundposition)
                            )

                        } else if (findViewById<AppCompatCheckBox>(R.id.checkbox_advanced).isChecked) {
                            // The first advanced level uses the same muscle data choice as the
                            // first beginner level; only the beginning and ending positions and
                            // the name differ.
                            if (isfrom == "2") {
                                conf.muscleData = defaultSetupBeginnerPlay
                            } else {
                                conf.muscleData = defaultSetupBeginner
                            }
                            conf.beginingposition = 1
                            conf.endingposition = 1
                            if (isfrom == "1") {
                                conf.settingname = LabelUtils.getLabel(this, "expert_1")
                            } else if (isfrom == "2") {
                                conf.settingname = LabelUtils.getLabel(this, "expert")
                            } else if (isfrom == "3") {
                                conf.settingname = LabelUtils.getLabel(this, "expert")
                            }
                            app.settingName = conf.settingname
                            app.settingsData = conf
                            app.settingName = conf.settingname
                            startActivity(
                                Intent(this, PlayPauseActivity::class.java)
                                    .putExtra("from", isfrom)
                                    .putExtra("VOICEPOSITION", conf.voicePosition)
                                    .putExtra("MUSICPOSITION", conf.bgMusicposition)
                                    .putExtra("SOUNDPOSITION", conf.bgSoundposition)
                            )

                        } else if (findViewById<AppCompatCheckBox>(R.id.checkbox_advanced_two).isChecked) {
                            // The second advanced level shares the second beginner level's muscle
                            // data and differs only in positions 1 and 1 and its name.
                            conf.muscleData = defaultSetupBeginner1Play
                            conf.beginingposition = 1
                            conf.endingposition = 1
                            conf.settingname = LabelUtils.getLabel(this, "expert_2")

                            app.settingsData = conf

                            app.settingName = conf.settingname
                            startActivity(
                                Intent(this, PlayPauseActivity::class.java)
                                    .putExtra("from", isfrom)
                                    .putExtra("VOICEPOSITION", conf.voicePosition)
                                    .putExtra("MUSICPOSITION", conf.bgMusicposition)
                                    .putExtra("SOUNDPOSITION", conf.bgSoundposition)
                            )
                        }
                    }
                }
            }
            R.id.img_setting -> {
                // Settings opens only for a selected list row, passing its name and muscle data.
                // "editOf" is the beginner label if the first beginner box is checked and the
                // advanced label otherwise. Request code 3 has no case in onActivityResult.
                if (listData.size > 0 && app.position_selected_training != -1) {
                    app.settingsData = listData[app.position_selected_training]
                    app.saveMusicVolumes = false
                    startActivityForResult(
                        Intent(this, SettingActivity::class.java)
                            .putExtra("from", isfrom)
                            .putExtra("sessionName", app.settingsData.settingname)
                            .putExtra("isFromAddEdit", true)
                            .putExtra("muscledata", listData[app.position_selected_training].muscleData)
                            .putExtra("editOf", if (findViewById<AppCompatCheckBox>(R.id.checkbox_beginner).isChecked) LabelUtils.getLabel(this, "beginner") else LabelUtils.getLabel(this, "advanced"))
                            .putExtra("object", "1")
                            .putExtra("isAdd", false)
                            .putExtra("isobject", true),
                        3
                    )
                }

            }
            R.id.img_menu -> {
                // Shows the menu as a dialog fragment tagged with this activity's name.
                MenuFragment().show(supportFragmentManager, "TrainingActivity")
            }
            R.id.img_session_lock -> {
                startActivity(Intent(this, GuidelinesActivity::class.java))
            }

            // A null user always gets the premium-only message. Otherwise, free_user == 1 or
            // paiduser == 1 opens the add screen directly. For example, free_user 0, paiduser 0
            // and istrialuser 1 opens it, while istrialuser 0 shows the message.
            R.id.txt_add_user_defined -> {
                if (user != null) {
                    // Free and paid users add directly; otherwise only trial users may add
                    if ((user?.free_user != 1) && (user?.paiduser != 1)) {
                        // Reached only when neither flag is 1. If neither is 0 either, for
                        // instance both are null, nothing happens on tap.
                        if ((user?.free_user == 0) || (user?.paiduser == 0)) {
                            if (user?.istrialuser == 0) {
                                Toast.makeText(this, LabelUtils.getLabel(this, "feature_only_available_for_premium_users"), Toast.LENGTH_SHORT)
                                    .show()
                            } else {
                                // Only istrialuser == 1 opens the screen from here; any other
                                // value besides 0 leaves the tap without effect.
                                if (user?.istrialuser == 1) {
                                    // Opens the add screen with empty JSON and isAdd true. The
                                    // session name is app.settingName and editOf is the last
                                    // preset label checked, which is empty until a box has been
                                    // checked.
                                    startActivityForResult(
                                        Intent(this, AddModifySessionActivity::class.java)
                                            .putExtra("sessionName", app.settingName)
                                            .putExtra("jsondata", "")
                                            .putExtra("editOf", issessionName)
                                            .putExtra("isAdd", true)
                                            .putExtra("shouldstop", false)
                                            .putExtra("from", isfrom),
                                        USER_DEFINED
                                    )
                                    app.saveMusicVolumes = false
                                }
                            }
                        }
                    } else {
                        startActivityForResult(
                            Intent(this, AddModifySessionActivity::class.java)
                                .putExtra("sessionName", app.settingName)
                                .putExtra("jsondata", "")
                                .putExtra("editOf", issessionName)
                                .putExtra("isAdd", true)
                                .putExtra("shouldstop", false)
                                .putExtra("from", isfrom),
                            USER_DEFINED
                        )
                        app.saveMusicVolumes = false
                    }
                } else {
                    Toast.makeText(this, LabelUtils.getLabel(this, "feature_only_available_for_premium_users"), Toast.LENGTH_SHORT).show()
                }
            }
            // The four edit links follow one pattern. For variant "3" they open SettingActivity
            // with request code 2 and empty muscle data; for the others they open
            // AddModifySessionActivity with USER_DEFINED. Each link first requires its own box to
            // be checked, otherwise it only shows the select prompt.
            R.id.txt_edit_beginner -> {
                if (isfrom == "3") {
                    if (findViewById<AppCompatCheckBox>(R.id.checkbox_beginner).isChecked) {
                        // Instant relaxation keeps tir_file_type in step with the level being
                        // edited, 0 for beginner and 1 for advanced.
                        app.tir_file_type = 0
                        startActivityForResult(
                            Intent(this, SettingActivity::class.java)
                                .putExtra("sessionName", LabelUtils.getLabel(this, "beginner"))
                                .putExtra("muscledata", "")
                                .putExtra("from", isfrom)
                                .putExtra("editOf", LabelUtils.getLabel(this, "beginner"))
                                .putExtra("isobject", false)
                                .putExtra("isFromAddEdit", true),
                            2
                        )
                    } else {
                        Toast.makeText(this, LabelUtils.getLabel(this, "please_select_session_type"), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    if (findViewById<AppCompatCheckBox>(R.id.checkbox_beginner).isChecked) {
                        // The other variants set tir_file_type to -1 before editing. The session
                        // name depends on the variant: "beginner" for "2" and "beginner1"
                        // otherwise.
                        app.tir_file_type = -1
                        if (isfrom == "2") {
                            app.settingName = LabelUtils.getLabel(this, "beginner")
                        } else {
                            app.settingName = LabelUtils.getLabel(this, "beginner1")
                        }
                        // Editing a preset uses app-wide volumes, unlike editing a saved row
                        // through settings.
                        app.saveMusicVolumes = true
                        startActivityForResult(
                            Intent(this, AddModifySessionActivity::class.java)
                                .putExtra("sessionName", app.settingName)
                                .putExtra("editOf", LabelUtils.getLabel(this, "beginner1"))
                                .putExtra("shouldstop", false).putExtra("from", isfrom),
                            USER_DEFINED
                        )
                    } else {
                        Toast.makeText(this, LabelUtils.getLabel(this, "please_select_session_type"), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            R.id.txt_edit_beginner_two -> {
                if (isfrom == "3") {
                    if (findViewById<AppCompatCheckBox>(R.id.checkbox_beginner_two).isChecked) {
                        app.tir_file_type = 0
                        startActivityForResult(
                            Intent(this, SettingActivity::class.java)
                                .putExtra("sessionName", LabelUtils.getLabel(this, "beginner"))
                                .putExtra("muscledata", "")
                                .putExtra("from", isfrom)
                                .putExtra("editOf", LabelUtils.getLabel(this, "beginner"))
                                .putExtra("isobject", false)
                                .putExtra("isAdd", false)
                                .putExtra("isFromAddEdit", true),
                            2
                        )
                    } else {
                        Toast.makeText(this, LabelUtils.getLabel(this, "please_select_session_type"), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    if (findViewById<AppCompatCheckBox>(R.id.checkbox_beginner_two).isChecked) {
                        app.tir_file_type = -1

                        // The second beginner level has the same name in every variant, since the
                        // variants that hide this box never reach this branch through a visible
                        // link.
                        app.settingName = LabelUtils.getLabel(this, "beginner2")
                        app.saveMusicVolumes = true
                        startActivityForResult(
                            Intent(this, AddModifySessionActivity::class.java)
                                .putExtra("sessionName", app.settingName)
                                .putExtra("editOf", LabelUtils.getLabel(this, "beginner2"))
                                .putExtra("shouldstop", false).putExtra("from", isfrom),
                            USER_DEFINED
                        )
                    } else {
                        Toast.makeText(this, LabelUtils.getLabel(this, "please_select_session_type"), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            R.id.txt_edit_advanced -> {
                if (isfrom == "3") {
                    if (findViewById<AppCompatCheckBox>(R.id.checkbox_advanced).isChecked) {
                        // Advanced editing in instant relaxation passes "expert" as the session
                        // name but "advanced" as editOf.
                        app.tir_file_type = 1
                        startActivityForResult(
                            Intent(this, SettingActivity::class.java)
                                .putExtra("sessionName", LabelUtils.getLabel(this, "expert"))
                                .putExtra("muscledata", "")
                                .putExtra("from", isfrom)
                                .putExtra("editOf", LabelUtils.getLabel(this, "advanced"))
                                .putExtra("isobject", false)
                                .putExtra("isAdd", false)
                                .putExtra("isFromAddEdit", true),
                            2
                        )
                    } else {
                        Toast.makeText(this, LabelUtils.getLabel(this, "please_select_session_type"), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    if (findViewById<AppCompatCheckBox>(R.id.checkbox_advanced).isChecked) {
                        app.tir_file_type = -1
                        // Variant "2" names the session "expert" and the others "expert_1", while
                        // editOf is always "advanced1" here.
                        if (isfrom == "2") {
                            app.settingName = LabelUtils.getLabel(this, "expert")
                        } else {
                            app.settingName = LabelUtils.getLabel(this, "expert_1")
                        }
                        app.saveMusicVolumes = true
                        startActivityForResult(
                            Intent(this, AddModifySessionActivity::class.java)
                                .putExtra("sessionName", app.settingName)
                                .putExtra("editOf", LabelUtils.getLabel(this, "advanced1"))
                                .putExtra("shouldstop", false)
                                .putExtra("from", isfrom),
                            USER_DEFINED
                        )
                    } else {
                        Toast.makeText(this, LabelUtils.getLabel(this, "please_select_session_type"), Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            }
            R.id.txt_edit_advanced_two -> {
                if (isfrom == "3") {
                    if (findViewById<AppCompatCheckBox>(R.id.checkbox_advanced_two).isChecked) {
                        // Same flow as the first advanced link; txt_edit_advanced_two is hidden
                        // for "3" by changeViews.
                        app.tir_file_type = 1
                        startActivityForResult(
                            Intent(this, SettingActivity::class.java)
                                .putExtra("sessionName", LabelUtils.getLabel(this, "expert"))
                                .putExtra("muscledata", "")
                                .putExtra("from", isfrom)
                                .putExtra("editOf", LabelUtils.getLabel(this, "advanced"))
                                .putExtra("isobject", false)
                                .putExtra("isAdd", false)
                                .putExtra("isFromAddEdit", true),
                            2
                        )
                    } else {
                        Toast.makeText(this, LabelUtils.getLabel(this, "please_select_session_type"), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    if (findViewById<AppCompatCheckBox>(R.id.checkbox_advanced_two).isChecked) {
                        app.tir_file_type = -1
                        // The second advanced level always uses "expert_2" as its name and
                        // "advanced2" as editOf.
                        app.settingName = LabelUtils.getLabel(this, "expert_2")
                        app.saveMusicVolumes = true
                        startActivityForResult(
                            Intent(this, AddModifySessionActivity::class.java)
                                .putExtra("sessionName", app.settingName)
                                .putExtra("editOf", LabelUtils.getLabel(this, "advanced2"))
                                .putExtra("shouldstop", false)
                                .putExtra("from", isfrom),
                            USER_DEFINED
                        )
                    } else {
                        Toast.makeText(
                            this,
                            LabelUtils.getLabel(this, "please_select_session_type"),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }

        }
    }

    /**
     * Sets the title per variant. "2" hides the second-level boxes and their edit links and
     * renames the first-level boxes. "3" also hides the session list, the user-defined header, the
     * add link and the settings icon. Any other value, including null, leaves the layout as
     * inflated.
     */
    private fun changeViews(from: String?) {
        when (from) {
            "1" -> {
                findViewById<AppCompatTextView>(R.id.txt_title).text = LabelUtils.getLabel(this, "muscle_relaxation_training")

            }
            "4" -> {
                findViewById<AppCompatTextView>(R.id.txt_title).text = LabelUtils.getLabel(this, "velderen_muscle_relaxation")

            }
            "2" -> {
                findViewById<AppCompatTextView>(R.id.txt_title).text = LabelUtils.getLabel(this, "sequential_relaxation")
                findViewById<AppCompatCheckBox>(R.id.checkbox_beginner_two).visibility = View.GONE
                findViewById<AppCompatCheckBox>(R.id.checkbox_advanced_two).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.txt_edit_beginner_two).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.txt_edit_advanced_two).visibility = View.GONE
                // These texts replace the ones setLabel wrote, so this must run after setLabel.
                findViewById<AppCompatCheckBox>(R.id.checkbox_beginner).text = LabelUtils.getLabel(this, "beginner")
                findViewById<AppCompatCheckBox>(R.id.checkbox_advanced).text = LabelUtils.getLabel(this, "expert")
            }
            "3" -> {
                findViewById<AppCompatTextView>(R.id.txt_title).text = LabelUtils.getLabel(this, "total_instant_relaxation")
                // With the list hidden, no row can be selected in variant "3", so play there
                // always builds a preset session.
                findViewById<RecyclerView>(R.id.recycler_view_sessions).visibility = View.GONE
                findViewById<AppCompatCheckBox>(R.id.checkbox_beginner_two).visibility = View.GONE
                findViewById<AppCompatCheckBox>(R.id.checkbox_advanced_two).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.txt_user_defined).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.txt_edit_beginner_two).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.txt_edit_advanced_two).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.img_setting).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.txt_add_user_defined).visibility = View.GONE
                findViewById<AppCompatCheckBox>(R.id.checkbox_beginner).text = LabelUtils.getLabel(this, "beginner")
                findViewById<AppCompatCheckBox>(R.id.checkbox_advanced).text = LabelUtils.getLabel(this, "expert")
            }
        }
    }

    /**
     * finish() after super.onBackPressed() keeps the activity closing even if the default back
     * handling has not finished it.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }


    /**
     * Dismisses the loading dialog when the activity leaves the screen; the Log call writes an
     * error-level entry on every stop.
     */
    override fun onStop() {
        super.onStop()
        loaderDismiss()
        Log.e("isStop", "onStop")
    }

    /**
     * Closes the Realm opened in onCreate; the RealmResults read in onResume are not used after
     * this.
     */
    override fun onDestroy() {
        super.onDestroy()
        realm.close()
    }


    /**
     * Branches on the result code, not the request code, so any launched screen returning 1 or 2
     * takes the same path.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A saved session is added to the list; result code 4 closes this screen
        when (resultCode) {
            USER_DEFINED, 2 -> {
                // The returned intent must carry extras with "sessionName"; data?.extras!! throws
                // when it is absent. The name is wrapped as a non-title UserSession.
                val session = UserSession(isTitle = false, title = data?.extras!!["sessionName"].toString())
                app.sessionList.add(session)
                // Refreshes the session list after the shared app.sessionList grows; in variant
                // "3" this list is hidden.
                findViewById<RecyclerView>(R.id.recycler_view_sessions).adapter!!.notifyDataSetChanged()
            }
            // Result code 4 from a child screen closes this one too.
            4 -> {
                finish()
            }
        }
    }
}
