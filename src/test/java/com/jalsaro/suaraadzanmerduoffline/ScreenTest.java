/*
 * Launches the audio screen through AppHost and checks what the user meets: the title, the rows,
 * idle playback controls, the shuffle and repeat indicators and how they survive reopening, share
 * texts, the toast for a missing current track, and the controls panel's fade. The indicators show
 * "on" by carrying the same color filter as the play button, so tint() compares color filters with
 * equals. drawableId() reads which drawable resource an icon came from. text() reads a TextView
 * under any parent.
 */
package com.jalsaro.suaraadzanmerduoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** The audio screen as the user opens and uses it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private final AppHost host = new AppHost();

    @Test
    public void opensWithEveryTrackAndIdleControls() {
        Audio213002 activity = host.launch().get();

        assertEquals("Suara Adzan Merdu", activity.getActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // All three tracks are laid out as children.
        assertEquals(3, list.getChildCount());
        assertEquals("Adzan Subuh", text(list.getChildAt(2), R.id.title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // Both time readouts show 0:00 while nothing plays.
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_total));
        // Both modes are off: the indicators are dimmed, unlike the play button.
        assertNotEquals(tint(activity, R.id.play), tint(activity, R.id.indicator_shuffle));
        assertNotEquals(tint(activity, R.id.play), tint(activity, R.id.indicator_repeat));
    }

    @Test
    public void shuffleAndRepeatModesAreShownAndKeptAcrossReopening() {
        ActivityController<Audio213002> first = host.launch();
        Audio213002 activity = first.get();

        // One click turns shuffle on: a toast appears and the indicator takes the play button's
        // tint.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(tint(activity, R.id.play), tint(activity, R.id.indicator_shuffle));
        // From off, one click on repeat goes to repeating the current track and shows the
        // repeat-one icon.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableId(activity, R.id.indicator_repeat));
        // The first activity is destroyed, so the reopened screen can show these modes only if
        // they outlived it.
        first.pause().stop().destroy();

        Audio213002 reopened = host.launch().get();
        assertEquals(tint(reopened, R.id.play), tint(reopened, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableId(reopened, R.id.indicator_repeat));
        Menu menu = shadowOf(reopened).getOptionsMenu();
        // Called by hand so that the checked states in the shadow's menu reflect the current
        // modes.
        reopened.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        // The menu sets the same modes as the indicators. Shuffle off removes the tint, and repeat
        // all shows the plain repeat icon, still tinted.
        shadowOf(reopened).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(reopened).clickMenuItem(R.id.repeat_mode_all);
        reopened.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertNotEquals(tint(reopened, R.id.play), tint(reopened, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableId(reopened, R.id.indicator_repeat));
        assertEquals(tint(reopened, R.id.play), tint(reopened, R.id.indicator_repeat));
    }

    @Test
    public void shareNamesTheScreenTheChosenRowOrThePlayingTrack() {
        Audio213002 activity = host.launch().get();

        // With no row chosen and nothing playing, the share text names the screen.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Suara Adzan Merdu", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Long-presses row 1. Share is the last entry of its dialog, so its index is count − 1.
        AlertDialog menu = AppHost.longPress(activity, 1);
        int last = menu.getListView().getAdapter().getCount() - 1;
        assertEquals("Share", menu.getListView().getAdapter().getItem(last).toString());
        shadowOf(menu).clickOnItem(last);
        assertEquals("Listening to Adzan Madinah",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(2).performClick();
        // Clicking row 2 and advancing 100 ms makes that track the one the share text names.
        host.advance(100);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Adzan Subuh",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        Audio213002 activity = host.launch().get();

        // With nothing playing, the menu item only toasts.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void controlsPanelHidesOnceItsFadeHasRun() throws Exception {
        Audio213002 activity = host.launch().get();
        View panel = activity.findViewById(R.id.music_controls);
        // The private fadeAnimation field is read by reflection. Running it for 400 ms must leave
        // the panel GONE.
        Field fade = SlidingPanel.class.getDeclaredField("fadeAnimation");
        fade.setAccessible(true);
        panel.startAnimation((Animation) fade.get(panel));
        host.advance(400);
        assertEquals(View.GONE, panel.getVisibility());
    }

    /**
     * Reads the text of the TextView with that id under parent.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Compared with equals, so on and off are told apart by whether the filter matches the play
     * button's.
     */
    private static Object tint(Audio213002 activity, int id) {
        return ((ImageView) activity.findViewById(id)).getColorFilter();
    }

    /**
     * Reads the resource id the shadow records the icon's drawable was created from.
     */
    private static int drawableId(Audio213002 activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
