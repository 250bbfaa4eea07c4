/*
 * Starts the app-wide libraries when the process starts, and keeps the context and the playback,
 * download and session state in static fields that other classes read and write directly. onCreate
 * runs before any activity or service is created. So the preferences, Realm, the Facebook SDK and
 * the Stripe configuration set up there are ready when SplashActivity and the rest first use them.
 * Apart from isSkipped, which goes through a getter and setter, every field is public and mutable.
 */
package com.velderen;

import android.app.Application;
import android.content.Context;

import com.facebook.FacebookSdk;
import com.stripe.android.PaymentConfiguration;
import com.velderen.model.BGMusicAudio;
import com.velderen.model.SettingsData;
import com.velderen.model.UserSession;
import com.velderen.model.VoiceAudio;
import com.velderen.utils.PrefUtils;
import com.velderen.utils.StringEnum;

import java.util.ArrayList;

import io.realm.Realm;

/** The Application: keeps the context and the state the screens and services share. */
public class app extends Application {

    /**
     * Set in onCreate, so getContext returns null until the Application has been created.
     */
    private static Context context;
    private static boolean isSkipped;

    public static SettingsData settingsData;
    public static String settingName = "";
    public static ArrayList<VoiceAudio> backgroundVoiceList = new ArrayList<>();
    public static ArrayList<BGMusicAudio> backgroundMusicList = new ArrayList<>();
    public static ArrayList<BGMusicAudio> backgroundSoundList = new ArrayList<>();
    public static ArrayList<UserSession> sessionList = new ArrayList<>();
    public static int main_voice_vol;
    public static int back_music_vol;
    public static int back_sound_vol;
    public static boolean saveMusicVolumes;
    public static boolean isSessionRunning;
    public static boolean isServiceRunning;
    public static boolean isServiceRunningDownload;
    public static boolean isDownloading;
    public static boolean isDownloaded;
    /**
     * Starts at -1, while the other int fields start at 0.
     */
    public static int position_selected_training = -1;
    public static int selectedVoiceInSheet;
    public static int tir_file_type;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // PrefUtils has to be set up before any of its reads or writes, because its preferences
        // field is null until initPreference runs. SplashActivity calls it again, which only
        // replaces the handle for the same preferences file.
        PrefUtils.initPreference(this);
        Realm.init(this);
        FacebookSdk.sdkInitialize(this);
        PaymentConfiguration.init(this, StringEnum.Keys.StripeKey.getKeys());
    }

    public static Context getContext() {
        return context;
    }

    public static void setIsSkipped(boolean skipped) {
        isSkipped = skipped;
    }

    public static boolean getIsSkipped() {
        return isSkipped;
    }
}
