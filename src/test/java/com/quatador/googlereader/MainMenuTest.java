package com.quatador.googlereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quatador.stubs.ReaderServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	private ReaderServer server;

	@Before
	public void setUp() throws Exception {
		server = StandIn.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Reads the latest dialog Robolectric recorded, so call it right after the step that shows the
	 * dialog. After the positive button is clicked, the main looper is idled so work the click
	 * posted runs before isFinishing is checked.
	 */
	private static void assertExitDialogCloses(MainMenu menu) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(MainMenu.NOT_AUTHENTICATED, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void launcherShowsRowsAndRowTappedWhileSignedOutShowsDialog() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.quatador.googlereader");
		assertEquals(MainMenu.class.getName(), launch.getComponent().getClassName());
		MainMenu menu = Robolectric.buildActivity(MainMenu.class, launch).setup().get();
		int[] rows = { R.id.All_Items, R.id.Starred_Items, R.id.Shared_by_you, R.id.Shared_by_friends, R.id.Liked_item };
		String[] words = { "All items", "Starred", "Shared by you", "Shared by friends", "Liked" };
		for (int i = 0; i < rows.length; i++)
			assertEquals(words[i], ((TextView) menu.findViewById(rows[i])).getText().toString());
		assertTrue(menu.findViewById(R.id.UnreadCheckBox) instanceof CheckBox);

		// StandIn.start cleared the static OAuth fields, so no one is signed in. A row tap is
		// therefore expected to give the exit dialog, not a new screen.
		menu.findViewById(R.id.Starred_Items).performClick();
		assertExitDialogCloses(menu);
	}

	@Test
	public void signInSavesTokensThenRowsOpenAndNewStartOpensNoPage() throws Exception {
		ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup();
		MainMenu menu = controller.get();
		Intent page = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString().startsWith(server.baseUrl() + "/accounts/OAuthAuthorizeToken?oauth_token="));

		StandIn.open(page.getDataString());
		controller.pause().stop().restart().start().resume();
		assertTrue(menu.getSharedPreferences(DisplayListOfLabelsAndFeeds.PREFS_NAME, 0).contains("oauth_token"));
		menu.findViewById(R.id.All_Items).performClick();
		assertEquals(DisplayListOfLabelsAndFeeds.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		// A second menu built after sign-in is expected to start nothing, because the saved token
		// is reused.
		MainMenu next = Robolectric.buildActivity(MainMenu.class).setup().get();
		assertNull(shadowOf(next).getNextStartedActivity());
	}

	@Test
	public void signInNotApprovedShowsDialogWhoseExitCloses() {
		ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup();
		assertEquals(Intent.ACTION_VIEW, shadowOf(controller.get()).getNextStartedActivity().getAction());
		// The authorize page is never fetched, so the request token stays unapproved. The resume
		// is then expected to end on the exit dialog.
		controller.pause().stop().restart().start().resume();
		assertExitDialogCloses(controller.get());
	}
}
