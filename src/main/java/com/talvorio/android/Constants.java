/*
 * Holds fixed values shared by the launcher: the copy buffer size, the installer request code, the
 * package-archive MIME type, and the player's file, package, activity and folder names.
 */
package com.talvorio.android;

public class Constants {
	public static final int BUFFER_SIZE = 1024;
	public static final int REQUEST_CODE = 5000;

	public static final String VND_PACKAGE = "application/vnd.android.package-archive";
	public static final String PLAYER_APK = "plugin.apk";
	public static final String PLAYER_PACKAGE = "com.telebreeze.plugin";
	public static final String PLAYER_ACTIVITY = ".MainActivity";
	public static final String DIRECTORY_NAME = "update";

}
