/*
 * Tapping the main menu's "Impressum" row opens the web screen titled after that row, and its
 * WebView loads CMS page 300 with withhtml=1.
 */
package de.norratia.cyclassics.activities.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import de.norratia.cyclassics.Screens;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	@Test
	public void uidRowOpensItsCmsPage() {
		WebActivity web = Screens.open(WebActivity.class, Screens.tap(Screens.main(), "Impressum"));
		assertEquals("Impressum", web.getTitle().toString());
		WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://race-portal.example/cms/index.php?withhtml=1&id=300", shadowOf(page).getLastLoadedUrl());
	}
}
