package de.mivivan.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import de.mivivan.PcStandInProcess;
import de.mivivan.R;
import de.mivivan.Robo;
import de.mivivan.activities.InitializeActivity;
import de.mivivan.activities.PauseActivity;
import de.mivivan.activities.PresentationActivity;
import de.mivivan.gui.DialogFactory;

/** Jobs 9 to 11: load the presentation, present it, pause. */
@RunWith(RobolectricTestRunner.class)
public class PresentationFlowTest {

    /**
     * Holds the generated presentation file; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final PcStandInProcess[] pc = new PcStandInProcess[1];
    private Activity home;

    @After
    public void tearDown() throws Exception {
        Robo.disconnect();
        if (pc[0] != null) {
            pc[0].close();
        }
    }

    private File talk() throws Exception {
        // The later asserts expect 4 pages and 5 steps in total: the first slide has two steps and
        // notes, and the third slide has a video.
        return PcStandInProcess.presentation(tmp.getRoot(), "Talk.pptx", "2:notes=Welcome|Say hi", "1", "1:video", "1");
    }

    private static void setPreference(String key, String value) {
        // commit writes synchronously, so the value is in place before the next activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    private InitializeActivity openInitialize() {
        home.findViewById(R.id.home_button_initialize).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(InitializeActivity.class.getName(), intent.getComponent().getClassName());
        // The intent comes from the home screen's click, so the screen gets exactly what home
        // passes.
        return Robolectric.buildActivity(InitializeActivity.class, intent).setup().get();
    }

    private void load() {
        InitializeActivity initialize = openInitialize();
        initialize.findViewById(R.id.initialize_pc_button_load).performClick();
        Robo.waitUntil("the presentation is loaded", () -> PresentationMgr.getInstance().getPresentation() != null);
        // Lets the main thread finish the posted UI updates that follow setting the presentation.
        Robo.idle(50);
    }

    @Test
    public void loadingShowsProgressAndSetsThePresentation() throws Exception {
        home = Robo.homeConnectedTo(pc, "--folder", talk().getPath());
        InitializeActivity initialize = openInitialize();
        assertEquals(initialize.getString(R.string.no_presentation), initialize.getTitle().toString());
        initialize.findViewById(R.id.initialize_pc_button_load).performClick();
        Robo.waitUntil("the presentation is loaded", () -> PresentationMgr.getInstance().getPresentation() != null);
        Robo.idle(50);

        ProgressBar progress = (ProgressBar) initialize.findViewById(R.id.initialize_pc_progress_bar);
        // Both values equal sizeFull, 5, so progress counts steps rather than pages.
        assertEquals(5, progress.getMax());
        assertEquals(5, progress.getProgress());
        assertEquals(initialize.getString(R.string.presentation_initializer_successfully_initialized_presentation), ShadowToast.getTextOfLatestToast());
        Presentation presentation = PresentationMgr.getInstance().getPresentation();
        assertEquals(4, presentation.size());
        assertEquals(5, presentation.sizeFull());
        // The title changes to the file name without its extension.
        assertEquals("Talk", initialize.getTitle().toString());
        assertEquals(R.drawable.ic_home_presentation_on, Robo.icon(home, R.id.home_button_presentation));
        pc[0].awaitLine("init 4 pages");
        assertEquals("time gaps 1000 0 page=0 step=0 screen=normal video=paused", pc[0].findLine("time gaps"));

        // Saving is refused with a toast, and the loaded presentation stays in place.
        initialize.findViewById(R.id.initialize_pc_button_save).performClick();
        assertEquals(initialize.getString(R.string.presentations_can_only_be_saved_in_the_premium_version), ShadowToast.getTextOfLatestToast());

        // A view built anew for the same fragment, as a tab does, shows the icon again.
        FragmentManager fragments = initialize.getSupportFragmentManager();
        Fragment pcFragment = fragments.findFragmentById(R.id.initialize_content);
        // executePendingTransactions runs each transaction at once, so the view really is
        // destroyed and built again before the check.
        fragments.beginTransaction().detach(pcFragment).commit();
        fragments.executePendingTransactions();
        fragments.beginTransaction().attach(pcFragment).commit();
        fragments.executePendingTransactions();
        assertNotNull(((ImageView) initialize.findViewById(R.id.initialize_pc_imageView)).getDrawable());
    }

    @Test
    public void cancellingALoadSendsCancelAndSetsNothing() throws Exception {
        // Set before the home screen opens so the load reads it.
        setPreference("timeGapBetween", "1");
        home = Robo.homeConnectedTo(pc, "--folder", talk().getPath());
        InitializeActivity initialize = openInitialize();
        Button load = (Button) initialize.findViewById(R.id.initialize_pc_button_load);
        load.performClick();
        ProgressBar progress = (ProgressBar) initialize.findViewById(R.id.initialize_pc_progress_bar);
        // Cancelling only after the first slide arrives makes sure the load is in progress and the
        // button has turned into cancel.
        Robo.waitUntil("the first slide arrives", () -> progress.getProgress() >= 1);
        assertEquals(initialize.getString(R.string.cancel), load.getText().toString());
        load.performClick();
        assertEquals(initialize.getString(R.string.fragment_initialize_pc_initialization_got_cancelled), ShadowToast.getTextOfLatestToast());
        pc[0].awaitLine("cancel");
        // The initializer is cleared from a background thread, so the test waits for it and then
        // idles so the button text is reset.
        Robo.waitUntil("the loader ends", () -> PresentationMgr.getInstance().getPresentationInitializer() == null);
        Robo.idle(100);
        assertNull(PresentationMgr.getInstance().getPresentation());
        assertEquals(initialize.getString(R.string.initialize_pc_load_pc_presentation), load.getText().toString());
    }

    @Test
    public void aPcWithoutPresentationAndABrokenTransferShowTheirToasts() throws Exception {
        home = Robo.homeConnectedTo(pc);
        InitializeActivity initialize = openInitialize();
        initialize.findViewById(R.id.initialize_pc_button_load).performClick();
        String none = initialize.getString(R.string.presentation_initializer_please_select_a_presentation_in_the_pc_application);
        Robo.waitUntil(none, () -> none.equals(ShadowToast.getTextOfLatestToast()));
        Robo.disconnect();
        pc[0].close();

        setPreference("timeGapBetween", "1");
        home = Robo.homeConnectedTo(pc, "--folder", talk().getPath());
        initialize = openInitialize();
        initialize.findViewById(R.id.initialize_pc_button_load).performClick();
        ProgressBar progress = (ProgressBar) initialize.findViewById(R.id.initialize_pc_progress_bar);
        Robo.waitUntil("the first slide arrives", () -> progress.getProgress() >= 1);
        pc[0].close();
        pc[0] = null;
        String error = initialize.getString(R.string.presentation_initializer_an_error_occured_while_initializing_please_try_again);
        Robo.waitUntil(error, () -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(PresentationMgr.getInstance().getPresentation());
    }

    @Test
    public void presentingStepsTheSlidesOnThePc() throws Exception {
        home = Robo.homeConnectedTo(pc, "--folder", talk().getPath());
        load();
        home.findViewById(R.id.home_button_presentation).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityController<PresentationActivity> controller = Robolectric.buildActivity(PresentationActivity.class, intent).setup();
        PresentationActivity activity = controller.get();
        assertEquals("start page=0 step=0 screen=normal video=paused", pc[0].awaitLine("start"));
        // The wake lock is taken when the presentation starts and must be released by the final
        // destroy.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        Gallery big = (Gallery) activity.findViewById(R.id.presentation_gallery_big);
        Gallery small = (Gallery) activity.findViewById(R.id.presentation_gallery_small);
        // Robolectric's clock stands still while a fling posts itself: let flings end at once.
        big.setAnimationDuration(0);
        small.setAnimationDuration(0);
        LinearLayout notes = (LinearLayout) activity.findViewById(R.id.presentation_linearLayout_notes);
        // The first slide has two note parts, shown as two child views.
        Robo.waitUntil("the notes show", () -> notes.getChildCount() == 2);
        assertEquals("Welcome", ((TextView) notes.getChildAt(0)).getText().toString());

        // Clicking the current item advances one step within page 0.
        shadowOf(big).performItemClick(0);
        assertEquals("next page=0 step=1 screen=normal video=paused", awaitNew("next"));
        shadowOf(big).performItemClick(1);
        assertEquals("page page=1 step=0 screen=normal video=paused", awaitNew("page"));
        Robo.waitUntil("the empty notes show", () -> activity.getString(R.string.fragment_presentation_notes_no_notes_inserted)
                .equals(((TextView) notes.getChildAt(0)).getText().toString()) && notes.getChildAt(1).getVisibility() == android.view.View.GONE);
        // Going back from page 1 lands on the last step of page 0, not on its first step.
        big.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(0, 0));
        assertEquals("previous page=0 step=1 screen=normal video=paused", awaitNew("previous"));
        // Gallery positions run over all 5 steps, so position 3 is page 2, step 0 (page 0 uses
        // positions 0 and 1).
        big.setSelection(3);
        assertEquals("page page=2 step=0 screen=normal video=paused", awaitNew("page"));

        // Clicking the video slide toggles playback, so the second click pauses it again.
        shadowOf(big).performItemClick(3);
        assertEquals("play video page=2 step=0 screen=normal video=playing", awaitNew("play video"));
        shadowOf(big).performItemClick(3);
        assertEquals("pause video page=2 step=0 screen=normal video=paused", awaitNew("pause video"));

        big.getOnItemLongClickListener().onItemLongClick(big, null, 3, 3);
        Robo.idle(50);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitNew("reset position");
        small.getOnItemLongClickListener().onItemLongClick(small, null, 0, 0);
        assertEquals(activity.getString(R.string.the_full_size_preview_is_only_in_the_premium_version_available), ShadowToast.getTextOfLatestToast());
        // Cleared so the following assert can only match a toast shown by the key event.
        ShadowToast.reset();
        // The volume key is consumed even though it only shows the premium toast.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(activity.getString(R.string.volume_button_support_is_only_in_the_premium_version_available), ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        Robo.idle(50);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitNew("stop");
        // Finishing alone does not release the wake lock; the pause, stop and destroy below do.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertFalse(wakeLock.isHeld());
    }

    private String awaitNew(String prefix) {
        // Clearing after each match stops a later wait for the same prefix, such as "page", from
        // returning an old line.
        String line = pc[0].awaitLine(prefix);
        pc[0].clearLines();
        return line;
    }

    @Test
    public void aLostConnectionClosesThePresentation() throws Exception {
        setPreference("wakeLock", "3");
        home = Robo.homeConnectedTo(pc, "--folder", talk().getPath());
        load();
        PresentationActivity activity = Robolectric.buildActivity(PresentationActivity.class).setup().get();
        pc[0].awaitLine("start");
        // WakeLock has no public getter for its flags, so the private field is read through
        // reflection.
        java.lang.reflect.Field flags = PowerManager.WakeLock.class.getDeclaredField("mFlags");
        flags.setAccessible(true);
        // With this preference, the lock must be a bright screen lock.
        assertEquals(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, flags.getInt(ShadowPowerManager.getLatestWakeLock()));
        pc[0].close();
        pc[0] = null;
        Robo.waitUntil("the screen closes", activity::isFinishing);
    }

    @Test
    public void pausingShowsTheChosenColourAndTogglesIt() throws Exception {
        setPreference("wakeLock", "1");
        home = Robo.homeConnectedTo(pc, "--folder", talk().getPath());
        load();
        // Clearing first means a null result below shows that starting the presentation took no
        // lock under this preference.
        ShadowPowerManager.clearWakeLocks();
        PresentationActivity presentation = Robolectric.buildActivity(PresentationActivity.class).setup().get();
        pc[0].awaitLine("start");
        assertNull(ShadowPowerManager.getLatestWakeLock());
        shadowOf(presentation).clickMenuItem(R.id.presentation_menu_pause);
        Intent intent = shadowOf(presentation).getNextStartedActivity();
        assertEquals("black", intent.getStringExtra("color"));
        PauseActivity black = Robolectric.buildActivity(PauseActivity.class, intent).setup().get();
        assertEquals("black page=0 step=0 screen=black video=paused", awaitNew("black"));

        // Switching colour starts a new pause screen with the other colour and finishes this one;
        // the PC sends one more black line first.
        black.changeColor(null);
        awaitNew("black");
        Intent whiteIntent = shadowOf(black).getNextStartedActivity();
        assertTrue(black.isFinishing());
        PauseActivity white = Robolectric.buildActivity(PauseActivity.class, whiteIntent).setup().get();
        assertEquals("white page=0 step=0 screen=white video=paused", awaitNew("white"));
        white.onBackPressed();
        // Back returns the PC screen to normal, yet the line still starts with the pause screen's
        // colour.
        assertEquals("white page=0 step=0 screen=normal video=paused", awaitNew("white"));
        assertTrue(white.isFinishing());

        // With "ask", the pause menu shows a colour dialog instead of starting the pause screen at
        // once.
        setPreference("screenColor", "ask");
        shadowOf(presentation).clickMenuItem(R.id.presentation_menu_pause);
        Robo.idle(50);
        assertNotNull(presentation.getSupportFragmentManager().findFragmentByTag(DialogFactory.DIALOG_TAG));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Robo.idle(20);
        // The negative button of the colour dialog chooses white.
        assertEquals("white", shadowOf(presentation).getNextStartedActivity().getStringExtra("color"));
    }
}
