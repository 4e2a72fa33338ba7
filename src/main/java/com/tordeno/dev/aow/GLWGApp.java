/*
 * Application subclass whose onCreate only calls the superclass, adding a public initialization
 * flag and four package-level string constants.
 */
package com.tordeno.dev.aow;

import android.app.Application;

public class GLWGApp extends Application {
	public boolean ofInitialized = false;

	static final String gameID = "YOUR_GAME_ID";
	static final String gameName = "Great Little War Game";
	static final String gameKey = "YOUR_GAME_KEY";
	static final String gameSecret = "YOUR_GAME_SECRET";
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
