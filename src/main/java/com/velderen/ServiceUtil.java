package com.velderen;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/** Holds the bound MusicService for the screens that control playback. */
public class ServiceUtil {

    private static ServiceUtil instance;

    public MusicService musicService;
    public String trainingDetailActivityHdr = "";

    public static ServiceUtil getInstance() {
        if (instance == null) {
            instance = new ServiceUtil();
        }
        return instance;
    }

    public void initMusicService(MusicService service) {
        musicService = service;
    }

    public void bindAudioService(Context context, ServiceConnection connection) {
        context.bindService(new Intent(context, MusicService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void unBindAudioService(Context context, ServiceConnection connection) {
        try {
            context.unbindService(connection);
        } catch (IllegalArgumentException e) {
            // already unbound: the player unbinds on stop and again when it closes
        }
    }
}
