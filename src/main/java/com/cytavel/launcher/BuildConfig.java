package com.cytavel.launcher;

/** The build's switches, as a Gradle build would generate them for the release variant. */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cytavel.launcher";
  public static final String BUILD_TYPE = "release";
  /** The product flavor; this build has none. */
  public static final String FLAVOR = "";
  /** The simple home page is the default look. */
  public static final boolean SIMPLE_VER_CONFIG = false;
  /** The channel is read from the built-in launcher.txt on first start. */
  public static final boolean BUILTIN_CONFIG = true;
  /** The channel may also come from a launcher.txt on a USB stick. */
  public static final boolean USB_CHANNEL_CONFIG = false;
  /** USB storage is offered (file manager, screensaver pictures, insert pop-up). */
  public static final boolean USB_CONFIG = true;
  /** The boot app starts on every device, not only on the listed models. */
  public static final boolean BOOT_CONFIG = false;
  public static final boolean MINI_PLAYER_AUTO_PLAY_CONFIG = true;
  public static final boolean MINI_PLAYER_MENU_CONFIG = true;
  public static final boolean MINI_PLAYER_MENU_AUTO_SHOW_CONFIG = false;
}
