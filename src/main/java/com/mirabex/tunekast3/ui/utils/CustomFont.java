/*
 * Describes one configured font: its id, where it comes from, a Typeface, a style, a scale and a
 * letter spacing. loadCustomFonts reads two JSON strings from resources, the default font config
 * and then the custom one. It parses each entry of their "fonts" array with parse and stores it by
 * id, so a custom entry replaces a default entry with the same id. If the default config fails to
 * parse, plain DEFAULT and DEFAULT_BOLD entries are stored instead; a failing custom config is
 * only logged. parse maps text values to the numeric constants and loads the typeface through
 * fromSystem, fromAssets or fromFile, falling back to the style's default typeface.
 */
package com.mirabex.tunekast3.ui.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.axhive.logging.LogFactory;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomFont {

	/**
	 * Where the typeface came from, as set by parse from the "source" key.
	 */
	public static class Source {
		public static final int UNKNOWN = -1;
		public static final int DEFAULT_FONT = 0;
		public static final int SYSTEM_FONT = 1;
		public static final int FROM_ASSETS = 2;
		public static final int FROM_FILE = 3;
	}

	/**
	 * Letter spacing used when a config entry has no "lettersSpacing" value. Fonts built without
	 * parse start at 0.
	 */
	public static final float DEFAULT_LETTERS_SPACING = 0.05f;

	/**
	 * Numeric keys for the font map. parse maps any unrecognised id text to UNKNOWN, so all such
	 * entries share the -1 key and the last one loaded wins.
	 */
	public static class Ids {
		public static final int UNKNOWN = -1;
		public static final int DEFAULT = 0;
		public static final int DEFAULT_BOLD = 1;
		public static final int MORE = 15;
		public static final int TITLE = 10;
		public static final int TITLE_BOLD = 11;
	}

	/**
	 * Defaults for a font built in code, as in the fallback entries: the default typeface, the
	 * DEFAULT id, an unknown source, normal style and a scale of 1.
	 */
	private Typeface typeface = Typeface.DEFAULT;
	private int id = Ids.DEFAULT;
	private int source = Source.UNKNOWN;
	private String path = "";
	private int style = Typeface.NORMAL;
	private float scale = 1.0f;
	private float lettersSpacing = 0f;

	public float getLettersSpacing() {
		return lettersSpacing;
	}

	public void setLettersSpacing(float lettersSpacing) {
		this.lettersSpacing = lettersSpacing;
	}

	/**
	 * Builder-style setters return this, so a font can be configured in one chain.
	 */
	public CustomFont withStyle(int style) {
		this.style = style;
		return this;
	}

	public CustomFont withScale(float scale) {
		this.scale = scale;
		return this;
	}

	public CustomFont withId(int id) {
		this.id = id;
		return this;
	}

	public CustomFont withTypeface(Typeface typeface) {
		this.typeface = typeface;
		return this;
	}

	public CustomFont withSource(int source) {
		this.source = source;
		return this;
	}

	public Typeface getTypeface() {
		return typeface;
	}

	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getStyle() {
		return style;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public static void loadCustomFonts(HashMap<Integer, CustomFont> customFonts, final Context context) {
		String defaultFonts = context.getString(R.string.default_font_config);
		try {
			JSONObject defaultFontsJson = new JSONObject(defaultFonts);
			JSONArray array = defaultFontsJson.optJSONArray("fonts");
			if (array != null) {
				// Each parsed font is put under its id, so a later entry with the same id
				// overwrites an earlier one.
				for (int i=0; i<array.length(); i++) {
					CustomFont font = new CustomFont();
					font.parse(context, array.optJSONObject(i));
					customFonts.put(font.getId(), font);
				}
			}
		} catch (JSONException e) {
			// Reached when the default config is not valid JSON. The two plain entries keep
			// DEFAULT and DEFAULT_BOLD available.
			LogFactory.get().e("Fail to load default fonts", e);
			customFonts.put(CustomFont.Ids.DEFAULT, new CustomFont().withId(CustomFont.Ids.DEFAULT));
			customFonts.put(CustomFont.Ids.DEFAULT_BOLD, new CustomFont().withId(CustomFont.Ids.DEFAULT_BOLD).withTypeface(Typeface.DEFAULT_BOLD).withStyle(Typeface.BOLD));
		}

		// Read after the defaults so that custom fonts override them by id.
		String customFonts2 = context.getString(R.string.custom_font_config);
		try {
			JSONObject customFontsJson = new JSONObject(customFonts2);
			JSONArray array = customFontsJson.optJSONArray("fonts");
			if (array != null) {
				for (int i=0; i<array.length(); i++) {
					CustomFont font = new CustomFont();
					font.parse(context, array.optJSONObject(i));
					customFonts.put(font.getId(), font);
				}
			}
		} catch (JSONException e) {
			LogFactory.get().e("Fail to load custom fonts", e);
		}
	}

	public void parse(final Context context, JSONObject object) {
		// Matching ignores case, so "Title" and "TITLE" both give TITLE. A missing id becomes
		// UNKNOWN.
		String idStr = object.optString("id", "unknown").toLowerCase();
        switch (idStr) {
            case "default":
                id = Ids.DEFAULT;
                break;
            case "default_bold":
                id = Ids.DEFAULT_BOLD;
                break;
            case "title":
                id = Ids.TITLE;
                break;
            case "title_bold":
                id = Ids.TITLE_BOLD;
                break;
            case "more":
                id = Ids.MORE;
                break;
            default:
                id = Ids.UNKNOWN;
                break;
        }

		// A missing or unknown style falls back to normal. The style must be set before the source
		// switch, which uses it for system fonts and for every fallback typeface.
		String styleStr = object.optString("style", "normal").toLowerCase();
        switch (styleStr) {
            case "normal":
                style = Typeface.NORMAL;
                break;
            case "bold":
                style = Typeface.BOLD;
                break;
            case "italic":
                style = Typeface.ITALIC;
                break;
            case "bold_italic":
                style = Typeface.BOLD_ITALIC;
                break;
            default:
                style = Typeface.NORMAL;
                break;
        }

		// A missing scale gives 1.0 and missing spacing gives DEFAULT_LETTERS_SPACING. For
		// example, {"scale":1.2} keeps a spacing of 0.05.
		scale = (float)object.optDouble("scale", 1.0);

		lettersSpacing = (float)object.optDouble("lettersSpacing", DEFAULT_LETTERS_SPACING);

		String sourceStr = object.optString("source", "unknown").toLowerCase();
        // When a system, asset or file font cannot be loaded, the style's default typeface is used
        // and the configured scale is reset to 1. An explicit "default" source keeps the
        // configured scale, while an unknown source resets it.
        switch (sourceStr) {
            case "system":
                source = Source.SYSTEM_FONT;
                path = object.optString("name", "");
                typeface = CustomFont.fromSystem(path, style);
                if (typeface == null) {
                    typeface = Typeface.defaultFromStyle(style);
                    scale = 1.0f;
                }
                break;
            case "assets":
                source = Source.FROM_ASSETS;
                path = object.optString("path", "");
                typeface = CustomFont.fromAssets(context, path);
                if (typeface == null) {
                    typeface = Typeface.defaultFromStyle(style);
                    scale = 1.0f;
                }
                break;
            case "file":
                source = Source.FROM_FILE;
                path = object.optString("path", "");
                typeface = CustomFont.fromFile(path);
                if (typeface == null) {
                    typeface = Typeface.defaultFromStyle(style);
                    scale = 1.0f;
                }
                break;
            case "default":
                source = Source.DEFAULT_FONT;
                typeface = Typeface.defaultFromStyle(style);
                break;
            default:
                source = Source.UNKNOWN;
                typeface = Typeface.defaultFromStyle(style);
                scale = 1.0f;
                break;
        }
	}

	/**
	 * Returns null for an empty name or when creation throws, which lets parse fall back.
	 */
	public static Typeface fromSystem(String name, int style) {
		Typeface typeFace = null;
		if (!TextUtils.isEmpty(name)) {
			try {
				typeFace = Typeface.create(name, style);
			} catch (Throwable t) {
				LogFactory.get().e("Fail to load system font = " + name + ", style = " + style + ", use default font", t);
			}
		}
		return typeFace;
	}

	/**
	 * The path is relative to the "fonts/" assets folder, so "a.ttf" loads "fonts/a.ttf". Returns
	 * null on an empty path or on failure.
	 */
	public static Typeface fromAssets(final Context context, String path) {
		Typeface font = null;
		if (!TextUtils.isEmpty(path)) {
			try {
				font = Typeface.createFromAsset(context.getAssets(), "fonts/" + path);
			} catch (Throwable t) {
				LogFactory.get().e("Fail to load font from assets. Path = " + path + ", use default font", t);
			}
		}
		return font;
	}

	/**
	 * The path is used as given on the file system. Returns null on an empty path or on failure.
	 */
	public static Typeface fromFile(String path) {
		Typeface font = null;
		if (!TextUtils.isEmpty(path)) {
			try {
				font = Typeface.createFromFile(path);
			} catch (Throwable t) {
				LogFactory.get().e("Fail to load font from assets. Path = " + path + ", use default font", t);
			}
		}
		return font;
	}
}
