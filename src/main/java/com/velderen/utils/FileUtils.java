/*
 * Fetches the audio catalogue from the server and keeps local copies of sound files under the
 * app's files directory, in one folder per selected language. Voice entries are parsed into a
 * static map keyed by the server "name" field, and their title-to-URL pairs are also saved in
 * shared preferences so that lookups can fall back to stored URLs when the network is down. Files
 * are fetched either through Retrofit with a callback or through PRDownloader. PRDownloader's
 * completion handler compares the number of files in the language folder with the catalogue size
 * to clear the app-wide download-running flag. A text log in the files directory records download
 * outcomes, and getDestinationFilePath must run before anything that reads dirPath.
 */
package com.velderen.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.PRDownloaderConfig;
import com.downloader.Progress;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velderen.api.ApiCall;
import com.velderen.api.ApiClient;
import com.velderen.api.ApiInterface;
import com.velderen.api.OnApiResponse;
import com.velderen.app;
import com.velderen.model.BGMusicAudio;
import com.velderen.model.VoiceAudio;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FileUtils {
    /**
     * Read once at construction; getParentDir reads the preference again on every call, so the
     * folder follows the current language rather than this value.
     */
    private final int selLanguage;
    private final String TAG = FileUtils.class.getSimpleName();

    /**
     * Root folder below getFilesDir; the full path is files/Sounds/<language id>, so language 2
     * gives files/Sounds/2.
     */
    public final String DIR_NAME = "Sounds";
    /**
     * Created lazily by the first writeLog call.
     */
    private SimpleDateFormat sdfTime = null;
    private final Context context;
    /**
     * Assigned by getParentDir on each call and null until then; downloadFile, startDownload and
     * downloadFileSync list or write to whatever folder it last pointed at.
     */
    private File dirPath;
    private File logFilePath;

    /**
     * Static, so it is shared by every instance; syncVoiceFiles fills it, and a non-empty map
     * makes later syncs skip the server.
     */
    public static LinkedHashMap<String, VoiceAudio> mapVoiceFiles;
    /**
     * Catalogue size from the last successful voice sync in this process, also persisted under
     * "totalFile"; it is compared with the folder's file count to decide when downloading is
     * finished, and it stays 0 before any sync.
     */
    public static int totalFile;
    /**
     * Filled by syncAudioMusicFiles: the category with id 1 goes to the music list and every other
     * category goes to the sound list.
     */
    private ArrayList<BGMusicAudio> listMusicFiles, listSoundFiles;
    SharedPreferences sharedPreferences;
    public FileUtils(Context context) {
        this.context = context;
        // PrefUtils must be initialised before the language id is read on the next line.
        PrefUtils.initPreference(context);
        this.selLanguage = PrefUtils.getInt("PREF_LANGUAGE_ID");
        logFilePath = new File(context.getFilesDir(), "downloadLog.txt");
        // This preferences file holds "totalFile", "totalDownloadFile" and one title-to-URL entry
        // per voice file.
        sharedPreferences = context.getSharedPreferences("MySharedPref", Context.MODE_PRIVATE);
        // The database is enabled so PRDownloader keeps download state between runs; both timeouts
        // are 60 seconds.
        PRDownloaderConfig config = PRDownloaderConfig.newBuilder()
                .setDatabaseEnabled(true)
                .setReadTimeout(60000)
                .setConnectTimeout(60000)
                .build();
        PRDownloader.initialize(context, config);
        // Sized from the stored catalogue count, which gives a length of 0 when no sync has ever
        // been stored.
        myarray = new String[sharedPreferences.getInt("totalFile",0)];
    }

    /**
     * Write log about download status
     *
     * @param message
     */
    public void writeLog(String message) {
        // Logcat gets the message first, so it still appears if the file write below fails.
        Log.w(TAG, message);
        // Any exception while writing is swallowed, so logging never throws to callers.
        try {
            if (logFilePath == null) {
                logFilePath = new File(context.getFilesDir(), "downloadLog.txt");
            }
            if (!logFilePath.exists()) {
                logFilePath.createNewFile();
            }
            if (sdfTime == null) {
                // Digits for day, month, year, hour and minute with no separators, so entries have
                // minute resolution.
                sdfTime = new SimpleDateFormat("ddMMyyyyHHmm", Locale.getDefault());
            }
            String logMessage = sdfTime.format(new Date()) + " : " + message;

            // The append flag adds each message as a new line, and the writer is opened and closed
            // on every call.
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFilePath, true));
            buf.append(logMessage);
            buf.newLine();
            buf.close();
        } catch (Exception e) {
        }
    }

    /**
     * Get Sound Directory path
     *
     * @return File dirPath
     */
    private File getParentDir() {
        // Besides returning the folder, this call reassigns dirPath and creates missing
        // directories, so later listFiles calls see the folder of the current language.
        dirPath = new File(context.getFilesDir() + "/" + DIR_NAME + "/" + PrefUtils.getInt("PREF_LANGUAGE_ID"));
        if (!dirPath.exists()) {
            dirPath.mkdirs();
        }

        return dirPath;
    }


    /**
     * Get Destination file Path
     *
     * @param sourcePath
     * @return File
     */
    public File getDestinationFilePath(String sourcePath) {
        // Only the last path segment is kept, so "a/b/song.mp3" maps to <language
        // folder>/song.mp3, and two sources with the same file name share one local file.
        File sourceFile = new File(sourcePath);
        return new File(getParentDir(), sourceFile.getName());
    }

    /**
     * Sync voice files from server and store their urls by title
     *
     * @param onSyncComplete
     */
    public void syncVoiceFiles(final OnSyncComplete onSyncComplete) {

        // A cached non-empty map reports success immediately without a request, while a null or
        // empty map triggers a fresh fetch.
        if (mapVoiceFiles != null && mapVoiceFiles.size() > 0) {
            onSyncComplete.onSuccess();
        } else {
            ApiCall apiCall = new ApiCall(context);
            apiCall.getAllMusicAudio(new OnApiResponse() {
                @Override
                public void onSuccess(String responseStr) {
                    try {
                        // The map is replaced before the success flag is checked, so a failed or
                        // malformed response leaves an empty map, and the next call fetches again.
                        mapVoiceFiles = new LinkedHashMap<>();
                        JSONObject response = new JSONObject(responseStr);
                        boolean success = response.getBoolean("success");
                        if (success) {
                            // "data" is read as a string and parsed again as a JSON array.
                            JSONArray dataArray = new JSONArray(response.getString("data"));
                            totalFile = dataArray.length();
                            SharedPreferences.Editor totalFileEditor = sharedPreferences.edit();
                            totalFileEditor.putInt("totalFile",totalFile);
                            // commit writes synchronously, so the count is stored before the loop
                            // runs.
                            totalFileEditor.commit();
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject voiceObj = new JSONObject(dataArray.getString(i));
                                VoiceAudio voiceAudio = new Gson().fromJson(voiceObj.toString(), VoiceAudio.class);
                                // The preferences are keyed by title while the map below is keyed
                                // by the "name" field, and the offline branch of
                                // getVoiceFileByName looks up by the key it is given.
                                editor.putString(voiceAudio.getTitle(),voiceAudio.getUrl());
                                mapVoiceFiles.put(voiceObj.getString("name"), voiceAudio);
                            }
                            editor.commit();
                            onSyncComplete.onSuccess();
                        } else {
                            writeLog(TAG + " :: " + response.getString("message"));
                            onSyncComplete.onFailed();
                        }
                    } catch (Exception e) {
                        writeLog(TAG + " :: " + e.getMessage());
                        onSyncComplete.onFailed();
                    }
                }

                @Override
                public void onFailed(String responseStr) {
                    try {
                        JSONObject response = new JSONObject(responseStr);
                        writeLog(TAG + " :: " + response.getString("message"));
                    } catch (Exception e) {
                        writeLog(TAG + " :: " + e.getMessage());
                    }
                    onSyncComplete.onFailed();
                }
            });
        }
    }

    /**
     * Retrieve background music and sound file lists from server
     *
     * @param onMusicRetrieved
     */
    public void syncAudioMusicFiles(final OnMusicRetrieved onMusicRetrieved) {
        // TypeToken keeps the generic element type, so Gson builds BGMusicAudio objects instead of
        // plain maps.
        Type type = new TypeToken<ArrayList<BGMusicAudio>>() {
        }.getType();
        ApiCall apiCall = new ApiCall(context);
        apiCall.getMusicAudio(new OnApiResponse() {
            @Override
            public void onSuccess(String responseStr) {
                try {
                    JSONObject response = new JSONObject(responseStr);
                    boolean success = response.getBoolean("success");
                    if (success) {
                        JSONArray dataArray = new JSONArray(response.getString("data"));
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject dataObj = new JSONObject(dataArray.getString(i));
                            // Each data entry is a category whose files sit in its nested
                            // "get_music_audios" array.
                            JSONArray bgArray = new JSONArray(dataObj.getString("get_music_audios"));
                            // If several categories have an id other than 1, the last one
                            // overwrites the sound list. A list absent from the response keeps its
                            // previous value, possibly null, when passed to onSuccess.
                            if (dataObj.getInt("id") == 1) {
                                listMusicFiles = new Gson().fromJson(bgArray.toString(), type);
                            } else {
                                listSoundFiles = new Gson().fromJson(bgArray.toString(), type);
                            }
                        }
                        onMusicRetrieved.onSuccess(listMusicFiles, listSoundFiles);
                    } else {
                        onMusicRetrieved.onFailed(response.getString("message"));
                    }
                } catch (Exception e) {
                    onMusicRetrieved.onFailed(e.getMessage());
                }
            }

            @Override
            public void onFailed(String responseStr) {
                try {
                    JSONObject response = new JSONObject(responseStr);
                    // Same error handling as the voice sync: the server message if the body is
                    // JSON, otherwise the exception text.
                    onMusicRetrieved.onFailed(response.getString("message"));
                } catch (Exception e) {
                    onMusicRetrieved.onFailed(e.getMessage());
                }
            }
        });

    }


    /**
     * Get HashMap of all voice files
     *
     * @return LinkedHashMap<String, VoiceAudio>
     */
    public LinkedHashMap<String, VoiceAudio> getAllVoiceFiles() {
        // Returns the static map itself, which is null until a sync has run.
        return mapVoiceFiles;
    }

    /**
     * Get voice file by name key from Hash map
     *
     * @param key
     * @return VoiceAudio
     */
    public VoiceAudio getVoiceFileByName(String key) {
        // Online, the entry is copied field by field (title, delay, url, group index, played), so
        // callers changing it do not alter the cached map; an unknown key or a null map yields
        // null.
        if (Utils.isNetworkAvailable(context)) {
            if (mapVoiceFiles != null && mapVoiceFiles.containsKey(key)) {
                VoiceAudio v = mapVoiceFiles.get(key);
                VoiceAudio voiceAudio = new VoiceAudio();
                voiceAudio.setTitle(v.getTitle());
                voiceAudio.setDelay(v.getDelay());
                voiceAudio.setUrl(v.getUrl());
                voiceAudio.setGroupIndex(v.getGroupIndex());
                voiceAudio.setPlayed(v.isPlayed());
                return voiceAudio;
            }
            return null;
        } else {
            // Offline, an entry is built from the stored preferences with the key as its title and
            // an empty URL if nothing is stored; other fields keep VoiceAudio's defaults, and this
            // branch never returns null.
            String url = sharedPreferences.getString(key,"");
            VoiceAudio voiceAudio = new VoiceAudio();
            voiceAudio.setTitle(key);
            voiceAudio.setUrl(url);
            return voiceAudio;

        }
    }

    /**
     * Get downloaded music file either from local storage or download from server
     *
     * @param sourcePath
     * @param onDownloadComplete
     */
    public void getSingleMusicFile(String sourcePath, OnDownloadComplete onDownloadComplete) {
        // When a local copy exists, onSuccess runs synchronously with its absolute path; otherwise
        // the result arrives later from the Retrofit callback.
        File destFile = getDestinationFilePath(sourcePath);
        if (destFile.exists()) {
            onDownloadComplete.onSuccess(destFile.getAbsolutePath());
        } else {
            downloadFileAsync(sourcePath, destFile, onDownloadComplete);
        }

    }

    /**
     * Download Sound file Asynchronously
     *
     * @param sourceFilePath
     * @param destinationFile
     * @param onDownloadComplete
     */
    private void downloadFileAsync(final String sourceFilePath, final File destinationFile, final OnDownloadComplete onDownloadComplete) {
        ApiInterface service = ApiClient.createService(ApiInterface.class);
        Call<ResponseBody> call = service.downloadFile(sourceFilePath);
        // enqueue returns at once; the callbacks below run when the request finishes.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.body() != null) {
                    File resultFile = writeResponseBodyToDisk(destinationFile, response.body());
                    if (resultFile == null) {
                        // The partly written file is removed so a later getSingleMusicFile does
                        // not treat it as already downloaded.
                        destinationFile.delete();
                        onDownloadComplete.onFailed(sourceFilePath);
                        return;
                    }
                    writeLog(TAG + " :: downloadFileAsync :: " + destinationFile + " :: Success");
                    onDownloadComplete.onSuccess(resultFile.getAbsolutePath());
                } else {
                    try {
                        // The server's error body is read into the log before failure is reported.
                        writeLog(TAG + " :: downloadFileAsync :: " + destinationFile + " :: " + response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                        writeLog(TAG + " :: downloadFileAsync :: " + destinationFile + " :: " + e.getMessage());
                    }
                    onDownloadComplete.onFailed(sourceFilePath);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The caller is told of the failure before the log entry is written.
                onDownloadComplete.onFailed(sourceFilePath);
                writeLog(TAG + " :: downloadFileAsync :: " + destinationFile + " :: " + t.getMessage());
            }
        });
    }


    String[] myarray ;
    /**
     * Returns the local absolute path if the file is already in the language folder. Otherwise it
     * starts a background PRDownloader download (unless isDone is set) and returns the source path
     * unchanged, so the first call for a file usually yields the remote path and later calls the
     * local one.
     */
    public String downloadFile(final String tag, final String sourceFilePath) {

        File destFile = getDestinationFilePath(sourceFilePath);
        Log.e("destFile",destFile.getPath());
        if (destFile.exists()) {
            // Every entry in the folder is counted, whatever its name; with totalFile 12 and 12
            // entries present, the running flag is cleared.
            File[] files = dirPath.listFiles();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("totalDownloadFile",files.length);
            editor.commit();
            writeLog(TAG + " :: " + tag + " :: downloadFile :: " + destFile.getName() + " :: Exists");
            if(files.length == totalFile)
                app.isServiceRunningDownload = false;
            Log.e("startDD", "Exist :: " + "true");

        } else if (!isDone) {
            app.isServiceRunningDownload = true;

            Log.e("startDD", "isRunning :: " + "true");

            startDownload(sourceFilePath, destFile.getName());

        }
        // The download started above is asynchronous, so the file usually does not exist yet and
        // the source path is returned.
        return destFile.exists() ? destFile.getAbsolutePath() : sourceFilePath;
    }
    boolean isDone = false;
    private void startDownload(final String sourceFilePath, String fileName){
        // PRDownloader is initialised again here with the same settings as the constructor before
        // each download.
        PRDownloaderConfig config = PRDownloaderConfig.newBuilder()
                .setDatabaseEnabled(true)
                .setReadTimeout(60000)
                .setConnectTimeout(60000)
                .build();
        PRDownloader.initialize(context, config);

        // The file is saved into dirPath under the destination file name, which also serves as the
        // tag; the start, pause and cancel listeners do nothing.
        int downloadId = PRDownloader.download(sourceFilePath, dirPath.getPath(), fileName)
                .setTag(fileName)
                .build()
                .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                    @Override
                    public void onStartOrResume() {

                    }
                })
                .setOnPauseListener(new OnPauseListener() {
                    @Override
                    public void onPause() {

                    }
                })
                .setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel() {

                    }
                })
                .setOnProgressListener(new OnProgressListener() {
                    @Override
                    public void onProgress(Progress progress) {
                        Log.e("start","onProgress :: "+progress.toString());

                    }
                })
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        Log.e("dirPath",dirPath.getPath());

                        // After each finished file the folder is counted again and stored; with
                        // totalFile 5, the fifth completed file sets isDone and clears the running
                        // flag.
                        File[] files = dirPath.listFiles();
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("totalDownloadFile",files.length);
                        editor.commit();
                        Log.e("startDD","onDownloadComplete :: "+files.length +" :: "+ totalFile);

                        if(files.length == totalFile) {
                            isDone = true;
                            Log.e("startDD","onDownloadComplete :: "+"Is false");

                            app.isServiceRunningDownload = false;
                        }

                    }
                    @Override
                    public void onError(com.downloader.Error error) {
                        Log.e("startDD","onError :: "+error.getConnectionException());
                        // Any single error clears the app-wide running flag, whether or not other
                        // downloads are still in progress.
                        app.isServiceRunningDownload = false;

                    }

                });

        Log.e("downloadId",downloadId+"");

    }
    /**
     * Download Sound file Synchronously
     *
     * @param tag
     * @param sourceFilePath
     * @param destFile
     */
    private void downloadFileSync(final String tag, final String sourceFilePath, final File destFile) {
        ApiInterface service = null;
        Response<ResponseBody> response = null;
        try {
            Log.e("urlData", sourceFilePath);
            service = ApiClient.createService(ApiInterface.class);
            Call<ResponseBody> call = service.downloadFile(sourceFilePath);

            response = call.execute();
            if (response.isSuccessful() && response.body() != null) {
                // The folder is counted before this file is written, hence the stored count of
                // length + 1 and the comparison with totalFile - 1: with totalFile 10 and 9 files
                // already present, this download completes the set and the flag is cleared.
                File[] files = dirPath.listFiles();


                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("totalDownloadFile",files.length+1);
                editor.commit();
                Log.e("startDD","onStartOrResume :: "+files.length +" :: "+ totalFile);

                writeLog(TAG + " :: " + tag + " :: downloadFileSync :: " + destFile.getName() + " :: " + "Success" +" :: "+" ::"+files.length+" :total:"+ totalFile);
                writeResponseBodyToDisk(destFile, response.body());
                if(files.length == (totalFile-1))
                app.isServiceRunningDownload = false;

            } else {
                writeLog(TAG + " :: " + tag + " :: downloadFileSync :: " + destFile.getName() + "  " + response.errorBody().string());
            }
        } catch (Exception e) {
            writeLog(TAG + " :: " + tag + " :: downloadFileSync :: " + destFile.getName() + "  " + e.getMessage());
        }
    }

    /**
     * Write downloaded file response to device local storage
     * @param destinationFile
     * @param body
     * @return the written file, or null on failure
     */
    private File writeResponseBodyToDisk(File destinationFile, ResponseBody body) {
        // The body is copied in 4 KB chunks until read returns -1. An IOException while copying
        // returns null, and an IOException while closing also returns null, since the return in
        // finally replaces the earlier result.
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            destinationFile.createNewFile();
            byte[] fileReader = new byte[4096];
            body.contentLength();
            inputStream = body.byteStream();
            outputStream = new FileOutputStream(destinationFile);
            while (true) {
                int read = inputStream.read(fileReader);
                if (read == -1) {
                    break;
                }
                outputStream.write(fileReader, 0, read);
            }
            outputStream.flush();
            return destinationFile;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Get duration of media file
     * @param uri
     * @return
     */
    public int getDuration(String uri) {
        // The path is passed to setDataSource and the duration metadata, in milliseconds, is read
        // as text. If that metadata is absent, parseInt receives null and throws
        // NumberFormatException; an IOException from release is only printed.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(uri);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Integer.parseInt(duration);
    }

    /**
     * Download multiple sound files and get url of downloaded files
     *
     * @param tag
     * @param localUrls
     * @return
     */
    public ArrayList<VoiceAudio> downloadMultipleFiles(String tag, ArrayList<VoiceAudio> localUrls) {
        // The caller's list is changed in place and returned. Each URL is replaced by
        // downloadFile's result: the local path if the file is present, otherwise the original URL
        // while a background download starts.
        for (int i = 0; i < localUrls.size(); i++) {
            VoiceAudio voiceAudio = localUrls.get(i);
            String downloadedPath = downloadFile(tag, voiceAudio.getUrl());
            voiceAudio.setUrl(downloadedPath);
            localUrls.set(i, voiceAudio);
        }
        return localUrls;
    }


    //Interface for all voice files sync
    public interface OnSyncComplete {
        /**
         * Carries no data; callers read the result through getAllVoiceFiles.
         */
        void onSuccess();

        void onFailed();
    }

    //Interface for background music files sync
    public interface OnMusicRetrieved {
        /**
         * Either list may be null when the response had no category for it.
         */
        void onSuccess(ArrayList<BGMusicAudio> listMusicFiles, ArrayList<BGMusicAudio> listSoundFiles);

        void onFailed(String message);
    }

    //Interface for single file download
    public interface OnDownloadComplete {
        /**
         * Receives the absolute path of the local file.
         */
        void onSuccess(String localPath);

        /**
         * Receives the source path that was requested, not a local path.
         */
        void onFailed(String filePath);
    }

}
