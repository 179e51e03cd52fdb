// Stand-in for the player service of the live-TV app (e.g. com.fengyun.live) that SurfacePlay
// names: that app is another program and is not here. It only keeps what SurfacePlayManager hands
// it, so the start or a test can bind it under Robolectric; no manifest declares it.
package com.cytavel.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

public class LiveTvPlayerService extends Service {
    public Surface surface;
    public float volume = 1f;
    public boolean playing;
    public String channelId;
    public final List<String> channels = new ArrayList<>();

    private final IMediaBinder.Stub mBinder = new IMediaBinder.Stub() {
        @Override
        public void release() {
            playing = false;
            surface = null;
        }

        @Override
        public void setVolume(float value) {
            volume = value;
        }

        @Override
        public void setSurface(Surface value) {
            surface = value;
        }

        @Override
        public void start() {
            playing = surface != null;
        }

        @Override
        public void pause() {
            playing = false;
        }

        @Override
        public void stop() {
            playing = false;
        }

        @Override
        public void openChannel(String id) {
            channelId = id;
        }

        @Override
        public String getPlayChannelId() {
            return channelId;
        }

        @Override
        public List<String> getDisplayChannelList() {
            return channels;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
