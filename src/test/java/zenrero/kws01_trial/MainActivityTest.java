/*
 * Robolectric tests that drive MainActivity through its buttons, seek bar, back key, lifecycle and
 * failing assets, and check the track title, seek bar, play icon and the shadowed MediaPlayer.
 * Before each test, every track asset is registered with ShadowMediaPlayer under a key built from
 * its file offset, with a duration in milliseconds, so that prepare and playback in the activity
 * behave as on a device. Each test calls launch first, then clicks views and advances the main
 * looper's clock, so that posted seek bar updates and completion callbacks run.
 */
package zenrero.kws01_trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The MediaPlayer most recently created by the activity, set by the create listener; it is
     * replaced whenever a new player is built.
     */
    private MediaPlayer player;
    /**
     * Drives the activity's lifecycle steps, such as pause, stop, restart and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Tells the host's MediaPlayer each track's length, read from the 32 kbit/s mp3 as a device would. */
    @Before
    public void tellTrackLengths() throws Exception {
        // Makes every file descriptor data source a string keyed only by its start offset, so that
        // the source the activity opens matches the key registered below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        for (int n = 1; n <= 3; n++) {
            AssetFileDescriptor afd = assets.openFd(n + ".mp3");
            // Duration in ms is bytes * 8 / 32, the bit count over 32 bits per millisecond; for
            // example, 12000 bytes gives 3000 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                    new ShadowMediaPlayer.MediaInfo((int) (afd.getLength() * 8 / 32), 0));
            afd.close();
        }
        // Must run before any launch so that the player built during create is captured.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
    }

    private void launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("zenrero.kws01_trial");
        // Confirms that the manifest's launcher entry resolves to MainActivity before the activity
        // is built from that intent.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, so the first track is already
        // loaded.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void advance(int ms) {
        // Runs every main-looper task due within the given time, which is what moves the seek bar
        // and fires track completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.trackTitletextView)).getText().toString();
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.seekBar1);
    }

    private int playIcon() {
        ImageButton play = activity.findViewById(R.id.imgbtn_play);
        // Returns the drawable resource id, so the play and stop icons can be compared with R
        // constants.
        return shadowOf(play.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startLoadsTrackOneStopped() {
        launch();
        assertEquals("Tone A4 (440 Hz)", title());
        // A maximum of 3 matches track one's 3000 ms length, so the seek bar counts whole seconds.
        assertEquals(3, seekBar().getMax());
        assertEquals(R.drawable.btn_play, playIcon());
        assertFalse(player.isPlaying());
    }

    @Test
    public void playPausesAndResumesWithIconAndSeekBar() {
        launch();
        click(R.id.imgbtn_play);
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.btn_stop, playIcon());
        advance(2000);
        // 2000 ms of playback gives progress 2, one step per second.
        assertEquals(2, seekBar().getProgress());

        click(R.id.imgbtn_play);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.btn_play, playIcon());
        int pausedAt = player.getCurrentPosition();

        click(R.id.imgbtn_play);
        assertTrue(player.isPlaying());
        // Resuming keeps the paused position and does not restart the track.
        assertEquals(pausedAt, player.getCurrentPosition());
        assertEquals(R.drawable.btn_stop, playIcon());
    }

    @Test
    public void nextLoadsFollowingTrackAndWrapsToTrackOne() {
        launch();
        click(R.id.imgbtn_next);
        assertEquals("Tone C#5 (554 Hz)", title());
        // Track two is 4 s long, and moving to it while stopped leaves it stopped.
        assertEquals(4, seekBar().getMax());
        assertFalse(player.isPlaying());
        click(R.id.imgbtn_next);
        // Three presses from track one pass the last track and wrap back to the first.
        click(R.id.imgbtn_next);
        assertEquals("Tone A4 (440 Hz)", title());

        click(R.id.imgbtn_play);
        click(R.id.imgbtn_next);
        assertEquals("Tone C#5 (554 Hz)", title());
        // Moving on while playing keeps the new track playing.
        assertTrue(player.isPlaying());
    }

    @Test
    public void prevRewindsThenGoesBackButNotBeforeTrackOne() {
        launch();
        // On track one at position zero, prev stays on track one.
        click(R.id.imgbtn_prev);
        assertEquals("Tone A4 (440 Hz)", title());

        click(R.id.imgbtn_play);
        advance(2000);
        click(R.id.imgbtn_prev);
        // Runs the tasks posted by the rewind so that the seek bar shows the new position.
        advance(0);
        assertEquals("Tone A4 (440 Hz)", title());
        assertEquals(0, player.getCurrentPosition());
        assertEquals(0, seekBar().getProgress());

        click(R.id.imgbtn_next);
        advance(500);
        // After only 500 ms into track two, prev goes back a track rather than rewinding, whereas
        // 2000 ms into track one it rewound.
        click(R.id.imgbtn_prev);
        assertEquals("Tone A4 (440 Hz)", title());
        assertTrue(player.isPlaying());
    }

    @Test
    public void draggingSeekBarMovesPlaybackAndPausesUpdates() {
        launch();
        click(R.id.imgbtn_play);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar()).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar());
        advance(1000);
        // While the user holds the thumb, timed updates leave progress untouched even though
        // playback moves on.
        assertEquals(0, seekBar().getProgress());

        seekBar().setProgress(2);
        listener.onStopTrackingTouch(seekBar());
        advance(1000);
        // Releasing at progress 2 seeks to 2000 ms, and one more second reaches 3000.
        assertEquals(3000, player.getCurrentPosition());
        assertEquals(3, seekBar().getProgress());
    }

    @Test
    public void endOfTrackMovesOnUnlessLast() {
        launch();
        click(R.id.imgbtn_play);
        // 3100 ms passes track one's 3000 ms end, so completion loads track two and keeps playing.
        advance(3100);
        assertEquals("Tone C#5 (554 Hz)", title());
        assertTrue(player.isPlaying());

        click(R.id.imgbtn_next);
        advance(5100);
        assertEquals("Tone E5 (659 Hz)", title());
        // At the end of the last track, playback stops on that track, and the icon returns to play
        // until it is pressed again.
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.btn_play, playIcon());
        click(R.id.imgbtn_play);
        assertTrue(player.isPlaying());
    }

    @Test
    public void infoButtonOpensVersionScreen() {
        launch();
        click(R.id.imgbtn_info);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), started.getComponent().getClassName());
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, started).setup().get();
        // The intent from the info button is enough to build InfoActivity without it finishing.
        assertFalse(info.isFinishing());
    }

    @Test
    public void backKeyAsksWhilePlayingElseCloses() {
        launch();
        click(R.id.imgbtn_play);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // While playing, back shows a confirm dialog instead of closing.
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        advance(0);
        // The negative button sends the task to the background and leaves playback running.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertTrue(player.isPlaying());
        assertFalse(activity.isFinishing());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        advance(0);
        // The positive button finishes the activity.
        assertTrue(activity.isFinishing());

        launch();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With a fresh, stopped activity, back closes the activity at once without a dialog.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void seekBarStopsWhileHiddenAndResumesOnReturn() {
        launch();
        click(R.id.imgbtn_play);
        click(R.id.imgbtn_play);
        // Three clicks toggle play, pause and play, so the player ends up playing.
        click(R.id.imgbtn_play);
        controller.pause().stop();
        advance(2000);
        // While the activity is stopped, the seek bar is not updated, though the player keeps
        // playing.
        assertEquals(0, seekBar().getProgress());
        assertTrue(player.isPlaying());

        controller.restart().resume();
        advance(100);
        // After restart and resume, updates pick up the 2 s played while hidden.
        assertEquals(2, seekBar().getProgress());

        controller.pause().stop().destroy();
        // Destroy releases the player, moving its shadow to the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    /** Its asset manager holds none of the app's assets, so no mp3 can be opened. */
    public static class NoMp3Activity extends MainActivity {
        @Override
        public AssetManager getAssets() {
            // The system asset manager lacks the app's mp3 files, so opening one fails.
            return Resources.getSystem().getAssets();
        }
    }

    /** Once its layout is set, its resources hold none of the app's assets, so no tracklist.txt. */
    public static class NoTrackListActivity extends MainActivity {
        /**
         * Stays false until the layout is inflated, so the layout still comes from the app's
         * resources.
         */
        private boolean layoutSet;

        @Override
        public void setContentView(int layoutResID) {
            super.setContentView(layoutResID);
            layoutSet = true;
        }

        @Override
        public Resources getResources() {
            // Only lookups made after the layout is set see system resources, so reading the track
            // list fails while the views exist.
            return layoutSet ? Resources.getSystem() : super.getResources();
        }
    }

    @Test
    public void unreadableAssetsShowToastAndClose() {
        // Only create is run, because the activity is already finishing from onCreate.
        MainActivity noList = Robolectric.buildActivity(NoTrackListActivity.class).create().get();
        assertEquals("トラックリストファイルの読込に失敗しました", ShadowToast.getTextOfLatestToast());
        assertTrue(noList.isFinishing());

        // Here the track list loads, and the failure comes from opening the mp3, later in setup.
        MainActivity noMp3 = Robolectric.buildActivity(NoMp3Activity.class).setup().get();
        assertEquals("mp3ファイルの読込に失敗しました", ShadowToast.getTextOfLatestToast());
        assertTrue(noMp3.isFinishing());
    }

    @Test
    public void trackListTimeAndNumberStrings() {
        launch();
        TrackList list = new TrackList(activity);
        // 185 s is 3 min 5 s, each part padded to two digits.
        assertEquals("03:05", list.transPlayTime(185));
        // Formats the player's 3000 ms duration as 3 s.
        assertEquals("00:03", list.getTrackTime(player));
        click(R.id.imgbtn_play);
        advance(2000);
        assertEquals("00:02", list.getPlayingTime(player));
        list.setCurrentNum(3);
        // Track number 3 is padded to two digits.
        assertEquals("03", list.getCurrentNumString(true));
    }
}
