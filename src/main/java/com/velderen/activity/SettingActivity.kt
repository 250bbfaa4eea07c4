/*
 * sets up and drives the settings screen for a relaxation training session: it reads the launch
 * extras and the stored user, fills the spinners, seek bars and background music and sound
 * pickers, then either starts playback or persists the chosen settings. onCreate runs a fixed
 * chain (labels, Realm, extras, visibility, title, adapters, listeners, enable state) and, when an
 * existing settings object is being edited, restores the widgets from app.settingsData. Choices
 * leave the screen as a new SettingsData built from spinner positions, the musicPosition and
 * soundPosition fields (updated through the SoundItemPosition callbacks) and the volume values
 * held on app. That object is either handed to PlayPauseActivity through app.settingsData or
 * written to Realm. Background tracks come from FileUtils when a network is available and are
 * cached as JSON in default shared preferences so the offline path can rebuild the lists.
 */
package com.velderen.activity

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.velderen.R
import com.velderen.adapters.BGMusicSoundAdapter
import com.velderen.adapters.VoiceSelectionAdapter
import com.velderen.app
import com.velderen.fragments.MenuFragment
import com.velderen.model.BGMusicAudio
import com.velderen.model.SettingsData
import com.velderen.model.User
import com.velderen.utils.FileUtils
import com.velderen.utils.LabelUtils
import com.velderen.utils.PrefUtils
import com.velderen.utils.Utils
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_setting.*
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

class SettingActivity : AppCompatActivity(), View.OnClickListener, SoundItemPosition {
    /**
     * index into the background music list; seeded in onCreate, changed by musicItemPosition, and
     * used by bindList to index both the local and app lists, so it must stay below the list size.
     */
    var musicPosition: Int = 0
    /**
     * index into the background sound list, kept the same way as musicPosition through
     * soundItemPosition and bindList.
     */
    var soundPosition: Int = 0
    /**
     * opened in onCreate and closed in onDestroy; every save path writes through it inside
     * executeTransaction.
     */
    lateinit var realm: Realm
    /**
     * updated by the voice spinner listener and by the bottom sheet's select button; save and
     * start paths read the spinner position directly instead.
     */
    private var voicePosition: Int = 0
    /**
     * training type code from the "from" extra; "1" to "4" choose the title in changeViews, "2"
     * and "3" hide rows in visibility, and the value is forwarded to PlayPauseActivity and stored
     * in SettingsData.from. It may be null.
     */
    var isfrom: String? = null
    private var backgroundMusicList: MutableList<BGMusicAudio> = mutableListOf()
    private var backgroundSoundList: MutableList<BGMusicAudio> = mutableListOf()
    /**
     * JSON of the selected muscles taken from the "muscledata" extra and replaced by the
     * "jsondata" result of ModifySessionActivity; a blank value blocks start (unless isfrom is
     * "3") and every save path.
     */
    var muscledata: String = ""
    /**
     * label of the preset being edited; compared against localized labels, so it only matches when
     * the caller passed text from the same LabelUtils keys.
     */
    private var editOf: String = ""
    /**
     * together with isobject, marks that an existing settings record is being edited; both must be
     * true to restore widgets and to overwrite instead of asking for a new name.
     */
    private var isFromAddEdit: Boolean = false
    private var isobject: Boolean = false
    private var isAdd: Boolean = false
    /**
     * read from the PREF_BASIC preference; picks the initial beginner or expert checkbox and the
     * branch taken by the save button.
     */
    private var isBasicVersion: Boolean = false
    /**
     * loaded from PrefUtils in onCreate; a null value leaves every session control disabled and
     * gives the voice sheet a placeholder User.
     */
    private var user: User? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        // preferences must be initialised before getUserInfo here and before intentData reads
        // PREF_BASIC.
        PrefUtils.initPreference(this)
        user = PrefUtils.getUserInfo()
        setLabel()
        realm = Realm.getDefaultInstance()
        // must run before visibility and changeViews, which read isfrom, editOf, isAdd and
        // isBasicVersion set here.
        intentData()
        visibility()
        // restore track positions only when an existing object is edited; they must be set before
        // bindList runs, because bindList indexes both lists with them.
        musicPosition = if (isobject) app.settingsData.bgMusicposition else 0
        soundPosition = if (isobject) app.settingsData.bgSoundposition else 0
        changeViews(isfrom)
        // adapters are attached before the setSelection calls below, since a selection needs an
        // adapter holding enough items.
        setAdapters()
        setVolume()
        setClickListener()
        setEnable()

        // both voice lists start with the same first label, so index 0 is valid for either list.
        txt_voice.text = voicesList()[0]
        txt_select_voice_selected.text = voicesList(1)[0]

        // the beginner presets fix the mode: both checkboxes are hidden and index 0 of the
        // beginning and ending lists (the "beginner" label) is chosen.
        if (editOf == LabelUtils.getLabel(this, "beginner1") || editOf == LabelUtils.getLabel(
                this,
                "beginner2"
            )
        ) {
            checkbox_beginner.isChecked = true
            checkbox_advanced.isChecked = false
            checkbox_advanced.visibility = View.GONE
            checkbox_beginner.visibility = View.GONE
            spinner_beginner.setSelection(0)
            spinner_ending.setSelection(0)
        } else if (editOf == LabelUtils.getLabel(this, "advanced1") || editOf == LabelUtils.getLabel(
                this,
                "advanced2"
            )
        ) {
            // the advanced presets do the same with index 1, the "expert" label, and also remove
            // view2.
            checkbox_beginner.isChecked = false
            checkbox_advanced.isChecked = true
            checkbox_advanced.visibility = View.GONE
            checkbox_beginner.visibility = View.GONE
            view2.visibility = View.GONE
            spinner_beginner.setSelection(1)
            spinner_ending.setSelection(1)
        }
        // the muscle editor link only gets a click listener for users with free_user or paiduser
        // equal to 1, or, failing that, for trial users when either flag is 0; a null user or any
        // other user gets no listener and taps do nothing.
        if (user != null) {
            if (user!!.free_user == 1 || user!!.paiduser == 1) {
                txt_repeat_session.setOnClickListener {
                    // hands the current muscle JSON to ModifySessionActivity; the request code
                    // 1200 must match the check in onActivityResult, which replaces muscledata
                    // with the returned "jsondata".
                    val i = Intent(this, ModifySessionActivity::class.java)
                        .putExtra("sessionName", intent.getStringExtra("sessionName"))
                        .putExtra("from", isfrom)
                        .putExtra("jsondata", muscledata)
                        .putExtra("editOf", editOf)
                    startActivityForResult(i, 1200)
                }
            } else if (user!!.free_user == 0 || user!!.paiduser == 0) {
                if (user!!.istrialuser == 1) {
                    txt_repeat_session.setOnClickListener {
                        val i = Intent(this, ModifySessionActivity::class.java)
                            .putExtra("sessionName", intent.getStringExtra("sessionName"))
                            .putExtra("from", isfrom)
                            .putExtra("jsondata", muscledata)
                            .putExtra("editOf", editOf)
                        startActivityForResult(i, 1200)
                    }
                }
            }
        }

        // edit mode: shows both save buttons and copies every stored position and flag from
        // app.settingsData back onto the widgets.
        if (isFromAddEdit && isobject) {
            btn_save.visibility = View.VISIBLE
            btn_save.text = LabelUtils.getLabel(this, "save")
            btn_save_as.visibility = View.VISIBLE
            val settingsData = app.settingsData
            spinner_voice.setSelection(settingsData.getVoicePosition())
            // the spinner selection is set first so getSelectedItemPosition returns the restored
            // voice index used for both texts.
            txt_select_voice_selected.text =
                voicesList(1)[spinner_voice.getSelectedItemPosition()]
            txt_voice.text = voicesList(1)[spinner_voice.getSelectedItemPosition()]
            // repeat count always goes back to index 0, which is "4" in spinnerItem.
            spinner_repeat_count.setSelection(0)

            spinner_tension_time.setSelection(settingsData.getTensionposition())
            spinner_relaxation_time.setSelection(settingsData.getRelaxposition())
            spinner_bg_music_session.setSelection(settingsData.getBgmusicsession())
            spinner_bg_sound_session.setSelection(settingsData.getBgsoundsession())

            spinner_beginner.setSelection(settingsData.getBeginingposition())
            spinner_ending.setSelection(settingsData.getEndingposition())
            seekbar_voice.progress = settingsData.getVoiceVolumeposition()
            seekbar_music1.progress = settingsData.getMusicVolumeposition()
            seekbar_music2.progress = settingsData.getSoundVolumeposition()

            switchtoggletension.isChecked = settingsData.isTensionChecked()
            switchtogglerelaxation.isChecked = settingsData.isRelaxChecked()
            if (settingsData.isBeginner()) {
                checkbox_beginner.isChecked = true
                checkbox_advanced.isChecked = false
            } else {
                checkbox_beginner.isChecked = false
                checkbox_advanced.isChecked = true
            }
            // re-selects the stored track by clicking the row at that child index; getChildAt only
            // reaches rows currently attached, and the null checks skip the click when no row sits
            // at that index.
            val mLayoutManager = (recycler_view_music.layoutManager)
            var mChildView = mLayoutManager?.getChildAt(settingsData.getBgMusicposition())
            if (mChildView != null) {
                mChildView.findViewById<ConstraintLayout>(R.id.imgMainLayout)?.performClick()
            }
            val mLayoutManager2 = recycler_view_sound.layoutManager
            mChildView = mLayoutManager2?.getChildAt(settingsData.getBgSoundposition())
            mChildView?.findViewById<ConstraintLayout>(R.id.imgMainLayout)?.performClick()
            // the stored session time text is shown as is; every save path writes "05:00" here.
            txt_session_duration.text = settingsData.getSessionTime()
        } else {
            // defaults when not restoring: index 6 of the tension list (1..15) is "7" and index 9
            // of the relaxation list (1..25) is "10". For isfrom "2" relaxation becomes index 6
            // ("7") in beginner mode and index 4 ("5") otherwise.
            if (checkbox_beginner.isChecked) {
                spinner_tension_time.setSelection(6)
                spinner_relaxation_time.setSelection(9)
                if (isfrom == "1") {
                    spinner_tension_time.setSelection(6)
                    spinner_relaxation_time.setSelection(9)
                } else if (isfrom == "2") {
                    spinner_relaxation_time.setSelection(6)
                }
            } else {
                spinner_tension_time.setSelection(6)
                spinner_relaxation_time.setSelection(9)
                if (isfrom == "1") {
                    spinner_tension_time.setSelection(6)
                    spinner_relaxation_time.setSelection(9)
                } else if (isfrom == "2") {
                    spinner_relaxation_time.setSelection(4)
                }
            }
        }
        // online, tracks are fetched and cached asynchronously; offline, the cached JSON is read
        // back and bound only when both lists are non-empty, because bindList indexes both.
        if (Utils.isNetworkAvailable(this@SettingActivity)) {
            this.getBGMusicSound()
        } else {
            backgroundMusicList = getArrayMusicList("BGMUSIC")
            backgroundSoundList = getArraySoundList("BGSOUND")
            if (backgroundMusicList.isNotEmpty() && backgroundSoundList.isNotEmpty()) bindList()
        }
    }

    //enables or disables the session controls according to the user type
    private fun setEnable() {
        // the repeat count spinner is disabled in every branch; the other controls are enabled
        // only for free or paid users and, among the rest, trial users.
        if (user != null) {
            if (user!!.free_user == 1 || user!!.paiduser == 1) {
                spinner_repeat_count.isEnabled = false
                spinner_tension_time.isEnabled = true
                spinner_relaxation_time.isEnabled = true
                spinner_bg_music_session.isEnabled = true
                spinner_bg_sound_session.isEnabled = true
                spinner_beginner.isEnabled = true
                spinner_ending.isEnabled = true
                switchtoggletension.isEnabled = true
                switchtogglerelaxation.isEnabled = true
            } else if (user!!.free_user == 0 || user!!.paiduser == 0) {
                if (user!!.istrialuser == 0) {
                    spinner_repeat_count.isEnabled = false
                    spinner_tension_time.isEnabled = false
                    spinner_relaxation_time.isEnabled = false
                    spinner_bg_music_session.isEnabled = false
                    spinner_bg_sound_session.isEnabled = false
                    spinner_beginner.isEnabled = false
                    spinner_ending.isEnabled = false
                    switchtoggletension.isEnabled = false
                    switchtogglerelaxation.isEnabled = false
                } else {
                    spinner_repeat_count.isEnabled = false
                    spinner_tension_time.isEnabled = true
                    spinner_relaxation_time.isEnabled = true
                    spinner_bg_music_session.isEnabled = true
                    spinner_bg_sound_session.isEnabled = true
                    spinner_beginner.isEnabled = true
                    spinner_ending.isEnabled = true
                    switchtoggletension.isEnabled = true
                    switchtogglerelaxation.isEnabled = true
                }
            }
        } else {
            spinner_repeat_count.isEnabled = false
            spinner_tension_time.isEnabled = false
            spinner_relaxation_time.isEnabled = false
            spinner_bg_music_session.isEnabled = false
            spinner_bg_sound_session.isEnabled = false
            spinner_beginner.isEnabled = false
            spinner_ending.isEnabled = false
            switchtoggletension.isEnabled = false
            switchtogglerelaxation.isEnabled = false
        }
    }

    /**
     * each seek bar gets its own listener; the save and start paths take volumes from
     * app.main_voice_vol, app.back_music_vol and app.back_sound_vol rather than from the seek
     * bars.
     */
    private fun setVolume() {
        seekbar_voice.setOnSeekBarChangeListener(VoiceVolumeSeekBarListener())
        seekbar_music1.setOnSeekBarChangeListener(MusicVolumeSeekBarListener())
        seekbar_music2.setOnSeekBarChangeListener(SoundVolumeSeekBarListener())
    }

    /**
     * stored SettingsData positions index these lists: repeat 4..13, tension 1..15, relaxation
     * 1..25, music and sound session 0..30, beginning with three entries and ending with five;
     * changing a list's contents changes what saved positions mean.
     */
    private fun setAdapters() {
        spinner_voice.adapter = listAdapter(this, R.layout.item_spinner, voicesList())
        spinner_beginner.adapter = listAdapter(this, R.layout.item_spinner, beginningList)
        spinner_ending.adapter = listAdapter(this, R.layout.item_spinner, endingList)
        spinner_repeat_count.adapter = listAdapter(this, R.layout.item_spinner, spinnerItem())
        spinner_tension_time.adapter =
            listAdapter(this, R.layout.item_spinner, tensionSpinnerItem())
        spinner_relaxation_time.adapter =
            listAdapter(this, R.layout.item_spinner, durationList())
        spinner_bg_music_session.adapter = listAdapter(this, R.layout.item_spinner, bgMusicList())
        spinner_bg_sound_session.adapter = listAdapter(this, R.layout.item_spinner, bgSoundList())
    }

    /**
     * isfrom "1" hides the tension and relaxation labels while keeping their space, "2" also
     * removes the focus prompt switches and, further down, the tension row, and "3" removes nearly
     * every session control.
     */
    private fun visibility() {
        // equals on a nullable String returns false for a null isfrom, so a missing extra leaves
        // every row visible.
        if (isfrom.equals("1", ignoreCase = false)) {
            txt_tension.visibility = View.INVISIBLE
            txt_relaxation.visibility = View.INVISIBLE
        } else if (isfrom.equals("2", ignoreCase = false)) {
            txt_tension.visibility = View.INVISIBLE
            txt_relaxation.visibility = View.INVISIBLE
            textView16.visibility = View.GONE
            switchtoggletension.visibility = View.GONE
            textView16wew.visibility = View.GONE
            switchtogglerelaxation.visibility = View.GONE
        }
        // the session name row appears only when an existing user-defined session is opened, never
        // while adding.
        if (!isAdd) {
            if (editOf == LabelUtils.getLabel(this, "user_defined")) {
                txt_session_name.text = LabelUtils.getLabel(this, "session_name")
                txt_session_name_value.text = intent.getStringExtra("sessionName")
            } else {
                txt_session_name.visibility = View.GONE
                txt_session_name_value.visibility = View.GONE
            }
        } else {
            txt_session_name.visibility = View.GONE
            txt_session_name_value.visibility = View.GONE
        }
        if (isfrom == "3") {
            checkbox_user_defined.visibility = View.INVISIBLE
            btn_save.visibility = View.GONE
            view3.visibility = View.GONE
            txt_repeat_session.visibility = View.GONE
            imageView2111.visibility = View.GONE

            txt_repeat.visibility = View.GONE
            spinner_repeat_count.visibility = View.GONE
            view4.visibility = View.GONE
            txt_select_session_time.visibility = View.GONE
            txt_session_time.visibility = View.GONE

            txt_session_duration.visibility = View.GONE
            view5.visibility = View.GONE
            txt_tension_duration.visibility = View.GONE
            txt_tension.visibility = View.GONE
            spinner_tension_time.visibility = View.GONE
            view6.visibility = View.GONE
            txt_duration_relaxation.visibility = View.GONE
            txt_relaxation.visibility = View.GONE
            spinner_relaxation_time.visibility = View.GONE
            view7.visibility = View.GONE

            textView3.visibility = View.GONE
            img_info_beg.visibility = View.GONE
            img_info_end.visibility = View.GONE
            spinner_beginner.visibility = View.GONE
            textView4.visibility = View.GONE
            spinner_ending.visibility = View.GONE
            img_setting.visibility = View.GONE
            textView16.visibility = View.GONE
            switchtoggletension.visibility = View.GONE
            textView16wew.visibility = View.GONE
            switchtogglerelaxation.visibility = View.GONE
        }
        if (isfrom == "2") {
            txt_tension_duration.visibility = View.GONE
            txt_tension.visibility = View.GONE
            spinner_tension_time.visibility = View.GONE
            view6.visibility = View.GONE
        }
        // sets the initial mode from PREF_BASIC; onCreate may override it afterwards for beginner
        // or advanced presets or when restoring edited settings. The user-defined checkbox is
        // hidden in both cases.
        if (isBasicVersion) {
            checkbox_beginner.isChecked = true
            checkbox_advanced.isChecked = false
            checkbox_advanced.isEnabled = true
            checkbox_user_defined.visibility = View.INVISIBLE
        } else {
            checkbox_advanced.isChecked = true
            checkbox_beginner.isChecked = false
            checkbox_beginner.isEnabled = true
            checkbox_user_defined.visibility = View.INVISIBLE
        }
    }

    private fun intentData() {
        // "from" may be absent and stays null; the two !! reads below throw a NullPointerException
        // if the caller omits "muscledata" or "editOf".
        isfrom = intent.getStringExtra("from")
        muscledata = intent.getStringExtra("muscledata")!!
        editOf = intent.getStringExtra("editOf")!!
        isFromAddEdit = intent.getBooleanExtra("isFromAddEdit", false)
        isobject = intent.getBooleanExtra("isobject", false)
        isAdd = intent.getBooleanExtra("isAdd", false)
        // PREF_BASIC is read through PrefUtils, which onCreate initialises before this call.
        isBasicVersion = PrefUtils.getBoolean(
            "PREF_BASIC"
        )
    }

    private fun setClickListener() {
        // keeps txt_voice in step with the spinner; voicesList() is also the spinner's adapter
        // list, so position indexes the same entries.
        spinner_voice.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                txt_voice.text = voicesList()[position]
                voicePosition = position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // all these views route to onClick, which dispatches on the view id.
        img_menu.setOnClickListener(this)
        img_back.setOnClickListener(this)
        btn_start.setOnClickListener(this)
        btn_save.setOnClickListener(this)
        btn_save_as.setOnClickListener(this)
        img_home.setOnClickListener(this)
        img_play.setOnClickListener(this)
        img_setting.setOnClickListener(this)
        img_info_beg.setOnClickListener(this)
        img_info_end.setOnClickListener(this)
        // both branches make the tension row visible, so toggling only ensures the row is shown;
        // the switch state itself is stored through setTensionChecked on save or start.
        switchtoggletension.setOnCheckedChangeListener { buttonView, isChecked ->

            when (isChecked) {
                true -> {
                    txt_tension.visibility = View.VISIBLE
                    spinner_tension_time.visibility = View.VISIBLE
                }
                false -> {
                    txt_tension.visibility = View.VISIBLE
                    spinner_tension_time.visibility = View.VISIBLE
                }
            }
        }

        // same handling for the relaxation row; its state is stored through setRelaxChecked.
        switchtogglerelaxation.setOnCheckedChangeListener { buttonView, isChecked ->

            when (isChecked) {
                true -> {
                    txt_relaxation.visibility = View.VISIBLE
                    spinner_relaxation_time.visibility = View.VISIBLE
                }
                false -> {
                    txt_relaxation.visibility = View.VISIBLE
                    spinner_relaxation_time.visibility = View.VISIBLE
                }
            }
        }

        txt_select_voice_selected.setOnClickListener {
            //show bottom sheet here

            setVoiceSelectDialog()
        }
    }

    /**
     * builds the voice bottom sheet; app.selectedVoiceInSheet is seeded with the spinner position,
     * and the select button copies whatever value it holds back into the spinner, both texts and
     * voicePosition, while cancel leaves them unchanged.
     */
    private fun setVoiceSelectDialog() {
        var dialog = BottomSheetDialog(this)
        val bottomsheetView = layoutInflater.inflate(R.layout.dialog_voices_selection, null)
        app.selectedVoiceInSheet = this.spinner_voice.selectedItemPosition
        bottomsheetView.findViewById<MaterialButton>(R.id.btn_cancel_dialog).setOnClickListener {
            dialog.dismiss()
        }

        bottomsheetView.findViewById<MaterialButton>(R.id.btn_select_dialog).text =
            LabelUtils.getLabel(this, "okay")
        bottomsheetView.findViewById<MaterialButton>(R.id.btn_cancel_dialog).text =
            LabelUtils.getLabel(this, "cancel")

        bottomsheetView.findViewById<MaterialButton>(R.id.btn_select_dialog)
            .setOnClickListener {
            // voicesList() and voicesList(1) hold ten labels each, so one index serves the
            // spinner, txt_voice and the selector text.
            spinner_voice.setSelection(app.selectedVoiceInSheet)
            txt_voice.text = voicesList()[app.selectedVoiceInSheet]
            txt_select_voice_selected.text = voicesList(1)[app.selectedVoiceInSheet]
            voicePosition = app.selectedVoiceInSheet
            dialog.dismiss()
        }

        val recycler =
            bottomsheetView.findViewById<RecyclerView>(R.id.recycler_voices_selection)
        val mLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recycler.layoutManager = mLayoutManager

        // without a stored user the adapter gets a new placeholder User and true; otherwise the
        // stored user and false.
        if (user == null) {
            recycler.adapter = VoiceSelectionAdapter(
                this,
                voicesList(1),
                User(),
                true
            )
        } else {
            recycler.adapter =
                VoiceSelectionAdapter(this, voicesList(1), user!!, false)
        }

        // the button lambdas capture the dialog variable itself, so after this reassignment their
        // dismiss calls reach the dialog that is actually shown.
        dialog = BottomSheetDialog(this)

        dialog.setContentView(bottomsheetView)

        dialog.show()
    }

    private fun setLabel() {
        // every text comes from a LabelUtils key; the selector text is overwritten with a voice
        // name in onCreate right after this runs.
        txt_title.setText(LabelUtils.getLabel(this, "settings"))
        checkbox_beginner.setText(LabelUtils.getLabel(this, "beginner"))
        checkbox_advanced.setText(LabelUtils.getLabel(this, "expert"))
        checkbox_user_defined.setText(LabelUtils.getLabel(this, "user_defined"))
        txt_select_voice.setText(LabelUtils.getLabel(this, "select_voice"))
        txt_select_voice_selected.setText(LabelUtils.getLabel(this, "select_voice"))
        txt_repeat_session.setText(LabelUtils.getLabel(this, "select_muscles"))
        txt_repeat.setText(LabelUtils.getLabel(this, "repeat"))
        txt_select_session_time.setText(LabelUtils.getLabel(this, "session_time"))
        txt_session_time.setText(LabelUtils.getLabel(this, "total_session_time"))
        txt_tension_duration.setText(LabelUtils.getLabel(this, "duration_of_tension"))
        txt_tension.setText(LabelUtils.getLabel(this, "tension"))
        txt_duration_relaxation.setText(LabelUtils.getLabel(this, "duration_of_relaxation"))
        txt_relaxation.setText(LabelUtils.getLabel(this, "relaxation"))
        txt_select_music.setText(LabelUtils.getLabel(this, "select_background_music"))
        txt_bg_music.setText(
            LabelUtils.getLabel(
                this,
                "background_music_after_session_minutes"
            )
        )
        txt_bg.setText(LabelUtils.getLabel(this, "play_background_music"))
        txt_bg_sound_.setText(
            LabelUtils.getLabel(
                this,
                "background_sound_after_session_minutes"
            )
        )
        txt_bg_sound.setText(LabelUtils.getLabel(this, "play_background_sound"))
        lbl1.setText(LabelUtils.getLabel(this, "tap_and_hold_to_play_the_sample"))
        txt_select_sound.setText(LabelUtils.getLabel(this, "select_background_sound"))
        lbl2.setText(LabelUtils.getLabel(this, "tap_and_hold_to_play_the_sample"))
        textView3.setText(LabelUtils.getLabel(this, "select_beginning"))
        textView4.setText(LabelUtils.getLabel(this, "select_ending"))
        textView16.setText(LabelUtils.getLabel(this, "play_tension_focus_prompts"))
        textView16wew.setText(LabelUtils.getLabel(this, "play_relaxation_focus_prompts"))
        btn_start.setText(LabelUtils.getLabel(this, "start"))
        btn_save.setText(LabelUtils.getLabel(this, "save"))
        btn_save_as.setText(LabelUtils.getLabel(this, "save_as"))
    }

    override fun onClick(view: View?) {
        // the !! throws if a null view is passed; only the views registered in setClickListener
        // send clicks here.
        when (view!!.id) {
            // both info icons show a titled message with a single close button through
            // showInfoDialog.
            R.id.img_info_beg -> {
                val message =
                    LabelUtils.getLabel(this, "beginner_desc_1")
                val title =
                    LabelUtils.getLabel(this, "beginning")
                showInfoDialog(title, message)
            }
            R.id.img_info_end -> {
                val message =
                    LabelUtils.getLabel(this, "beginner_desc_2")
                val title =
                    LabelUtils.getLabel(this, "ending")
                showInfoDialog(title, message)
            }
            R.id.img_menu -> {
                val menuFragment = MenuFragment()
                // the menu opens as a dialog fragment in a new transaction tagged
                // "SettingsActivity".
                menuFragment.show(supportFragmentManager.beginTransaction(), "SettingsActivity")
            }
            R.id.img_home -> {
                // result code 2 lets the calling screen tell a home tap apart from a plain back.
                setResult(2)
                finish()
            }
            R.id.img_back -> {
                // a fragment on the back stack, such as one opened from the menu, is popped before
                // the activity itself is finished.
                if (supportFragmentManager.backStackEntryCount != 0) {
                    supportFragmentManager.popBackStack()
                } else finish()
            }
            R.id.img_play -> {
                // playback needs at least one entry in app.sessionList; otherwise a toast is shown
                // and nothing starts.
                if (app.sessionList.isEmpty()) {
                    Toast.makeText(
                        this,
                        LabelUtils.getLabel(
                            this,
                            "please_select_at_least_one_muscles_type"
                        ), Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                val intent = Intent(this, PlayPauseActivity::class.java)
                    .putExtra("from", isfrom)
                startActivity(intent)
            }

            // builds a fresh SettingsData from the current widgets and starts PlayPauseActivity;
            // this path needs non-blank muscle data, and the "3" path below does the same for the
            // type that hides muscle selection. Anything else shows a toast.
            R.id.btn_start -> {
                if (muscledata.isNotBlank()) {
                    val setting = SettingsData()
                    // typePosition is 0 for beginner, 1 for advanced and 2 when neither box is
                    // checked, e.g. beginner checked gives 0.
                    setting.typePosition =
                        if (checkbox_beginner.isChecked) 0 else if (checkbox_advanced.isChecked) 1 else 2
                    setting.voicePosition = spinner_voice.getSelectedItemPosition()
                    // repeat position is always 0 and session time always "05:00", whatever the
                    // widgets show.
                    setting.repeatposition = 0
                    setting.tensionposition =
                        spinner_tension_time.getSelectedItemPosition()
                    setting.bgmusicsession =
                        spinner_bg_music_session.getSelectedItemPosition()
                    setting.bgsoundsession =
                        spinner_bg_sound_session.getSelectedItemPosition()
                    setting.relaxposition =
                        spinner_relaxation_time.getSelectedItemPosition()
                    setting.beginingposition = spinner_beginner.getSelectedItemPosition()
                    setting.endingposition = spinner_ending.getSelectedItemPosition()
                    setting.bgMusicposition = musicPosition
                    setting.bgSoundposition = soundPosition
                    // volumes come from the values held on app, not from the seek bars on this
                    // screen.
                    setting.musicVolumeposition = app.back_music_vol
                    setting.soundVolumeposition = app.back_sound_vol
                    setting.voiceVolumeposition = app.main_voice_vol
                    setting.sessionTime = "05:00"
                    setting.muscleData = muscledata
                    setting.from = isfrom
                    setting.settingname = intent.getStringExtra("sessionName")
                    setting.setBeginner(checkbox_beginner.isChecked)
                    setting.setTensionChecked(switchtoggletension.isChecked)
                    setting.setRelaxChecked(switchtogglerelaxation.isChecked)
                    // the session name extra may be null; it is copied to both app.settingName and
                    // the settings object.
                    app.settingName = intent.getStringExtra("sessionName")
                    // app.settingsData is replaced before PlayPauseActivity starts; the voice,
                    // music and sound positions are also passed as extras.
                    app.settingsData = setting
                    startActivity(
                        Intent(this, PlayPauseActivity::class.java)
                            .putExtra("from", isfrom)
                            .putExtra("VOICEPOSITION", spinner_voice.getSelectedItemPosition())
                            .putExtra("MUSICPOSITION", musicPosition)
                            .putExtra("SOUNDPOSITION", soundPosition)
                    )
                    return
                }
                // type "3" hides the muscle controls, so it may start with blank muscle data.
                if (isfrom.equals("3", ignoreCase = false)) {
                    val setting = SettingsData()
                    setting.typePosition =
                        if (checkbox_beginner.isChecked) 0 else if (checkbox_advanced.isChecked) 1 else 2
                    setting.voicePosition = spinner_voice.getSelectedItemPosition()
                    setting.repeatposition = 0
                    setting.tensionposition =
                        spinner_tension_time.getSelectedItemPosition()
                    setting.bgmusicsession =
                        spinner_bg_music_session.getSelectedItemPosition()
                    setting.bgsoundsession =
                        spinner_bg_sound_session.getSelectedItemPosition()
                    setting.relaxposition =
                        spinner_relaxation_time.getSelectedItemPosition()
                    setting.beginingposition = spinner_beginner.getSelectedItemPosition()
                    setting.endingposition = spinner_ending.getSelectedItemPosition()
                    setting.bgMusicposition = musicPosition
                    setting.bgSoundposition = soundPosition
                    setting.musicVolumeposition = app.back_music_vol
                    setting.soundVolumeposition = app.back_sound_vol
                    setting.voiceVolumeposition = app.main_voice_vol
                    setting.sessionTime = "05:00"
                    setting.muscleData = muscledata
                    setting.from = isfrom
                    setting.settingname = intent.getStringExtra("sessionName")
                    setting.setBeginner(checkbox_beginner.isChecked)
                    setting.setTensionChecked(switchtoggletension.isChecked)
                    setting.setRelaxChecked(switchtogglerelaxation.isChecked)
                    app.settingName = intent.getStringExtra("sessionName")
                    app.settingsData = setting
                    startActivity(
                        Intent(this, PlayPauseActivity::class.java)
                            .putExtra("from", isfrom)
                            .putExtra("VOICEPOSITION", spinner_voice.getSelectedItemPosition())
                            .putExtra("MUSICPOSITION", musicPosition)
                            .putExtra("SOUNDPOSITION", soundPosition)
                    )
                    return
                }
                Toast.makeText(
                    this,
                    LabelUtils.getLabel(
                        this,
                        "select_muscles_to_continue"
                    ), Toast.LENGTH_SHORT
                ).show()
            }

            R.id.btn_save -> {
                // PREF_TOKEN decides the logged-in branch; both the logged-in and the other branch
                // overwrite an edited record in place or ask for a new session name.
                if (PrefUtils.contains("PREF_TOKEN")) { //check remote logged in

                    if (!isBasicVersion) {
                        // a blank muscle selection stops the save with a toast before anything is
                        // written.
                        if (!muscledata.isNotBlank()) {
                            Toast.makeText(
                                this,
                                LabelUtils.getLabel(
                                    this@SettingActivity,
                                    "select_muscles_to_continue"
                                ), Toast.LENGTH_SHORT
                            ).show()
                            return
                        }
                        // overwrite the edited record: a new SettingsData takes the widget state
                        // but reuses settingname and settingId from app.settingsData, and
                        // insertOrUpdate writes it inside the transaction.
                        if (isFromAddEdit && isobject) {
                            val settingsData = app.settingsData
                            realm.executeTransaction { realm ->
                                val setting = SettingsData()
                                setting.typePosition =
                                    if (checkbox_beginner.isChecked) 0 else if (checkbox_advanced.isChecked) 1 else 2
                                setting.voicePosition = spinner_voice.getSelectedItemPosition()
                                setting.repeatposition = 0
                                setting.tensionposition =
                                    spinner_tension_time.getSelectedItemPosition()
                                setting.relaxposition =
                                    spinner_relaxation_time.getSelectedItemPosition()
                                setting.bgmusicsession =
                                    spinner_bg_music_session.getSelectedItemPosition()
                                setting.bgsoundsession =
                                    spinner_bg_sound_session.getSelectedItemPosition()
                                setting.beginingposition = spinner_beginner.getSelectedItemPosition()
                                setting.endingposition = spinner_ending.getSelectedItemPosition()
                                setting.bgMusicposition = musicPosition
                                setting.bgSoundposition = soundPosition
                                setting.musicVolumeposition = app.back_music_vol
                                setting.soundVolumeposition = app.back_sound_vol
                                setting.voiceVolumeposition = app.main_voice_vol
                                setting.sessionTime = "05:00"
                                setting.muscleData = muscledata
                                setting.from = isfrom
                                setting.settingname = settingsData.settingname
                                setting.settingId = settingsData.settingId
                                setting.setTensionChecked(switchtoggletension.isChecked)
                                setting.setRelaxChecked(switchtogglerelaxation.isChecked)
                                setting.setBeginner(checkbox_beginner.isChecked)
                                realm.insertOrUpdate(setting)
                                // finish only schedules destruction, so the transaction still
                                // commits before onDestroy closes realm.
                                onBackPressed()
                            }
                            return
                        }

                        // new sessions need a name; the dialog's save button is handled by
                        // SaveSessionAsClickListener, which receives the dialog view, this
                        // activity and the dialog, and the cross icon only dismisses.
                        val dialogView = LayoutInflater.from(this)
                            .inflate(R.layout.dialog_session_name, null)
                        val dialog = AlertDialog.Builder(this)
                            .setView(dialogView).show()
                        dialogView.findViewById<AppCompatTextView>(R.id.txt_enter_session_name).text =
                            LabelUtils.getLabel(
                                this,
                                "add_muscle_training"
                            )
                        dialogView.findViewById<MaterialButton>(R.id.btn_save).text =
                            LabelUtils.getLabel(this, "save")
                        dialogView.findViewById<AppCompatImageView>(R.id.img_cross)
                            .setOnClickListener { dialog.dismiss() }
                        dialogView.findViewById<MaterialButton>(R.id.btn_save)
                            .setOnClickListener(
                                SaveSessionAsClickListener(
                                    dialogView,
                                    this,
                                    dialog
                                )
                            )

                        return
                    } else if (isBasicVersion) {

                        // the basic version follows the same checks and the same overwrite of an
                        // edited record.
                        if (!muscledata.isNotBlank()) {
                            Toast.makeText(
                                this,
                                LabelUtils.getLabel(
                                    this@SettingActivity,
                                    "select_muscles_to_continue"
                                ), Toast.LENGTH_SHORT
                            ).show()
                            return
                        }
                        if (isFromAddEdit && isobject) {
                            val settingsData = app.settingsData
                            realm.executeTransaction { realm ->
                                val setting = SettingsData()
                                setting.typePosition =
                                    if (checkbox_beginner.isChecked) 0 else if (checkbox_advanced.isChecked) 1 else 2
                                setting.voicePosition = spinner_voice.getSelectedItemPosition()
                                setting.repeatposition = 0
                                setting.tensionposition =
                                    spinner_tension_time.getSelectedItemPosition()
                                setting.relaxposition =
                                    spinner_relaxation_time.getSelectedItemPosition()
                                setting.bgmusicsession =
                                    spinner_bg_music_session.getSelectedItemPosition()
                                setting.bgsoundsession =
                                    spinner_bg_sound_session.getSelectedItemPosition()
                                setting.beginingposition = spinner_beginner.getSelectedItemPosition()
                                setting.endingposition = spinner_ending.getSelectedItemPosition()
                                setting.bgMusicposition = musicPosition
                                setting.bgSoundposition = soundPosition
                                setting.musicVolumeposition = app.back_music_vol
                                setting.soundVolumeposition = app.back_sound_vol
                                setting.voiceVolumeposition = app.main_voice_vol
                                setting.sessionTime = "05:00"
                                setting.muscleData = muscledata
                                setting.from = isfrom
                                setting.settingname = settingsData.settingname
                                setting.settingId = settingsData.settingId
                                setting.setTensionChecked(switchtoggletension.isChecked)
                                setting.setRelaxChecked(switchtogglerelaxation.isChecked)
                                setting.setBeginner(checkbox_beginner.isChecked)
                                realm.insertOrUpdate(setting)
                                onBackPressed()
                            }

                            return
                        }


                        //check premium version
                        if (user?.free_user == 1 || user?.paiduser == 1) {
                            val dialogView = LayoutInflater.from(this)
                                .inflate(R.layout.dialog_session_name, null)
                            val dialog = AlertDialog.Builder(this)
                                .setView(dialogView).show()
                            dialogView.findViewById<AppCompatTextView>(R.id.txt_enter_session_name).text =
                                LabelUtils.getLabel(
                                    this,
                                    "add_muscle_training"
                                )
                            dialogView.findViewById<MaterialButton>(R.id.btn_save).text =
                                LabelUtils.getLabel(this, "save")
                            dialogView.findViewById<AppCompatImageView>(R.id.img_cross)
                                .setOnClickListener { dialog.dismiss() }
                            dialogView.findViewById<MaterialButton>(R.id.btn_save)
                                .setOnClickListener(
                                    SaveSessionAsClickListener(
                                        dialogView,
                                        this,
                                        dialog
                                    )
                                )
                        } else if (user?.free_user == 0 || user?.paiduser == 0) {
                            if (user?.istrialuser == 1) {
                                val dialogView = LayoutInflater.from(this)
                                    .inflate(R.layout.dialog_session_name, null)
                                val dialog = AlertDialog.Builder(this)
                                    .setView(dialogView).show()
                                dialogView.findViewById<AppCompatTextView>(R.id.txt_enter_session_name).text =
                                    LabelUtils.getLabel(this, "add_muscle_training")
                                dialogView.findViewById<MaterialButton>(R.id.btn_save).text =
                                    LabelUtils.getLabel(this, "save")

                                dialogView.findViewById<AppCompatImageView>(R.id.img_cross)
                                    .setOnClickListener { dialog.dismiss() }
                                dialogView.findViewById<MaterialButton>(R.id.btn_save)
                                    .setOnClickListener(
                                        SaveSessionAsClickListener(
                                            dialogView,
                                            this,
                                            dialog
                                        )
                                    )
                            } else {
                                Toast.makeText(
                                    this,
                                    LabelUtils.getLabel(
                                        this@SettingActivity,
                                        "feature_only_available_for_premium_users"
                                    ), Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                        return
                    } else {
                        Toast.makeText(
                            this,
                            LabelUtils.getLabel(
                                this@SettingActivity,
                                "feature_only_available_for_premium_users"
                            ), Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    // without a token a blank muscle selection returns silently, with no toast.
                    if (!muscledata.isNotBlank()) {
                        return
                    }
                    // same overwrite of the edited record as the logged-in branches, keyed by the
                    // stored settingId.
                    if (isFromAddEdit && isobject) {
                        val settingsData = app.settingsData
                        realm.executeTransaction { realm ->
                            val setting = SettingsData()
                            setting.typePosition =
                                if (checkbox_beginner.isChecked) 0 else if (checkbox_advanced.isChecked) 1 else 2
                            setting.voicePosition = spinner_voice.getSelectedItemPosition()
                            setting.repeatposition =
                                0
                            setting.tensionposition =
                                spinner_tension_time.getSelectedItemPosition()
                            setting.relaxposition =
                                spinner_relaxation_time.getSelectedItemPosition()
                            setting.bgmusicsession =
                                spinner_bg_music_session.getSelectedItemPosition()
                            setting.bgsoundsession =
                                spinner_bg_sound_session.getSelectedItemPosition()
                            setting.beginingposition =
                                spinner_beginner.getSelectedItemPosition()
                            setting.endingposition =
                                spinner_ending.getSelectedItemPosition()
                            setting.bgMusicposition = musicPosition
                            setting.bgSoundposition = soundPosition
                            setting.musicVolumeposition = app.back_music_vol
                            setting.soundVolumeposition = app.back_sound_vol
                            setting.voiceVolumeposition =
                                app.main_voice_vol
                            setting.sessionTime =
                                "05:00"
                            setting.muscleData =
                                muscledata
                            setting.from =
                                isfrom
                            setting.settingname =
                                settingsData.settingname
                            setting.settingId =
                                settingsData.settingId
                            setting.setTensionChecked(
                                switchtoggletension.isChecked
                            )
                            setting.setRelaxChecked(
                                switchtogglerelaxation.isChecked
                            )
                            setting.setBeginner(
                                checkbox_beginner.isChecked
                            )
                            realm.insertOrUpdate(setting)
                            onBackPressed()
                        }
                        return
                    }

                    // without a token the name dialog is always offered, with no user-type check.
                    val dialogView = LayoutInflater.from(this)
                        .inflate(R.layout.dialog_session_name, null)
                    val dialog = AlertDialog.Builder(this)
                        .setView(dialogView)
                        .show()
                    dialogView.findViewById<AppCompatTextView>(R.id.txt_enter_session_name).text =
                        LabelUtils.getLabel(
                            this@SettingActivity,
                            "add_muscle_training"
                        )
                    dialogView.findViewById<MaterialButton>(R.id.btn_save).text =
                        LabelUtils.getLabel(this@SettingActivity, "save")
                    dialogView.findViewById<AppCompatImageView>(R.id.img_cross)
                        .setOnClickListener { dialog.dismiss() }
                    dialogView.findViewById<MaterialButton>(R.id.btn_save).setOnClickListener(
                        SaveSessionAsClickListener(
                            dialogView,
                            this@SettingActivity,
                            dialog
                        )
                    )
                }
            }

            R.id.btn_save_as -> {
                // save as needs muscles but no login or user check, and always asks for a new
                // name, even when an existing record is being edited.
                if (!muscledata.isNotBlank()) {
                    Toast.makeText(
                        this@SettingActivity,
                        LabelUtils.getLabel(
                            this@SettingActivity,
                            "select_muscles_to_continue"

                        ), Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                val dialogView = LayoutInflater.from(this@SettingActivity)
                    .inflate(R.layout.dialog_session_name, null)
                val dialog = AlertDialog.Builder(this@SettingActivity).setView(dialogView).show()
                dialogView.findViewById<AppCompatImageView>(R.id.img_cross)
                    .setOnClickListener { dialog.dismiss() }
                dialogView.findViewById<AppCompatTextView>(R.id.txt_enter_session_name).text =
                    LabelUtils.getLabel(this@SettingActivity, "add_muscle_training")
                dialogView.findViewById<MaterialButton>(R.id.btn_save).text =
                    LabelUtils.getLabel(this@SettingActivity, "save")
                dialogView.findViewById<MaterialButton>(R.id.btn_save)
                    .setOnClickListener(SaveSessionAsClickListener(dialogView, this@SettingActivity, dialog))
            }

            R.id.img_setting -> {
                // recreate re-runs onCreate with the same intent, so unsaved widget changes are
                // rebuilt from the extras and app.settingsData.
                recreate()
            }
        }
    }

    /**
     * single-button dialog; the close button label comes from LabelUtils.
     */
    private fun showInfoDialog(title: String, message: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(
                LabelUtils.getLabel(
                    this,
                    "close"
                )
            ) { dialog: DialogInterface, which: Int -> dialog.dismiss() }
            .show()
    }

    /**
     * only the codes "1" to "4" set a title; null or any other code leaves txt_training_type as
     * the layout defines it.
     */
    private fun changeViews(from: String?) {
        if (from != null) {
            when (from) {
                "1" -> {
                    txt_training_type.setText(
                        LabelUtils.getLabel(
                            this,
                            "muscle_relaxation_training"
                        )
                    )
                }
                "2" -> {
                    txt_training_type.setText(
                        LabelUtils.getLabel(
                            this,
                            "sequential_relaxation"
                        )
                    )
                }
                "3" -> {
                    txt_training_type.setText(
                        LabelUtils.getLabel(
                            this,
                            "total_instant_relaxation"
                        )
                    )
                }
                "4" -> {
                    txt_training_type.setText(
                        LabelUtils.getLabel(
                            this,
                            "velderen_muscle_relaxation"
                        )
                    )
                }
            }
        }
    }

    private fun listAdapter(
        context: Context,
        layout: Int,
        arrayList: List<String>
    ): ArrayAdapter<String> {
        // the closed spinner uses the given layout and the open list uses the platform's simple
        // dropdown item.
        val adapter: ArrayAdapter<String> = ArrayAdapter(context, layout, arrayList)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        return adapter
    }

    /**
     * fifteen entries "1" to "15", so position p shows p + 1 (position 6 shows "7").
     */
    private fun tensionSpinnerItem(): List<String> {
        val strItem: MutableList<String> = ArrayList()
        for (i in 1..15) strItem.add(i.toString())
        return strItem
    }

    /**
     * thirty-one entries "0" to "30", so a position equals the value it shows.
     */
    private fun bgMusicList(): List<String> {
        val strItem: MutableList<String> = ArrayList()
        for (i in 0..30) strItem.add(i.toString())
        return strItem
    }

    private fun bgSoundList(): List<String> {
        val strItem: MutableList<String> = ArrayList()
        for (i in 0..30) strItem.add(i.toString())
        return strItem
    }

    /**
     * ten entries "4" to "13"; position 0 is "4".
     */
    private fun spinnerItem(): List<String> {
        val strItem: MutableList<String> = ArrayList()
        strItem.add("4")
        strItem.add("5")
        strItem.add("6")
        strItem.add("7")
        strItem.add("8")
        strItem.add("9")
        strItem.add("10")
        strItem.add("11")
        strItem.add("12")
        strItem.add("13")
        return strItem
    }

    /**
     * twenty-five entries "1" to "25", so position 9 shows "10".
     */
    private fun durationList(): List<String> {
        val strItem: MutableList<String> = ArrayList()
        for (i in 1..25) strItem.add(i.toString())
        return strItem
    }

    /**
     * SoundItemPosition callback for the music row; it indexes app.backgroundMusicList, which
     * bindList assigns, so it only works once the lists are bound.
     */
    override fun musicItemPosition(position: Int) {
        musicPosition = position
        txt_music1.text = LabelUtils.getLabel(this, app.backgroundMusicList[musicPosition].name_key)
    }

    /**
     * same callback for the sound row, indexing app.backgroundSoundList.
     */
    override fun soundItemPosition(position: Int) {
        soundPosition = position
        txt_music2.text = LabelUtils.getLabel(this, app.backgroundSoundList[soundPosition].name_key)
    }

    private fun getBGMusicSound() {
        // both lists are emptied before the request, so a failed fetch leaves them empty and
        // nothing gets bound.
        backgroundMusicList = ArrayList()
        backgroundSoundList = ArrayList()
        FileUtils(this).syncAudioMusicFiles(object : FileUtils.OnMusicRetrieved {
            override fun onSuccess(
                listMusicFiles: ArrayList<BGMusicAudio>,
                listSoundFiles: ArrayList<BGMusicAudio>
            ) {
                backgroundMusicList = listMusicFiles
                backgroundSoundList = listSoundFiles
                // the keys "BGMUSIC" and "BGSOUND" must match the ones onCreate reads on the
                // offline path.
                saveArrayMusicList(listMusicFiles, "BGMUSIC")
                saveArraySoundList(listSoundFiles, "BGSOUND")

                bindList()
            }

            override fun onFailed(reason: String?) {
                // on failure an error dialog is shown and the pickers stay unbound.
                Utils.showErrorDialog(this@SettingActivity, reason)
            }
        })
    }

    private fun bindList() {
        // the casts hold because every assignment to these fields produces an ArrayList; app and
        // this screen then share the same list objects.
        app.backgroundMusicList = backgroundMusicList as ArrayList<BGMusicAudio>
        app.backgroundSoundList = backgroundSoundList as ArrayList<BGMusicAudio>
        //marks the currently chosen music and sound as selected
        backgroundMusicList[musicPosition].isSelected = true
        // throws IndexOutOfBoundsException when a restored position is past the list end, e.g.
        // stored position 5 with three tracks; isSelected is set on the shared objects, so app
        // sees it too.
        backgroundSoundList[soundPosition].isSelected = true

        // the track titles are localized labels looked up by each item's name_key.
        txt_music1.text = LabelUtils.getLabel(
            this,
            app.backgroundMusicList[musicPosition].name_key
        )
        txt_music2.text = LabelUtils.getLabel(
            this,
            app.backgroundSoundList[soundPosition].name_key
        )

        // each row gets a horizontal layout manager and an adapter tagged "music" or "sound" that
        // receives this activity as its SoundItemPosition.
        recycler_view_music.layoutManager =
            LinearLayoutManager(recycler_view_music.context, LinearLayoutManager.HORIZONTAL, false)
        recycler_view_music.adapter =
            BGMusicSoundAdapter(this, backgroundMusicList, "music")
        recycler_view_sound.layoutManager =
            LinearLayoutManager(recycler_view_sound.context, LinearLayoutManager.HORIZONTAL, false)
        recycler_view_sound.adapter =
            BGMusicSoundAdapter(this, backgroundSoundList, "sound")
    }

    /**
     * fills the voice spinner; both branches add the same nine labels after the first, so the
     * result is ten labels whether or not PREF_TOKEN is stored.
     */
    private fun voicesList(): List<String> {
        val mVoicesList = ArrayList<String>()
        mVoicesList.add(
            LabelUtils.getLabel(
                this,
                "remy_us"
            )
        )
        if (PrefUtils.contains("PREF_TOKEN")) {
            mVoicesList.add(
                LabelUtils.getLabel(
                    this,
                    "duke_us"
                )
            )
            mVoicesList.add(
                LabelUtils.getLabel(
                    this,
                    "remy_de_essed"
                )
            )
            mVoicesList.add(
                LabelUtils.getLabel(
                    this,
                    "matthew_us"
                )
            )
            mVoicesList.add(
                LabelUtils.getLabel(
                    this,
                    "joanna_us"
                )
            )
            mVoicesList.add(
                LabelUtils.getLabel(
                    this,
                    "brian_uk"
                )
            )
            mVoicesList.add(
                LabelUtils.getLabel(
                    this,
                    "aditi_indian"
                )
            )
            mVoicesList.add(
                LabelUtils.getLabel(
                    this,
                    "russell_aus"
                )
            )
            mVoicesList.add(
                LabelUtils.getLabel(
                    this,
                    "nicole_aus"
                )
            )
            mVoicesList.add(
                LabelUtils.getLabel(
                    this,
                    "ivy_child"
                )
            )
        } else {

            mVoicesList.add(
                LabelUtils.getLabel(
                    this,
                    "duke_us"
                )
            )
            mVoicesList.add(
                LabelUtils.getLabel(
                    this,
                    "remy_de_essed"
                )
            )
            mVoicesList.add(
                LabelUtils.getLabel(
                    this,
                    "matthew_us"
                )
            )
            mVoicesList.add(
                LabelUtils.getLabel(
                    this,
                    "joanna_us"
                )
            )
            mVoicesList.add(
                LabelUtils.getLabel(
                    this,
                    "brian_uk"
                )
            )
            mVoicesList.add(
                LabelUtils.getLabel(
                    this,
                    "aditi_indian"
                )
            )
            mVoicesList.add(
                LabelUtils.getLabel(
                    this,
                    "russell_aus"
                )
            )
            mVoicesList.add(
                LabelUtils.getLabel(
                    this,
                    "nicole_aus"
                )
            )
            mVoicesList.add(
                LabelUtils.getLabel(
                    this,
                    "ivy_child"
                )
            )
        }
        return mVoicesList
    }

    //whether the user may use the paid features: free/paid flag set, or a trial user
    private fun isPaidVersion(): Boolean {
        return user?.free_user == 1 || user?.paiduser == 1 || ((user?.free_user == 0 || user?.paiduser == 0) && user?.istrialuser == 1)
    }

    /**
     * returns the same ten labels in a fixed order for any pos; it feeds the selector text and the
     * bottom sheet, so their indexes line up with the spinner.
     */
    private fun voicesList(pos: Int): List<String> {
        val mVoicesList = ArrayList<String>()
        mVoicesList.add(LabelUtils.getLabel(this, "remy_us"))
        mVoicesList.add(LabelUtils.getLabel(this, "duke_us"))
        mVoicesList.add(LabelUtils.getLabel(this, "remy_de_essed"))
        mVoicesList.add(LabelUtils.getLabel(this, "matthew_us"))
        mVoicesList.add(LabelUtils.getLabel(this, "joanna_us"))
        mVoicesList.add(LabelUtils.getLabel(this, "brian_uk"))
        mVoicesList.add(LabelUtils.getLabel(this, "aditi_indian"))
        mVoicesList.add(LabelUtils.getLabel(this, "russell_aus"))
        mVoicesList.add(LabelUtils.getLabel(this, "nicole_aus"))
        mVoicesList.add(LabelUtils.getLabel(this, "ivy_child"))
        return mVoicesList
    }

    /**
     * the getter builds a new list on each read; positions 0 to 2 are the beginner, expert and
     * short labels, and spinner_beginner's position is saved as beginingposition.
     */
    private val beginningList: List<String>
        get() {
            val beginList: MutableList<String> = ArrayList()
            beginList.add(
                LabelUtils.getLabel(
                    this,
                    "beginner"
                )
            )
            beginList.add(
                LabelUtils.getLabel(
                    this,
                    "expert"
                )
            )
            beginList.add(
                LabelUtils.getLabel(
                    this,
                    "txt_short"
                )
            )
            return beginList
        }

    /**
     * five entries, positions 0 to 4: beginner, expert, short, long and sleep; the chosen position
     * is saved as endingposition.
     */
    private val endingList: List<String>
        get() {
            val endList: MutableList<String> = ArrayList()
            endList.add(
                LabelUtils.getLabel(
                    this,
                    "beginner"
                )
            )
            endList.add(
                LabelUtils.getLabel(
                    this,
                    "expert"
                )
            )
            endList.add(
                LabelUtils.getLabel(
                    this,
                    "txt_short"
                )
            )
            endList.add(
                LabelUtils.getLabel(
                    this,
                    "txt_long"
                )
            )
            endList.add(LabelUtils.getLabel(this, "sleep"))
            return endList
        }

    override fun onBackPressed() {
        // matches the back icon: a fragment on the back stack is popped first; otherwise finish
        // runs and the default handling follows.
        if (supportFragmentManager.backStackEntryCount != 0) {
            supportFragmentManager.popBackStack()
        } else {
            finish()
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        Log.w("Destroyed", "SettingActivity")
        super.onDestroy()
        // realm closes after super.onDestroy, so any later use of it on this screen would fail.
        realm.close()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // only request 1200 with RESULT_OK replaces the muscle data; the !! throws if that result
        // lacks "jsondata".
        if (requestCode == 1200 && resultCode == RESULT_OK) {
            muscledata = intent?.getStringExtra("jsondata")!!
            Log.w("TAG :", muscledata)
        }
    }

    /**
     * serialises the list with Gson into default shared preferences; apply writes in the
     * background, so a read right away still sees the new value in memory.
     */
    fun saveArrayMusicList(list: ArrayList<BGMusicAudio>, key: String) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        val gson = Gson()
        val json = gson.toJson(list)
        editor.putString(key, json)
        editor.apply()
    }

    /**
     * typeOf(...).javaType gives Gson the full ArrayList<BGMusicAudio> type, so the elements come
     * back as BGMusicAudio objects; a missing key gives null JSON, Gson returns null, and the
     * result is an empty list.
     */
    @OptIn(ExperimentalStdlibApi::class)
    fun getArrayMusicList(key: String): ArrayList<BGMusicAudio> {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val gson = Gson()
        val json = prefs.getString(key, null)
        val type = typeOf<ArrayList<BGMusicAudio>>().javaType
        return gson.fromJson(json, type) ?: ArrayList()
    }

    /**
     * same storage as saveArrayMusicList, used for the sound list under its own key.
     */
    fun saveArraySoundList(list: ArrayList<BGMusicAudio>, key: String) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        val gson = Gson()
        val json = gson.toJson(list)
        editor.putString(key, json)
        editor.apply()
    }

    /**
     * same read as getArrayMusicList; an absent key yields an empty list, which keeps onCreate's
     * offline path from binding.
     */
    @OptIn(ExperimentalStdlibApi::class)
    fun getArraySoundList(key: String): ArrayList<BGMusicAudio> {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val gson = Gson()
        val json = prefs.getString(key, null)
        val type = typeOf<ArrayList<BGMusicAudio>>().javaType
        return gson.fromJson(json, type) ?: ArrayList()
    }
}
