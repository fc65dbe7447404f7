// Stand-in for the video app's intent helper: builds the playlist intent for that app.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeIntents {

	private static final String APP_PACKAGE = "com.google.android.youtube";

	public static Intent createOpenPlaylistIntent(Context context, String playlistId) {
		return new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://www.youtube.com/playlist?list=" + playlistId))
				.setPackage(APP_PACKAGE);
	}

	public static boolean canResolveOpenPlaylistIntent(Context context) {
		return context.getPackageManager().resolveActivity(
				createOpenPlaylistIntent(context, ""), 0) != null;
	}
}
