/*
 * Drives Player's own screens through its key, touch and menu handlers under Robolectric, then
 * reads fragments, dialogs, started activities, broadcasts and window flags to check what a user
 * would see. Each test starts from preferences written by setPrefs and reloaded into AppSettings,
 * with the CMS address on a local port that was opened and closed again. Every Player started
 * through start is kept in players so that forgetSettings can pause, stop and destroy it before
 * settings are reset. Guarded menu items go through the password dialog, which enterPassword fills
 * in and confirms.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import uk.org.galrivio.PlayerTestCase;
import uk.org.galrivio.log.LogEntry;
import uk.org.galrivio.wizard.CmsConnectActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;

/** Player's own screens, opened from its keys and options menu, as a user reaches them. */
public class ScreenMenuTest extends PlayerTestCase {
    private Context context;
    private String server;
    private final List<ActivityController<Player>> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Binding port 0 yields a free port; the socket closes at once, so the address names a
        // port this test no longer holds.
        try (ServerSocket closed = new ServerSocket(0)) {
            server = "http://127.0.0.1:" + closed.getLocalPort();
        }
        // settingsPassword is empty so menus open without the dialog unless a test sets one.
        setPrefs("serverAddress", server, "displayName", "Lobby screen", "updateStartWindow", "08:30",
                "updateEndWindow", "17:00", "actionBarDisplayDuration", "5", "settingsPassword", "");
    }

    /** Stops the players started; settings are process-wide: leave them as a fresh install has them. */
    @After
    public void forgetSettings() {
        for (ActivityController<Player> player : players) {
            player.pause().stop().destroy();
        }
        resetSettings(context);
    }

    /**
     * Takes key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private void setPrefs(String... pairs) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (int i = 0; i < pairs.length; i += 2) {
            editor.putString(pairs[i], pairs[i + 1]);
        }
        editor.commit();
        // Committed preferences take effect only once reloaded into AppSettings with the force
        // flag.
        AppSettings.loadSettings(PreferenceManager.getDefaultSharedPreferences(context), context, true);
    }

    /**
     * Runs only tasks already due on the main looper; its clock does not move.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Player startPlayer() {
        return start(Robolectric.buildActivity(Player.class).setup()).get();
    }

    /**
     * Idles first so work posted during setup has run before the test acts.
     */
    private ActivityController<Player> start(ActivityController<Player> player) {
        idle();
        players.add(player);
        return player;
    }

    /**
     * Finds the dialog by its fragment tag, types the password and presses the positive button;
     * with no dialog showing the fragment is null and this throws NullPointerException.
     */
    private void enterPassword(Player player, String password) {
        PasswordDialogFragment fragment = (PasswordDialogFragment) player.getFragmentManager().findFragmentByTag("SettingsPasswordDialog");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ((EditText) dialog.findViewById(R.id.settings_password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void keyIShowsTheStatusFilledFromLiveState() {
        // Registered as 100 blocks with 25 free and 25 available, which the status shows as 25.0%.
        ShadowStatFs.registerStats(FileManager.getStoragePath(context), 100, 25, 25);
        // run is called directly so the log line exists before the status text is built.
        new LogEntry(context, LogEntry.LEVEL_ERROR, "ScreenTest", "a recent line").run();
        // Disabled, the status shows Registered: false and the register error text.
        AppState.setEnabled(false);
        Player player = startPlayer();

        player.onKeyUp(KeyEvent.KEYCODE_I, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_I));
        idle();

        InfoScreenDialog dialog = (InfoScreenDialog) player.getFragmentManager().findFragmentByTag("InfoScreenDialog");
        String status = ((TextView) dialog.getDialog().findViewById(R.id.infoscreen_text)).getText().toString();
        String problem = ((TextView) dialog.getDialog().findViewById(R.id.infoscreen_error_text)).getText().toString();
        Bounds size = player.displayManager.getDisplaySize();
        // Each line is matched as a substring, including its own trailing spaces and newline.
        for (String line : new String[] {
                "CMS Address: " + server + " (XMR N/A) \n",
                "Storage: Internal Storage. 25.0%\n",
                "Display Name: Lobby screen\n",
                "Registered: false\n",
                "Screen Size: " + size.getWidth() + " x " + size.getHeight() + "\n",
                "Method: ScreenTest. Message: a recent line. \n",
                "Update Window: 08:30 - 17:00\n"}) {
            assertTrue(line + " in\n" + status, status.contains(line));
        }
        assertEquals(context.getString(R.string.infoscreen_dialog_register_error), problem);
    }

    @Test
    public void aboutShowsTheVersion() {
        Player player = startPlayer();
        shadowOf(player).clickMenuItem(R.id.about);
        idle();

        AboutDialog about = (AboutDialog) player.getFragmentManager().findFragmentByTag("AboutScreenDialog");
        String header = ((TextView) about.getDialog().findViewById(R.id.aboutscreen_dialog_header)).getText().toString();
        // Expects the app name followed by version name 1.0 and code 1 in brackets.
        assertEquals(context.getString(R.string.app_name) + " 1.0 (1)", header);
    }

    @Test
    public void aSetPasswordGuardsSettingsConnectLicenceAndSystemMenus() {
        setPrefs("settingsPassword", "secret");
        Player player = startPlayer();
        // Clears any activity Player started during setup, so later reads see only what the menu
        // starts.
        shadowOf(player).getNextStartedActivity();
        int[] items = {R.id.settings, R.id.connectWizard, R.id.licence_check, R.id.system_menu};
        String[] opens = {SettingsActivity.class.getName(), CmsConnectActivity.class.getName(), LicenceCheckActivity.class.getName(), android.provider.Settings.ACTION_SETTINGS};
        for (int i = 0; i < items.length; i++) {
            // A wrong and an empty password must each leave the item unopened.
            for (String wrong : new String[] {"guess", ""}) {
                shadowOf(player).clickMenuItem(items[i]);
                idle();
                // The click alone starts nothing: the dialog comes first.
                assertNull(shadowOf(player).getNextStartedActivity());
                enterPassword(player, wrong);
                assertNull(opens[i], shadowOf(player).getNextStartedActivity());
            }
            shadowOf(player).clickMenuItem(items[i]);
            idle();
            enterPassword(player, "secret");
            Intent next = shadowOf(player).getNextStartedActivity();
            // Activity items are compared by class name; the system menu starts an action intent
            // with no component, so its action is compared instead.
            assertEquals(opens[i], next.getComponent() != null ? next.getComponent().getClassName() : next.getAction());
        }
    }

    @Test
    public void withoutPasswordKeySOpensSettingsAtOnce() {
        Player player = startPlayer();
        shadowOf(player).getNextStartedActivity();
        player.onKeyUp(KeyEvent.KEYCODE_S, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_S));
        assertEquals(SettingsActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePasswordDialogStillOpensItsScreenAfterTheActivityIsRecreated() {
        setPrefs("settingsPassword", "secret");
        // Kept as a controller so that the same activity can be recreated.
        ActivityController<Player> controller = start(Robolectric.buildActivity(Player.class).setup());
        controller.get().onKeyUp(KeyEvent.KEYCODE_S, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_S));
        idle();

        // Recreation replaces the activity; the restored dialog must still open the screen it was
        // shown for.
        controller.recreate();
        idle();
        Player player = controller.get();
        // Clears whatever the recreated activity started on its own.
        shadowOf(player).getNextStartedActivity();
        enterPassword(player, "secret");
        assertEquals(SettingsActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void touchShowsTheBarsForTheSetDurationAndHideNavHidesThem() {
        Player player = startPlayer();
        View decor = player.getWindow().getDecorView();
        // The flags Player sets while the bars are hidden.
        int hidden = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A touch clears all flags, showing the bars.
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());
        // The repeating heartbeat, every actionBarDisplayDuration seconds, hides them again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(hidden, decor.getSystemUiVisibility());

        // Touch shows the bars again; hide_nav hides them at once, without waiting for the
        // heartbeat.
        player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(player).clickMenuItem(R.id.hide_nav);
        assertEquals(hidden, decor.getSystemUiVisibility());

        // Clears earlier starts so the next read sees only the system menu's intent.
        shadowOf(player).getNextStartedActivity();
        shadowOf(player).clickMenuItem(R.id.system_menu);
        assertEquals(android.provider.Settings.ACTION_SETTINGS, shadowOf(player).getNextStartedActivity().getAction());
    }

    @Test
    public void inRemoteModeATouchBroadcastsTheConfiguredIntent() {
        // Mode 2 broadcasts the configured intent on touch; after the bar comes an extra name and
        // value split by a comma.
        setPrefs("actionBarMode", "2", "actionBarIntent", "com.example.SHOW_MENU|from,player");
        Player player = startPlayer();
        player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The first broadcast the application recorded is the one the touch sent.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.example.SHOW_MENU", sent.getAction());
        assertEquals("player", sent.getStringExtra("from"));
    }
}
