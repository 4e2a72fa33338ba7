package com.tordeno.dev.aow;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
