/*
 * Plays a queue of tracks with MediaPlayer as a started, bindable Android service, and keeps a
 * foreground notification whose buttons control it. onStartCommand takes the track list, index and
 * mode from the intent, broadcasts ACTION_PLAY_START, posts the notification and prepares a new
 * player. Each track switch (completion, changeTrack, next or previous) releases the old player,
 * builds a fresh one and starts it in an asynchronous prepared callback that also records the
 * duration. The queue, the index and the player are static fields, so bound clients reached
 * through PlayerBinder and the notification's broadcast receiver all act on the same state.
 */
package com.brisania.mystyle.exo.boybandkepop.twice;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;

public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Each action is the class name with a suffix appended directly, with no separator.
     * setListeners and the onCreate filter both use these constants, so they stay matched.
     */
    public static final String NOTIFY_NEXT = PlayerService.class.getName() + "musicplayer.next";
    public static final String NOTIFY_PREVIOUS = PlayerService.class.getName() + "musicplayer.previous";
    public static final String NOTIFY_CLOSE = PlayerService.class.getName() + "musicplayer.close";
    public static final String NOTIFY_PAUSE = PlayerService.class.getName() + "musicplayer.pause";
    public static final String NOTIFY_PLAY = PlayerService.class.getName() + "musicplayer.play";
    public static final String INTENT_BASE_NAME = PlayerService.class.getName();
    public static final String ACTION_PLAY_COMPLETED = INTENT_BASE_NAME + ".ACTION_PLAY_COMPLETED";
    /**
     * Unlike ACTION_PLAY_COMPLETED, these two are bare strings, so receivers must register for
     * exactly "PLAY_CHANGE" and "PLAY_START".
     */
    public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    public static final String ACTION_PLAY_START = "PLAY_START";
    /**
     * Replaced on every track switch: the old instance is stopped and released first, so at most
     * one player is held at a time.
     */
    public static MediaPlayer mediaPlayer = null;
    public static String track_url_start, trackID;
    public static ArrayList<ItemListTrack> songArray = new ArrayList<>();
    /**
     * Duration in milliseconds, written only in the prepared callbacks. Until the new source is
     * ready it still holds the previous track's value, or 0 before any track has played.
     */
    public static int durt = 0;
    /**
     * Index into songArray of the track now loaded. Every switch keeps it within 0 to size - 1.
     */
    public static int currentSelected;
    /**
     * "main" replaces the next index with a random one, and "offline" uses track URLs unchanged.
     * Any other value has spaces encoded. It must be set by onStartCommand before onCompletion or
     * changeTrack runs.
     */
    public static String currentActivity;
    final IBinder mBinder = new PlayerBinder();
    NotificationCompat.Builder notificationBuilder;
    RemoteViews contentView;

    public PlayerService() {
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each binding receives the same binder, whose getService returns this instance.
        return mBinder;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // Wraps to the start: with 5 tracks, index 4 becomes 0, and otherwise the index grows by
        // one.
        if (currentSelected == songArray.size() - 1) {
            // end of queue
            currentSelected = 0;
        } else {
            currentSelected++;
        }
        if (currentActivity.equals("main")) {
            // In "main" mode the sequential step above is overridden by a uniform pick in [0,
            // size), which may repeat the track just played.
            currentSelected = new Random().nextInt(songArray.size());
        }
        if (currentActivity.equals("offline")) {
            track_url_start = songArray.get(currentSelected).getTrackUrl();
        } else {
            // Only spaces are encoded, so "my song.mp3" becomes "my%20song.mp3". Other characters
            // pass through unchanged.
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }

        // Sent before the new player exists, so receivers learn the new index and track id while
        // the source is still loading.
        Intent completedIntent = new Intent();
        completedIntent.setAction(ACTION_PLAY_COMPLETED);
        completedIntent.putExtra("SELECT", currentSelected);
        completedIntent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        sendBroadcast(completedIntent);
        noti(songArray, currentSelected);
        // Stopping and releasing first frees the finished player's resources before the
        // replacement is created.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // A newly constructed player is idle, so this check passes and the source is always
        // loaded.
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                // prepareAsync returns at once, and playback and the durt update happen later in
                // the listener. If setDataSource throws, for a bad URL or an IO error, the trace
                // is printed and the new player stays silent.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops only a playing player, then releases it and clears the shared reference, so a second
     * call does nothing.
     */
    private void release() {

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Balances the registration in onCreate, so the receiver is not left attached after the
        // service is gone.
        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Matches the five actions that setListeners attaches to the notification buttons. Button
        // taps come back here as broadcasts.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(NOTIFY_CLOSE);
        iFilter.addAction(NOTIFY_NEXT);
        iFilter.addAction(NOTIFY_PAUSE);
        iFilter.addAction(NOTIFY_PLAY);
        iFilter.addAction(NOTIFY_PREVIOUS);
        registerReceiver(playerReceiver, iFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The starting intent must carry "SONGS" (a serialized ArrayList), "ACTIVITY" and
        // optionally "SELECTED", which defaults to index 0.
        songArray = (ArrayList<ItemListTrack>) intent.getExtras().getSerializable("SONGS");
        currentSelected = intent.getIntExtra("SELECTED", 0);
        currentActivity = intent.getStringExtra("ACTIVITY");
        // Removes any earlier foreground notification, and noti posts a fresh one below.
        stopForeground(true);
        // The encoded URL is computed first and then overwritten in "offline" mode, giving the
        // same result as the if/else used elsewhere.
        track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        if (currentActivity.equals("offline")) {

            track_url_start = songArray.get(currentSelected).getTrackUrl();

        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAY_START);
        broadcastIntent.putExtra("SELECT", currentSelected);
        sendBroadcast(broadcastIntent);
        noti(songArray, currentSelected);
        // Drops any player left from an earlier start command before the new one is assigned.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);

        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it, so
        // onStartCommand never sees a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        PlayerService.mediaPlayer.start();

        if (mediaPlayer == PlayerService.mediaPlayer) {
            mediaPlayer.start();
        }
    }

    /**
     * Toggles playback through mPausePlay at the current position, then shows the pausse image
     * once playback resumes and playys once it pauses. PreviewActivity's static button is updated
     * only when it exists, and nothing happens if no player is loaded.
     */
    public void pauseTrack() {

        boolean started = false;
        Drawable image = null;
        if (mediaPlayer != null) {
            started = mPausePlay(mediaPlayer.getCurrentPosition());
            if (started) {
                final Resources res = getResources();
                // The theme-aware getDrawable overload is used only from Lollipop on, and older
                // versions use the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    image = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme());
                } else {
                    image = res.getDrawable(R.mipmap.pausse);
                }
                if (PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(image);
                }

            } else {
                final Resources res = getResources();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    image = res.getDrawable(R.mipmap.playys, getApplicationContext().getTheme());
                } else {
                    image = res.getDrawable(R.mipmap.playys);
                }
                if (PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(image);
                }

            }
        }
    }

    /**
     * Switches to the track at position. In "main" a random index replaces it, and the broadcast
     * carries the index actually chosen as "SELECT", with its "TRACKID" and "LYRICS".
     */
    public void changeTrack(int position) {

        // The position must already be a valid index. In "main" mode it is discarded by the random
        // pick that follows.
        currentSelected = position;
        if (currentActivity.equals("main")) {
            currentSelected = new Random().nextInt(songArray.size());
        }
        if (currentActivity.equals("offline")) {

            track_url_start = songArray.get(currentSelected).getTrackUrl();

        } else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }

        Intent changeIntent = new Intent();
        changeIntent.setAction(ACTION_PLAY_CHANGE);
        changeIntent.putExtra("SELECT", currentSelected);
        changeIntent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        changeIntent.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(changeIntent);

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        durt = mp.getDuration();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reuses the notification built in noti(), with a content intent for the new track. The
        // same id 5 replaces the posted notification instead of adding a second one.
        if (notificationBuilder != null) {
            Intent intent = new Intent(this, PreviewActivity.class);
            intent.putExtra("SELECT", currentSelected);
            intent.putExtra("LYRICS", songArray.get(currentSelected).getTrackLyrics());
            intent.putExtra("NOTI", "notification");
            notificationBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
            startForeground(5, notificationBuilder.build());
        }
    }

    /**
     * Returns true when the call leaves the player playing. When resuming it seeks to the given
     * position first, and pauseTrack passes the current position, so playback continues where it
     * paused. The player must not be null.
     */
    public boolean mPausePlay(int selectedtrackPosition) {
        boolean isPlaying = false;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            isPlaying = false;

        } else {
            mediaPlayer.seekTo(selectedtrackPosition);
            mediaPlayer.start();
            isPlaying = true;

        }
        return isPlaying;
    }

    /**
     * Starts playback after seeking, even if the player was paused.
     */
    public void seekPosition(int position) {
        mediaPlayer.seekTo(position);
        mediaPlayer.start();

    }

    /**
     * Returns durt, so it reports 0 or the previous track's length until the new source finishes
     * preparing.
     */
    public int maxDurations() {
        return durt;
    }

    /**
     * Position in milliseconds of the shared player, which must have been created.
     */
    public int currentPositions() {
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * Builds a new builder and custom view on every call. It posts them under id 5, which replaces
     * any notification already shown. The content intent uses request code 0 with
     * FLAG_UPDATE_CURRENT, so PreviewActivity reopens with this call's index and lyrics.
     */
    public void noti(ArrayList<ItemListTrack> searchArray, int select) {
        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putExtra("SELECT", select);
        intent.putExtra("LYRICS", searchArray.get(select).getTrackLyrics());
        intent.putExtra("NOTI", "notification");
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);
        notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(searchArray.get(select).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setCustomContentView(contentView);
        notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, searchArray.get(select).getTrackName());
        setListeners(contentView);
        startForeground(5, notificationBuilder.build());
    }

    /**
     * Every button intent uses request code 0, but their actions differ, so each gets its own
     * PendingIntent. Any exception is printed and the remaining buttons stay unwired.
     */
    public void setListeners(RemoteViews view) {
        try {
            Intent previous = new Intent(NOTIFY_PREVIOUS);
            PendingIntent pPrevious = PendingIntent.getBroadcast(getApplicationContext(), 0, previous, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous, pPrevious);
            // Close the notification
            Intent close = new Intent(NOTIFY_CLOSE);
            PendingIntent pclose = PendingIntent.getBroadcast(getApplicationContext(), 0, close, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close, pclose);
            Intent pause = new Intent(NOTIFY_PAUSE);
            PendingIntent pPause = PendingIntent.getBroadcast(getApplicationContext(), 0, pause, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause, pPause);
            Intent next = new Intent(NOTIFY_NEXT);
            PendingIntent pNext = PendingIntent.getBroadcast(getApplicationContext(), 0, next, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next, pNext);
            Intent play = new Intent(NOTIFY_PLAY);
            PendingIntent pplay = PendingIntent.getBroadcast(getApplicationContext(), 0, play, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play, pplay);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles taps from the notification buttons. Each branch reposts under id 5 so the custom
     * view shows the new visibility and title. notificationBuilder already exists here because the
     * buttons can only be tapped after noti has run.
     */
    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(NOTIFY_PLAY)) {

                // PLAY and PAUSE both call the pauseTrack toggle, and only the swapped button
                // visibility differs between them.
                notificationBuilder.getContentView().setViewVisibility(R.id.player_pause, View.VISIBLE);
                notificationBuilder.getContentView().setViewVisibility(R.id.player_play, View.GONE);
                pauseTrack();
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());
            } else if (intent.getAction().equals(NOTIFY_PAUSE)) {
                notificationBuilder.getContentView().setViewVisibility(R.id.player_pause, View.GONE);
                notificationBuilder.getContentView().setViewVisibility(R.id.player_play, View.VISIBLE);
                pauseTrack();
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());
            } else if (intent.getAction().equals(NOTIFY_NEXT)) {

                // Wraps like onCompletion. In "main" mode changeTrack still replaces the result
                // with a random index.
                if (currentSelected == songArray.size() - 1) {
                    // end of queue
                    currentSelected = 0;
                } else {
                    currentSelected++;
                }
                changeTrack(currentSelected);
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());
            } else if (intent.getAction().equals(NOTIFY_CLOSE)) {

                // Ends the whole process directly, so onDestroy and the receiver cleanup do not
                // run first.
                System.exit(0);
            } else if (intent.getAction().equals(NOTIFY_PREVIOUS)) {

                // Wraps backwards: with 5 tracks, index 0 becomes 4.
                if (currentSelected == 0) {
                    // start of queue wraps to the last track
                    currentSelected = songArray.size() - 1;
                } else {
                    currentSelected--;
                }
                changeTrack(currentSelected);
                notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());
            }

        }

    };

    /**
     * Bound clients call getService to reach this instance and use its playback methods.
     * getService is package-private, so only code in this package can call it.
     */
    public class PlayerBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }
}
