/*
 * Drives the playlist screen the way the launcher starts it, on a small fixed screen so the list
 * must scroll. Views are read after frame() lets layout run. Row views are reached through row(),
 * which scrolls first, because off-screen rows have no view. Mode changes are checked three ways:
 * in the toast, in the button tint compared with the play button, and in the saved preferences.
 * The menus are read back after a refresh. Two tests recreate the activity through the controller
 * and check that the list position and the track info dialog come back.
 */
package com.syneren.kalimosodo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The playlist screen as the launcher starts it: its first look, the shuffle and repeat controls,
 * the options and context menus, and a recreation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h400dp")
public class ScreenTest {

    /**
     * Kept so the activity can be recreated. After a recreation, screen is reassigned to the new
     * instance.
     */
    private ActivityController<Audio481221> controller;
    private Audio481221 screen;

    @Before
    public void start() {
        Host.install();
        controller = Host.launch(null);
        screen = controller.get();
        frame();
    }

    @Test
    public void firstScreenShowsTitleRowsAndIdleControls() {
        assertEquals("Kalimosodo Audio", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        // Four rows: two assets, the live stream and the remote file.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("First Tone", text(row(0), R.id.row_title));
        assertEquals("A short tone at 440 Hz", text(row(0), R.id.row_description));
        assertEquals("Live Stream", text(row(2), R.id.row_title));
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat,
                R.id.seekbar}) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_total));
    }

    @Test
    public void shuffleAndRepeatControlsShowSaveAndToastTheMode() {
        ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        ImageButton play = screen.findViewById(R.id.play);
        // The play button's tint serves as the "active" colour. A differing shuffle tint means
        // shuffle is off at start.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertEquals("SHUFFLE", saved("PLAYLIST_MODE"));

        // Repeat cycles on each click: the first click gives one track with the repeat-one icon,
        // and the second gives all tracks with the repeat icon.
        repeat.performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
        repeat.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("ALL_TRACKS", saved("REPEAT_MODE"));

        Menu menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // Changes made through the menu must save the same preference values and reset the shuffle
        // tint as the buttons do.
        menu.performIdentifierAction(R.id.shuffle_mode_off, 0);
        menu.performIdentifierAction(R.id.repeat_mode_single, 0);
        assertEquals("SEQUENTIAL", saved("PLAYLIST_MODE"));
        assertEquals("ONE_TRACK", saved("REPEAT_MODE"));
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        // A fresh menu() call makes the screen prepare the menu again, so the checked items
        // reflect the new modes.
        menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareFromTheMenuAndFromARowsContextMenu() {
        // The options menu shares the app title. Row shares use the track title, and the remote
        // row also appends its URI.
        menu().performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Kalimosodo Audio", sharedText());

        chooseFromContextMenu(1, "Share");
        assertEquals("Listening to Second Tone", sharedText());
        chooseFromContextMenu(3, "Share");
        assertEquals("Listening to Remote Tone http://localhost:8765/tone.wav", sharedText());
    }

    @Test
    public void goToCurrentTrackToasts() {
        menu().performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listPositionAndTrackInfoDialogSurviveRecreation() {
        chooseFromContextMenu(0, "Track info");
        // Lets the track info load finish so its dialog, not the progress, is the latest one.
        Host.settle();
        assertTrackInfoShown();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Scrolls so row 2 is at the top: the small screen leaves rows 0 and 1 above it.
        row(2);
        assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());

        screen = Host.recreate(controller);
        Host.settle();
        frame();
        list = screen.findViewById(R.id.recycler);
        // Only the first visible row is required after recreation, since the restored scroll may
        // leave it partly shown.
        assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        assertTrackInfoShown();
    }

    @Test
    public void aTrackInfoStillReadingSurvivesRecreation() {
        chooseFromContextMenu(0, "Track info");
        // Recreates while the info is still loading, with no settle before it, so the result must
        // still reach the new screen.
        screen = Host.recreate(controller);
        Host.settle();
        assertTrackInfoShown();
    }

    private static void assertTrackInfoShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.title_text).startsWith("First Tone"));
        assertEquals("A short tone at 440 Hz", text(dialog.getWindow().getDecorView(), R.id.description_text));
        // The heading is hidden because an asset has no stream statistics.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    /** Long-presses a row and picks the context menu item with that title. */
    private void chooseFromContextMenu(int row, String title) {
        // Robolectric shows a context menu as an AlertDialog whose list items are the MenuItems,
        // matched here by title.
        assertTrue(row(row).performLongClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                shadowOf(items).performItemClick(i);
                // Runs the selected item's work on the main looper before the caller checks its
                // effects.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no item has that title, so a renamed item fails here with a clear
        // message.
        throw new AssertionError("no context menu item " + title);
    }

    /** Scrolls the list to the row and returns the row's view. */
    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        frame();
        // Returns null if the row is still off screen after the scroll.
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Lets a frame pass, so that views are laid out. */
    private static void frame() {
        // 50 ms of looper time lets the posted layout and drawing passes run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The toolbar's options menu as the screen last prepared it. */
    private Menu menu() {
        // Forces the menu to be prepared again, so its checked states match the current modes.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private String sharedText() {
        // Takes the next started activity, so each share is checked against its own intent.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String saved(String key) {
        // Reads the preferences file the screen saves its modes to. A missing key gives null.
        return screen.getSharedPreferences("com.syneren.kalimosodo.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
