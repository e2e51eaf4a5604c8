/*
 * Holds the preference keys FileHelper passes to MySharedPreferences to store and read the SD card
 * tree URI, its root path and the app folder name.
 */
package dev.env.videotomp3.helper;

public class Constants {

    public static final String PRE_SDCARD_DEFAULT="pre_sdcard_default";
    public static final String PRE_SDCARD_DIR="pre_sdcard_dir";
    public static final String PRE_SDCARD_ROOT="pre_sdcard_root";
    public static final String PRE_ROOT_URI="pre_root_uri";
}
