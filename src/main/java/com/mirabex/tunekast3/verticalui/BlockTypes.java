/*
 * Holds integer codes for block and cell types. Every constant holds the same value, -1, so a type
 * compared against any one of them matches all of them.
 */
package com.mirabex.tunekast3.verticalui;

public class BlockTypes {
  public static final int TYPE_CURRENT_MASTER = -1;
  public static final int TYPE_COMMON_TITLE = -1;
  public static final int TYPE_COMMON_MORE = -1;
  public static final int TYPE_WEBVIEW_CELL = -1;
  public static final int TYPE_RSS_CELL = -1;
  public static final int TYPE_PLAYLIST_CELL = -1;
  public static final int TYPE_AD_CELL = -1;
  public static final int TYPE_TESTING_BLOCK = -1;
  public static final int TYPE_RSS_TEXT_IMAGE_CELL = -1;
  public static final int TYPE_TEXT_RSS_CELL = -1;
  public static final int TYPE_SHARE_WITH_FACEBOOK = -1;
  public static final int TYPE_SHARE_WITH_TWITTER = -1;
  
  /**
   * These also hold -1, the same as every other constant above.
   */
  public static final int TYPE_FAKE = -1;
  public static final int TYPE_ERROR_FAKE = -1;
}
