/*
 * Re-exposes each line-type integer from BlockFactory.LineTypes under the same name, so callers
 * can name block types through BlockTypes alone; every value is read from that nested class rather
 * than written out as a number here.
 */
package com.mirabex.tunekast3.verticalui;

public class BlockTypes {
  /**
   * Each field takes its value from the same-named LineTypes field, so a number changed there
   * changes here too and the two sets stay equal.
   */
  public static final int TYPE_CURRENT_MASTER = BlockFactory.LineTypes.TYPE_CURRENT_MASTER;
  public static final int TYPE_COMMON_TITLE = BlockFactory.LineTypes.TYPE_COMMON_TITLE;
  public static final int TYPE_COMMON_MORE = BlockFactory.LineTypes.TYPE_COMMON_MORE;
  public static final int TYPE_WEBVIEW_CELL = BlockFactory.LineTypes.TYPE_WEBVIEW_CELL;
  public static final int TYPE_RSS_CELL = BlockFactory.LineTypes.TYPE_RSS_CELL;
  public static final int TYPE_PLAYLIST_CELL = BlockFactory.LineTypes.TYPE_PLAYLIST_CELL;
  public static final int TYPE_AD_CELL = BlockFactory.LineTypes.TYPE_AD_CELL;
  public static final int TYPE_TESTING_BLOCK = BlockFactory.LineTypes.TYPE_TESTING_BLOCK;
  public static final int TYPE_RSS_TEXT_IMAGE_CELL = BlockFactory.LineTypes.TYPE_RSS_TEXT_IMAGE_CELL;
  public static final int TYPE_TEXT_RSS_CELL = BlockFactory.LineTypes.TYPE_TEXT_RSS_CELL;
  public static final int TYPE_SHARE_WITH_FACEBOOK = BlockFactory.LineTypes.TYPE_SHARE_WITH_FACEBOOK;
  public static final int TYPE_SHARE_WITH_TWITTER = BlockFactory.LineTypes.TYPE_SHARE_WITH_TWITTER;
  
  /**
   * These two fake types follow the same one-to-one copy as the types above.
   */
  public static final int TYPE_FAKE = BlockFactory.LineTypes.TYPE_FAKE;
  public static final int TYPE_ERROR_FAKE = BlockFactory.LineTypes.TYPE_ERROR_FAKE;
}
