/*
 * Lets the user pick the app language from a list fetched from the server and then reloads
 * language-dependent data before moving on. onCreate reads the stored language id first, so that
 * getLanguages can mark the matching item as selected when the response arrives. The adapter and
 * updateLanguage share languagesListArray, and updateLanguage treats the first item flagged
 * is_selected as the choice. Saving stores the id, fetches new labels, starts DownloadService when
 * no download is running or finished, and syncs voice files. Five seconds after a successful sync,
 * the "fromWhere" extra decides whether the user goes to login or the dashboard.
 */
package com.velderen.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.velderen.DownloadService
import com.velderen.R
import com.velderen.adapters.LanguagesAdapter
import com.velderen.api.ApiCall
import com.velderen.api.OnApiResponse
import com.velderen.app
import com.velderen.model.Language
import com.velderen.utils.FileUtils
import com.velderen.utils.LabelUtils
import com.velderen.utils.LoadingDialog
import com.velderen.utils.PrefUtils
import com.velderen.utils.Utils

import org.json.JSONObject

class ChangeLanguageActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Shown when save is tapped, and dismissed when the language is unchanged, when the voice-file
     * sync succeeds for Splash or Menu, or when the sync fails.
     */
    var prosessDialog: LoadingDialog? = null

    private lateinit var fileUtils: FileUtils
    private lateinit var languageListAdapter: LanguagesAdapter
    private lateinit var languagesListArray: ArrayList<Language>
    /**
     * Holds the stored language id when the screen opens, or 1 if none is stored. It is used both
     * to pre-mark the list and to tell whether saving changed anything.
     */
    private var selectedLanguageId = 1
    /**
     * Holds the "fromWhere" extra, or null when the extra is absent; only "Splash" and "Menu" lead
     * to a navigation target in proceed().
     */
    private var isFrom: String? = ""

    /**
     * A separate preference file from the PrefUtils store, used here only to clear the two
     * download counters when the language changes.
     */
    var sharedPreferences: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_language)

        prosessDialog = LoadingDialog(this)
        fileUtils = FileUtils(this)
        // Must run before getLanguages, because the response handler compares each item's id
        // against selectedLanguageId.
        setPreferences()
        intentData()
        setLabel()
        setLanguageAdapter()
        setClickListener()
        getLanguages()
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.img_back -> onBackPressed()

            R.id.btn_save_changes -> {
                // The isShowing check stops a second show() when save is tapped again while the
                // dialog is already up.
                if (prosessDialog != null && !prosessDialog!!.isShowing) {
                    prosessDialog!!.show()
                }
                updateLanguage()
            }

        }
    }

    private fun intentData() {
        isFrom = intent.getStringExtra("fromWhere")
    }

    private fun setLabel() {
        findViewById<AppCompatTextView>(R.id.txt_title).text = LabelUtils.getLabel(this, "select_language")
        findViewById<AppCompatTextView>(R.id.txt_choose_your_preferred_language).text = LabelUtils.getLabel(this, "txt_choose_your_preferred_language")

        findViewById<MaterialButton>(R.id.btn_save_changes).text = LabelUtils.getLabel(this, "save_changes")
    }

    private fun setPreferences() {
        PrefUtils.initPreference(this)
        sharedPreferences = getSharedPreferences("MySharedPref", MODE_PRIVATE)
        // For example, on a first launch with no stored id the value falls back to 1, so the
        // language whose id is 1 is pre-selected.
        selectedLanguageId = if(PrefUtils.contains("PREF_LANGUAGE_ID"))
            PrefUtils.getInt("PREF_LANGUAGE_ID")
        else 1
    }

    private fun setLanguageAdapter() {
        languagesListArray = ArrayList()
        languageListAdapter = LanguagesAdapter(this, languagesListArray)
        findViewById<RecyclerView>(R.id.recycler_languages).apply {
            layoutManager = LinearLayoutManager(context, androidx.recyclerview.widget.RecyclerView.VERTICAL, false)
            adapter = languageListAdapter
        }
    }

    private fun setClickListener() {
        findViewById<AppCompatImageView>(R.id.img_back).setOnClickListener(this)
        findViewById<MaterialButton>(R.id.btn_save_changes).setOnClickListener(this)
    }

    private fun getLanguages() {
        ApiCall(this).getLanguageTypes(object : OnApiResponse {
            override fun onSuccess(response: String) {
                val jsonObj = JSONObject(response)
                // Each "data" element is taken back as JSON text and parsed by Gson into a
                // Language; a false "success" shows the server's "message" instead.
                if (jsonObj.getBoolean("success")) {
                    val jsonArray = jsonObj.getJSONArray("data")
                    for (i in 0 until jsonArray.length()) {
                        val languageJson = jsonArray.getString(i)
                        val language = Gson().fromJson(languageJson, Language::class.java)
                        // Only items whose id equals the stored id are flagged; if none match, no
                        // item starts selected.
                        language.is_selected = (language.id == selectedLanguageId)
                        languagesListArray.add(language)
                    }

                    languageListAdapter.notifyDataSetChanged()
                } else {
                    Utils.showErrorDialog(this@ChangeLanguageActivity, jsonObj.getString("message"))
                }
            }

            override fun onFailed(response: String) {
                Utils.showErrorDialog(this@ChangeLanguageActivity, response)
            }
        })
    }

    private fun updateLanguage() {
        // Starts from the stored id so that, with nothing flagged, the choice counts as unchanged;
        // a flagged item with a null id throws on the !!.
        var currentSelectedLanguageId = selectedLanguageId
        for (language in languagesListArray) {
            if (language.is_selected) {
                currentSelectedLanguageId = language.id!!
                break
            }
        }


        // Coming from Splash, the id is always written and labels are always reloaded, even if the
        // choice equals the default.
        if(isFrom == "Splash") {
            PrefUtils.putInt("PREF_LANGUAGE_ID", currentSelectedLanguageId)
            getUpdatedLabels(isFrom)
        }
        else {
            // With the same language outside Splash, the screen closes without any network call.
            if(selectedLanguageId == currentSelectedLanguageId) {
                if (prosessDialog != null) {
                    if (prosessDialog!!.isShowing) {
                        prosessDialog!!.dismiss()
                    }
                }
                onBackPressed()
            } else {
                PrefUtils.putInt("PREF_LANGUAGE_ID", currentSelectedLanguageId)
                // Clearing both flags makes proceed() start DownloadService again, and the
                // counters and voice-file map are emptied so that the download starts fresh for
                // the new language.
                app.isDownloading = false
                app.isDownloaded = false
                PrefUtils.putBoolean("PREF_SHOW_MESSAGE", false)

                // commit() writes synchronously, so the counters are gone before the label fetch
                // begins.
                sharedPreferences!!.edit().remove("totalFile").commit()
                sharedPreferences!!.edit().remove("totalDownloadFile").commit()
                FileUtils.mapVoiceFiles = linkedMapOf()

                getUpdatedLabels(isFrom)
            }
        }
    }

    private fun getUpdatedLabels(from: String?) {
        // Success and failure both continue to proceed(), so a failed label fetch does not block
        // the sync and navigation.
        LabelUtils.getLabelsFromWeb(this, object : LabelUtils.OnLanguageRetrieved {
            override fun onSuccess() {
                proceed(from)
            }

            override fun onFailed() {
                proceed(from)
            }
        })
    }

    private fun proceed(isFrom: String?) {
        if(!app.isDownloading && !app.isDownloaded) {
            startService(Intent(this, DownloadService::class.java))
        }

        fileUtils.syncVoiceFiles(object : FileUtils.OnSyncComplete {
            override fun onSuccess() {
                val handler = Handler(Looper.getMainLooper())
                // Navigation runs on the main thread 5000 ms after the sync reports success, with
                // the dialog still showing until then.
                handler.postDelayed({
                    if (isFrom == "Splash") {
                        if (prosessDialog != null) {
                            if (prosessDialog!!.isShowing) {
                                prosessDialog!!.dismiss()
                            }
                        }

                        // Clearing the task means back navigation cannot return to this screen or
                        // the splash.
                        val intent = Intent(this@ChangeLanguageActivity, LoginRegistrationActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    }
                    else if (isFrom == "Menu") {
                        if (prosessDialog != null) {
                            if (prosessDialog!!.isShowing) {
                                prosessDialog!!.dismiss()
                            }
                        }

                        // From Menu, a missing stored user info leads to login; otherwise the
                        // dashboard opens with the free-trial dialog suppressed.
                        if(!PrefUtils.contains("PREF_USER_INFO")) {
                            val intent = Intent(this@ChangeLanguageActivity, LoginRegistrationActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                        } else {
                            val intent = Intent(this@ChangeLanguageActivity, DashboardActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra("showfreetrialdialog", false)
                            startActivity(intent)
                        }
                    }
                }, 5000)
            }

            // The new language id was already stored before this point; the user stays on the
            // screen and can tap save again to retry.
            override fun onFailed() {
                if (prosessDialog != null && prosessDialog!!.isShowing) {
                    prosessDialog!!.dismiss()
                }
                Toast.makeText(
                    this@ChangeLanguageActivity,
                    LabelUtils.getLabel(this@ChangeLanguageActivity, "please_check_your_internet_connection"),
                    Toast.LENGTH_LONG
                ).show()
            }

        })
    }
}
