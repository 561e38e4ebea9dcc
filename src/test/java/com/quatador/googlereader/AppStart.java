package com.quatador.googlereader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quatador.stubs.ReaderServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): the Reader stand-in with its seed on 127.0.0.1, then MainMenu
 * launched under Robolectric as the launcher would, printing what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		ReaderServer server = StandIn.start();
		System.out.println("Reader stand-in on " + server.baseUrl());
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.quatador.googlereader");
		MainMenu menu = Robolectric.buildActivity(MainMenu.class, launch).setup().get();
		print(menu.getWindow().getDecorView());
		// getNextStartedActivity hands each started intent out once; null means the menu started
		// nothing, as when a saved sign-in is reused.
		Intent page = shadowOf(menu).getNextStartedActivity();
		System.out.println("Sign-in opens: " + (page == null ? "nothing" : page.getDataString()));
		server.stop();
	}

	/**
	 * CheckBox is tested before TextView because a CheckBox is also a TextView; in the other order
	 * its checked mark would never print. Leaf views that are neither print nothing.
	 */
	private static void print(View view) {
		if (view instanceof CheckBox)
			System.out.println("[" + (((CheckBox) view).isChecked() ? "x" : " ") + "] " + ((CheckBox) view).getText());
		else if (view instanceof TextView)
			System.out.println(((TextView) view).getText());
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
