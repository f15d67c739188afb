/*
 * Keeps an ordered list of download items and serializes it to a JSON object holding an items
 * array. Lookups and removal go by the id each item takes from its episode, while addItem rejects
 * ids already present regardless of case. checkItemsLoadingCompleteCorrectly is a repair pass that
 * drops earlier duplicates and resets completed items whose file cannot be used.
 */
package com.mirabex.tunekast3.models;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.JsonStorable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;

public class DownloadMaster implements Serializable, JsonStorable {
	private static final long serialVersionUID = -8553763221140459063L;
	private ArrayList<DownloadItem> items = new ArrayList<DownloadItem>();
	private String jsonData;

	public DownloadMaster() {
	}

	/**
	 * Copies each item through the DownloadItem copy constructor so the two lists are independent;
	 * a null source leaves an empty list.
	 */
	public DownloadMaster(Context context, DownloadMaster other) {
		if (other != null) {
			items = new ArrayList<DownloadItem>(other.size());
			for (DownloadItem item : other.items) {
				items.add(new DownloadItem(context, item));
			}

			jsonData = other.jsonData;
		}
	}

	@Override
	public String getJsonData(Context context) {
		// Rebuilds the JSON from the current items and caches it in jsonData; a JSONException
		// leaves an empty string instead of null.
		try {
			JSONObject jsonObject = new JSONObject();
			JSONArray jsonArray = new JSONArray();

			DownloadItemParser downloadItemParser = (DownloadItemParser) RoboGuice
					.getInjector(context.getApplicationContext())
					.getInstance(ParserFactory.class)
					.getParser(DownloadItem.class);

			for (DownloadItem item : items) {
				JSONObject el = downloadItemParser.serialize(item, null);
				jsonArray.put(el);
			}

			jsonObject.put("items", jsonArray);
			jsonData = jsonObject.toString();
		} catch (JSONException e) {
			jsonData = "";
		}

		return jsonData;
	}

	@Override
	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}

	/**
	 * Compares ids ignoring case, so "AB" is rejected when "ab" exists; the new item's id must not
	 * be null, or equalsIgnoreCase throws.
	 */
	public boolean addItem(DownloadItem book) {
		String bookId = book.getId();
		for (DownloadItem item : items) {
			String id = item.getId();
			if (bookId.equalsIgnoreCase(id)) {
				return false;
			}
		}
		items.add(book);
		return true;
	}

	public ArrayList<DownloadItem> getItems() {
		return items;
	}

	/**
	 * Exact, case-sensitive match returning the first hit, unlike the case-insensitive check in
	 * addItem.
	 */
	public DownloadItem getItemById(String bookId) {
		if (bookId == null)
			return null;

		for (DownloadItem book : items) {
			if (bookId.equals(book.getId())) {
				return book;
			}
		}
		return null;
	}

	public int getItemIndexById(String bookId) {
		if (bookId == null) {
			// None of items has null book id...
			return -1;
		}

		int result = -1;
		for (int i = 0; i < items.size(); i++) {
			if (bookId.equals(items.get(i).getId())) {
				return i;
			}
		}

		return result;
	}

	/**
	 * Removes only the first item with a matching id and returns it, or null when none matches.
	 */
	public DownloadItem removeItemWithId(String bookId) {
		int nIndex = getItemIndexById(bookId);
		if (nIndex >= 0)
			return items.remove(nIndex);

		return null;
	}

	public int size() {
		return items.size();
	}

	@Override
	public boolean getLoadComplete() {
		return true;
	}

	@Override
	public void setLoadComplete(boolean loadComplete) {
	}

	/**
	 * Runs in quadratic time; for ids A, B, a the first A is dropped because a matches it later,
	 * giving B, a.
	 */
	public void checkItemsLoadingCompleteCorrectly() {
		if (items != null && items.size() > 0) {
			ArrayList<DownloadItem> result = new ArrayList<DownloadItem>();

			for (int i = 0; i < items.size(); i++) {
				DownloadItem item = items.get(i);
				boolean copy = true;

				// Only the last occurrence of a duplicated id is kept
				for (int j = i + 1; j < items.size(); j++) {
					DownloadItem other = items.get(j);
					if (other.getId().equalsIgnoreCase(item.getId())) {
						copy = false;
						break;
					}
				}

				if (copy) {
					// A completed item with an empty path, a missing file or a nonzero error code
					// is marked incomplete and its path and hash are cleared, so it reads as not
					// downloaded.
					if (item.isDownloadComplete()) {
						if (TextUtils.isEmpty(item.getFilePath())
								|| !item.checkFileExist()
								|| item.hasDownloadErrors()) {
							item.setFileMd5("");
							item.setFilePath("");
							item.setDownloadComplete(false);
						}
					}
					result.add(item);
				}
			}

			// Refills the same list object, so references obtained from getItems stay valid.
			items.clear();
			items.addAll(result);
		}
	}
}
