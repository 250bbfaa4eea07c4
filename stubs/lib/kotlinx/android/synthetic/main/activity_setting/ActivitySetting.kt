// Replacement for the Kotlin Android Extensions plugin's generated accessors of layout activity_setting
// (that plugin does not exist for Maven/Kotlin 2): each view id -> findViewById, typed as the layout declares it.
package kotlinx.android.synthetic.main.activity_setting

import android.app.Activity
import android.view.View
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.velderen.R

/**
 * Each access calls findViewById again, while the plugin's Activity accessors cached a view after
 * its first lookup. The declared non-null type also makes an id missing from the current layout
 * throw NullPointerException at the access, where the plugin gave a platform type that failed only
 * when used.
 */
val Activity.btn_save: MaterialButton get() = findViewById(R.id.btn_save)
val Activity.btn_save_as: MaterialButton get() = findViewById(R.id.btn_save_as)
val Activity.btn_start: MaterialButton get() = findViewById(R.id.btn_start)
val Activity.checkbox_advanced: AppCompatCheckBox get() = findViewById(R.id.checkbox_advanced)
val Activity.checkbox_beginner: AppCompatCheckBox get() = findViewById(R.id.checkbox_beginner)
val Activity.checkbox_user_defined: AppCompatCheckBox get() = findViewById(R.id.checkbox_user_defined)
val Activity.imageView2111: AppCompatImageView get() = findViewById(R.id.imageView2111)
val Activity.img_back: AppCompatImageView get() = findViewById(R.id.img_back)
val Activity.img_home: AppCompatImageView get() = findViewById(R.id.img_home)
val Activity.img_info_beg: AppCompatImageView get() = findViewById(R.id.img_info_beg)
val Activity.img_info_end: AppCompatImageView get() = findViewById(R.id.img_info_end)
val Activity.img_menu: AppCompatImageView get() = findViewById(R.id.img_menu)
val Activity.img_play: AppCompatImageView get() = findViewById(R.id.img_play)
val Activity.img_setting: AppCompatImageView get() = findViewById(R.id.img_setting)
val Activity.lbl1: AppCompatTextView get() = findViewById(R.id.lbl1)
val Activity.lbl2: AppCompatTextView get() = findViewById(R.id.lbl2)
val Activity.recycler_view_music: RecyclerView get() = findViewById(R.id.recycler_view_music)
val Activity.recycler_view_sound: RecyclerView get() = findViewById(R.id.recycler_view_sound)
val Activity.seekbar_music1: AppCompatSeekBar get() = findViewById(R.id.seekbar_music1)
val Activity.seekbar_music2: AppCompatSeekBar get() = findViewById(R.id.seekbar_music2)
val Activity.seekbar_voice: AppCompatSeekBar get() = findViewById(R.id.seekbar_voice)
val Activity.spinner_beginner: AppCompatSpinner get() = findViewById(R.id.spinner_beginner)
val Activity.spinner_bg_music_session: AppCompatSpinner get() = findViewById(R.id.spinner_bg_music_session)
val Activity.spinner_bg_sound_session: AppCompatSpinner get() = findViewById(R.id.spinner_bg_sound_session)
val Activity.spinner_ending: AppCompatSpinner get() = findViewById(R.id.spinner_ending)
val Activity.spinner_relaxation_time: AppCompatSpinner get() = findViewById(R.id.spinner_relaxation_time)
val Activity.spinner_repeat_count: AppCompatSpinner get() = findViewById(R.id.spinner_repeat_count)
val Activity.spinner_tension_time: AppCompatSpinner get() = findViewById(R.id.spinner_tension_time)
val Activity.spinner_voice: AppCompatSpinner get() = findViewById(R.id.spinner_voice)
val Activity.switchtogglerelaxation: SwitchCompat get() = findViewById(R.id.switchtogglerelaxation)
val Activity.switchtoggletension: SwitchCompat get() = findViewById(R.id.switchtoggletension)
val Activity.textView16: AppCompatTextView get() = findViewById(R.id.textView16)
val Activity.textView16wew: AppCompatTextView get() = findViewById(R.id.textView16wew)
val Activity.textView3: AppCompatTextView get() = findViewById(R.id.textView3)
val Activity.textView4: AppCompatTextView get() = findViewById(R.id.textView4)
val Activity.txt_bg: AppCompatTextView get() = findViewById(R.id.txt_bg)
val Activity.txt_bg_music: AppCompatTextView get() = findViewById(R.id.txt_bg_music)
val Activity.txt_bg_sound: AppCompatTextView get() = findViewById(R.id.txt_bg_sound)
val Activity.txt_bg_sound_: AppCompatTextView get() = findViewById(R.id.txt_bg_sound_)
val Activity.txt_duration_relaxation: AppCompatTextView get() = findViewById(R.id.txt_duration_relaxation)
val Activity.txt_music1: AppCompatTextView get() = findViewById(R.id.txt_music1)
val Activity.txt_music2: AppCompatTextView get() = findViewById(R.id.txt_music2)
val Activity.txt_relaxation: AppCompatTextView get() = findViewById(R.id.txt_relaxation)
val Activity.txt_repeat: AppCompatTextView get() = findViewById(R.id.txt_repeat)
val Activity.txt_repeat_session: AppCompatTextView get() = findViewById(R.id.txt_repeat_session)
val Activity.txt_select_music: AppCompatTextView get() = findViewById(R.id.txt_select_music)
val Activity.txt_select_session_time: AppCompatTextView get() = findViewById(R.id.txt_select_session_time)
val Activity.txt_select_sound: AppCompatTextView get() = findViewById(R.id.txt_select_sound)
val Activity.txt_select_voice: AppCompatTextView get() = findViewById(R.id.txt_select_voice)
val Activity.txt_select_voice_selected: AppCompatTextView get() = findViewById(R.id.txt_select_voice_selected)
val Activity.txt_session_duration: AppCompatTextView get() = findViewById(R.id.txt_session_duration)
val Activity.txt_session_name: AppCompatTextView get() = findViewById(R.id.txt_session_name)
val Activity.txt_session_name_value: AppCompatTextView get() = findViewById(R.id.txt_session_name_value)
val Activity.txt_session_time: AppCompatTextView get() = findViewById(R.id.txt_session_time)
val Activity.txt_tension: AppCompatTextView get() = findViewById(R.id.txt_tension)
val Activity.txt_tension_duration: AppCompatTextView get() = findViewById(R.id.txt_tension_duration)
val Activity.txt_title: AppCompatTextView get() = findViewById(R.id.txt_title)
val Activity.txt_training_type: AppCompatTextView get() = findViewById(R.id.txt_training_type)
val Activity.txt_voice: AppCompatTextView get() = findViewById(R.id.txt_voice)
val Activity.view2: View get() = findViewById(R.id.view2)
val Activity.view3: View get() = findViewById(R.id.view3)
val Activity.view4: View get() = findViewById(R.id.view4)
val Activity.view5: View get() = findViewById(R.id.view5)
val Activity.view6: View get() = findViewById(R.id.view6)
val Activity.view7: View get() = findViewById(R.id.view7)
