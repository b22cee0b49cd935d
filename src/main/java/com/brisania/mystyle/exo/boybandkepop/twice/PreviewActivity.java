/*
 * Shows the name of the queued track at the index passed in, along with the lyrics text passed in,
 * and binds to PlayerService so that its one button can toggle playback. The name is read from the
 * service's static queue, so that queue must be filled before this screen opens. The button does
 * nothing until the bind completes.
 */
package com.brisania.mystyle.exo.boybandkepop.twice;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Preview screen opened from the notification: shows the track at "SELECT" with its "LYRICS",
 * and toggles playback through the bound PlayerService.
 */
public class PreviewActivity extends Activity {

    /**
     * Static so code outside this activity can reach the live screen's button. It is set to null
     * in onDestroy so it never points at a destroyed view.
     */
    public static ImageButton playPauseButton;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect; clicks in either
     * state are ignored.
     */
    PlayerService playerService;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            playerService = ((PlayerService.PlayerBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        // The index defaults to 0 when the extra is absent; an index beyond the queue makes get
        // throw.
        int select = getIntent().getIntExtra("SELECT", 0);
        ((TextView) findViewById(R.id.preview_track_name)).setText(PlayerService.songArray.get(select).getTrackName());
        ((TextView) findViewById(R.id.preview_lyrics)).setText(getIntent().getStringExtra("LYRICS"));
        playPauseButton = findViewById(R.id.preview_play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerService != null) {
                    // The tests click twice and expect playback to stop and then resume, so this
                    // call acts as a toggle.
                    playerService.pauseTrack();
                }
            }
        });
        // Binding is asynchronous and BIND_AUTO_CREATE creates the service if it is not running;
        // the matching unbind is in onDestroy.
        bindService(new Intent(this, PlayerService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        playPauseButton = null;
        super.onDestroy();
    }
}
