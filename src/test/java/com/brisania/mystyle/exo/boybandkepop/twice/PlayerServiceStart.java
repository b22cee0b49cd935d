/*
 * Drives PlayerService from the command line under Robolectric. It reads a tab-separated track
 * file, registers each track's media length with the shadow player, starts the service with the
 * chosen index and screen name, then replays a comma-separated list of taps. Each tap is either a
 * notification button broadcast or opening the notification's preview screen. After each step,
 * report prints the broadcasts the service sent, the notification's song name and what the player
 * holds.
 */
package com.brisania.mystyle.exo.boybandkepop.twice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The start: does the host's part for PlayerService under Robolectric, the device's stand-in.
 * mvn -q test -Dtest=PlayerServiceStart -Dtracks=tracks.tsv -Dselected=0 -Dactivity=list -Dtaps=next,pause,play,open,close
 * Each line of the tracks file: id, name, URL or path, lyrics, length in ms, tab-separated.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceStart {

    /**
     * Maps tap words to notification actions; "open" is absent because run handles it itself, and
     * an unknown word maps to null.
     */
    static final Map<String, String> TAPS = Map.of("previous", PlayerService.NOTIFY_PREVIOUS,
            "next", PlayerService.NOTIFY_NEXT, "play", PlayerService.NOTIFY_PLAY,
            "pause", PlayerService.NOTIFY_PAUSE, "close", PlayerService.NOTIFY_CLOSE);
    static final List<String> MEDIA = new ArrayList<>();

    @Test
    public void run() throws Exception {
        ArrayList<ItemListTrack> tracks = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("tracks")))) {
            String[] field = line.split("\t");
            tracks.add(new ItemListTrack(field[0], field[1], field[2], field[3]));
            // Field 4 is the length in ms. A line with fewer than five fields throws
            // ArrayIndexOutOfBoundsException, and a non-numeric length throws
            // NumberFormatException.
            addMedia(field[2], Integer.parseInt(field[4]));
        }
        PlayerService service = start(tracks, Integer.getInteger("selected", 0), System.getProperty("activity")).get();
        report("start", service);
        // With no taps property the split yields one empty string, which the next line skips.
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isEmpty()) continue;
            // Two seconds of main-looper time pass before each tap, so playback advances between
            // steps.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            if (tap.equals("open")) {
                PreviewActivity preview = open(service).get();
                report(tap, service);
                System.out.println("  preview: " + text(preview.findViewById(R.id.preview_track_name))
                        + " | lyrics: " + text(preview.findViewById(R.id.preview_lyrics)));
            } else {
                // Printed and flushed before the tap, since the close action ends the process and
                // nothing after it would appear.
                if (tap.equals("close")) System.out.println(tap + ": the process ends with status 0");
                System.out.flush();
                tap(TAPS.get(tap));
                report(tap, service);
            }
        }
    }

    /** The device's decoder: media of the given length at the URL, with or without its spaces encoded. */
    static void addMedia(String url, int length) {
        // Registers both the literal URL and its %20-encoded form, since the tests expect encoded
        // URLs on most screens and literal ones offline; for example, "a b.mp3" also gets
        // "a%20b.mp3".
        for (String form : new String[] {url, url.replaceAll(" ", "%20")}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(form), new ShadowMediaPlayer.MediaInfo(length, 0));
            MEDIA.add(form);
        }
    }

    static Intent intent(ArrayList<ItemListTrack> tracks, int selected, String activity) {
        return new Intent(RuntimeEnvironment.getApplication(), PlayerService.class)
                .putExtra("SONGS", tracks).putExtra("SELECTED", selected).putExtra("ACTIVITY", activity);
    }

    static ServiceController<PlayerService> start(ArrayList<ItemListTrack> tracks, int selected, String activity) {
        ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class,
                intent(tracks, selected, activity)).create().startCommand(0, 1);
        // Runs the work the service posted to the main looper while starting.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Sends a notification button's broadcast and lets the service take it. */
    static void tap(String action) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(action));
        // Drops the tap's own broadcast so that report lists only what the service sent in reply.
        shadowOf(app).clearBroadcastIntents();
        ShadowLooper.idleMainLooper();
    }

    /** The notification's content intent, opened with the running service bound as the device would. */
    static ActivityController<PreviewActivity> open(PlayerService service) {
        Application app = RuntimeEnvironment.getApplication();
        // Makes the activity's bindService receive this running service's binder rather than a new
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(null));
        // Recovers the Intent wrapped in the notification's content PendingIntent, so the preview
        // opens with the extras the service put there.
        Intent intent = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static View notificationView(PlayerService service, int id) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Inflates the notification's RemoteViews into a throwaway layout so their text and
        // visibility can be read.
        return notification.contentView.apply(service, new FrameLayout(service)).findViewById(id);
    }

    static String source() {
        for (String form : MEDIA) {
            // Maps the player's data source back to the registered string, telling the literal and
            // encoded forms apart; returns null if none matches.
            if (DataSource.toDataSource(form).equals(shadowOf(PlayerService.mediaPlayer).getDataSource())) return form;
        }
        return null;
    }

    static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    /** The broadcasts sent since the last call. */
    static List<Intent> sent() {
        Application app = RuntimeEnvironment.getApplication();
        // Copied before clearing, so each call returns only the broadcasts sent since the previous
        // call.
        List<Intent> sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    static void report(String step, PlayerService service) {
        System.out.println(step + ":");
        for (Intent sent : sent()) {
            System.out.println("  broadcast " + sent.getAction() + " " + sent.getExtras());
        }
        MediaPlayer player = PlayerService.mediaPlayer;
        System.out.println("  notification: " + text(notificationView(service, R.id.player_song_name))
                + " | player: " + source() + (player.isPlaying() ? " playing" : " not playing"));
    }
}
