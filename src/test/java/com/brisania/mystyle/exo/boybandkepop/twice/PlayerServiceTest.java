/*
 * Checks PlayerService under Robolectric with a three-track queue whose URLs contain a space and
 * whose lengths are 60000, 60001 and 60002 ms, so the duration alone identifies the playing track.
 * Tests start the service through the PlayerServiceStart helpers and drive it by notification
 * broadcasts, bound calls or looper time. They then compare the broadcasts sent, the
 * notification's views, the static current index and duration, and the shadow player's data
 * source. Because sent() clears the broadcast list, each check sees only broadcasts since the
 * previous read.
 */
package com.brisania.mystyle.exo.boybandkepop.twice;

import static com.brisania.mystyle.exo.boybandkepop.twice.PlayerServiceStart.*;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.security.Permission;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    ArrayList<ItemListTrack> tracks = new ArrayList<>();

    @Before
    public void queue() {
        // Service and activity statics can survive from an earlier test, so they are reset before
        // each one.
        PlayerService.mediaPlayer = null;
        PlayerService.durt = 0;
        PreviewActivity.playPauseButton = null;
        for (int i = 0; i < 3; i++) {
            tracks.add(new ItemListTrack("id" + i, "Song " + i, "http://localhost/song " + i + ".mp3", "lyrics " + i));
            addMedia("http://localhost/song " + i + ".mp3", 60000 + i);
        }
    }

    Intent lastSent(String action) {
        Intent found = null;
        // Keeps the last match, so repeated broadcasts of one action resolve to the newest.
        for (Intent intent : sent()) if (intent.getAction().equals(action)) found = intent;
        return found;
    }

    Intent assertSent(String action, int index) {
        Intent intent = lastSent(action);
        // A default of -1 makes a missing SELECT extra fail; a missing broadcast makes getIntExtra
        // throw NullPointerException.
        assertEquals(index, intent.getIntExtra("SELECT", -1));
        return intent;
    }

    void assertPlaying(int index, String url) {
        assertEquals(index, PlayerService.currentSelected);
        assertEquals(url, source());
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(60000 + index, PlayerService.durt);
    }

    void assertChange(int index, PlayerService service) {
        Intent change = assertSent(PlayerService.ACTION_PLAY_CHANGE, index);
        assertEquals("id" + index, change.getStringExtra("TRACKID"));
        assertEquals("lyrics " + index, change.getStringExtra("LYRICS"));
        assertEquals("Song " + index, text(notificationView(service, R.id.player_song_name)));
        // After a change, playback uses the URL with its space encoded as %20.
        assertPlaying(index, "http://localhost/song%20" + index + ".mp3");
    }

    @Test
    public void startPostsNotificationAndPlaysEncodedUrl() {
        PlayerService service = start(tracks, 1, "list").get();
        assertSent(PlayerService.ACTION_PLAY_START, 1);
        assertEquals(5, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Twice Player", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Song 1", text(notificationView(service, R.id.player_song_name)));
        assertPlaying(1, "http://localhost/song%201.mp3");
        assertEquals(60001, service.maxDurations());
    }

    @Test
    public void trackEndPlaysNextAndWrapsToFirst() {
        PlayerService service = start(tracks, 2, "list").get();
        // Track 2 lasts 60002 ms, so 60003 ms of looper time ends it and the queue wraps to index
        // 0.
        ShadowLooper.idleMainLooper(60003, MILLISECONDS);
        assertEquals("id0", assertSent(PlayerService.ACTION_PLAY_COMPLETED, 0).getStringExtra("TRACKID"));
        assertPlaying(0, "http://localhost/song%200.mp3");
        assertEquals("Song 0", text(notificationView(service, R.id.player_song_name)));
        // The reposted notification's content intent must carry the new track's lyrics.
        assertEquals("lyrics 0", text(open(service).get().findViewById(R.id.preview_lyrics)));
    }

    @Test
    public void notificationNextAndPreviousChangeTrack() {
        PlayerService service = start(tracks, 1, "list").get();
        tap(PlayerService.NOTIFY_NEXT);
        assertChange(2, service);
        assertEquals("lyrics 2", text(open(service).get().findViewById(R.id.preview_lyrics)));
        tap(PlayerService.NOTIFY_PREVIOUS);
        assertChange(1, service);
    }

    @Test
    public void nextAndPreviousWrapAtBothEnds() {
        PlayerService service = start(tracks, 2, "list").get();
        tap(PlayerService.NOTIFY_NEXT);
        assertChange(0, service);
        tap(PlayerService.NOTIFY_PREVIOUS);
        assertChange(2, service);
    }

    void assertButtons(PlayerService service, int pauseVisibility, int playVisibility, int image) {
        assertEquals(pauseVisibility, notificationView(service, R.id.player_pause).getVisibility());
        assertEquals(playVisibility, notificationView(service, R.id.player_play).getVisibility());
        // Robolectric records which resource a drawable came from, so this checks the image the
        // service set on the preview button.
        assertEquals(image, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pauseThenPlayResumesWhereItPausedAndSwapsButtons() {
        PlayerService service = start(tracks, 0, "list").get();
        // No preview is open here, so a plain button is installed for the service to update.
        PreviewActivity.playPauseButton = new ImageButton(service);
        ShadowLooper.idleMainLooper(1090, MILLISECONDS);
        tap(PlayerService.NOTIFY_PAUSE);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertButtons(service, View.GONE, View.VISIBLE, R.mipmap.playys);
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        tap(PlayerService.NOTIFY_PLAY);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        // The 500 ms idled while paused do not advance the position, so play resumes at 1090.
        assertEquals(1090, PlayerService.mediaPlayer.getCurrentPosition());
        assertButtons(service, View.VISIBLE, View.GONE, R.mipmap.pausse);
    }

    @Test
    public void closeEndsTheProcessWithStatusZero() {
        start(tracks, 0, "list");
        // An array so the anonymous SecurityManager can record the exit code.
        int[] status = {-1};
        SecurityManager host = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allowing every permission lets the test reinstall the host manager afterwards; only
            // exit is intercepted.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // Throwing stops the exit so the JVM running the tests survives; the exception
                // unwinds to the catch below.
                throw new SecurityException("exit " + code);
            }
        });
        try {
            tap(PlayerService.NOTIFY_CLOSE);
        } catch (RuntimeException exit) {
            // the recorded exit
        } finally {
            System.setSecurityManager(host);
        }
        assertEquals(0, status[0]);
    }

    @Test
    public void notificationTapOpensPreviewThatTogglesPlayback() {
        PlayerService service = start(tracks, 1, "list").get();
        PreviewActivity preview = open(service).get();
        assertEquals("Song 1", text(preview.findViewById(R.id.preview_track_name)));
        assertEquals("lyrics 1", text(preview.findViewById(R.id.preview_lyrics)));
        PreviewActivity.playPauseButton.performClick();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        PreviewActivity.playPauseButton.performClick();
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void boundCallsChangeSeekAndToggle() {
        ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class, intent(tracks, 0, "list")).create();
        // onBind is called before startCommand: the binder works with no queue loaded, and
        // maxDurations reports 0.
        PlayerService bound = ((PlayerService.PlayerBinder) controller.get().onBind(null)).getService();
        assertEquals(0, bound.maxDurations());
        controller.startCommand(0, 1);
        bound.changeTrack(2);
        ShadowLooper.idleMainLooper();
        assertChange(2, bound);
        bound.seekPosition(1500);
        ShadowLooper.idleMainLooper();
        assertEquals(1500, bound.currentPositions());
        // Called with the current position, the first call returns false and the second returns
        // true with the player playing again.
        assertFalse(bound.mPausePlay(bound.currentPositions()));
        assertTrue(bound.mPausePlay(1500));
        assertTrue(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void secondStartAndDestroyKeepOnePlayerAndOneReceiver() {
        ServiceController<PlayerService> controller = start(tracks, 0, "list");
        MediaPlayer first = PlayerService.mediaPlayer;
        // A second start with a two-track queue must release the first player, leaving it in the
        // END state, and keep a single receiver for notification actions.
        controller.get().onStartCommand(intent(new ArrayList<>(tracks.subList(1, 3)), 1, "list"), 0, 2);
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        Intent next = new Intent(PlayerService.NOTIFY_NEXT);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(next).size());
        controller.destroy();
        // Destroy clears the static player and unregisters the receiver.
        assertNull(PlayerService.mediaPlayer);
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(next).size());
    }

    @Test
    public void offlineUsesLiteralPathsEverywhere() {
        // The offline screen plays literal paths, with the space unencoded, on start, on next and
        // on completion.
        start(tracks, 0, "offline");
        assertEquals("http://localhost/song 0.mp3", source());
        tap(PlayerService.NOTIFY_NEXT);
        assertEquals("http://localhost/song 1.mp3", source());
        // Track 1 lasts 60001 ms, so this ends it and playback moves to track 2.
        ShadowLooper.idleMainLooper(60003, MILLISECONDS);
        assertEquals("http://localhost/song 2.mp3", source());
    }

    @Test
    public void mainPicksRandomIndexesInRangeAndNamesOneTrack() {
        PlayerService service = start(tracks, 0, "main").get();
        Set<Integer> chosen = new HashSet<>();
        // Clears the start's broadcasts so the loop sees only its own.
        sent();
        for (int i = 0; i < 30; i++) {
            service.changeTrack(0);
            // Idling longer than any track ends whichever one is playing; on the main screen the
            // next index is picked at random.
            ShadowLooper.idleMainLooper(60003, MILLISECONDS);
            for (Intent sent : sent()) {
                int select = sent.getIntExtra("SELECT", -1);
                assertTrue(select >= 0 && select < 3);
                assertEquals("id" + select, sent.getStringExtra("TRACKID"));
                chosen.add(select);
            }
        }
        // With 30 random picks among three tracks, seeing only one distinct index is very
        // unlikely.
        assertTrue(chosen.size() > 1);
    }
}
