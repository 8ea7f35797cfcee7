package com.talmetec.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key/value config with a default per key, refreshed from a JSON file at a url. The file holds one
 * section of values per app version ({"1.0": {...}, "2.3": {...}}); the sections for versions up to
 * the app's versionName apply in ascending version order, later ones winning. Fetched values are
 * kept in private preferences named after the url, so each file has its own store and a value
 * fetched once is there again at the next start.
 */
public class RemoteConfig
{
	private static final String TAG = "RemoteConfig";
	private static final String VALUES_KEY = "values";
	private static final String LAST_FETCH_KEY = "lastFetch";

	private String url;
	private long refreshMillis;
	private String appVersion;
	private SharedPreferences prefs;

	private Map<String, Object> defaults = new HashMap<String, Object>();
	private Map<String, Object> values = new HashMap<String, Object>();
	// every fetched value, as it came in the file, whether or not its key has a default yet
	private JSONObject fetched;
	private long lastFetch;

	// the last fetch started (it may have finished), if any
	Thread fetcher;

	public RemoteConfig(Context context, String url, long refreshMillis)
	{
		this.url = url;
		this.refreshMillis = refreshMillis;
		try {
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}

		prefs = context.getSharedPreferences("RemoteConfig_" + url.replaceAll("[^A-Za-z0-9._-]", "_"), Context.MODE_PRIVATE);
		lastFetch = prefs.getLong(LAST_FETCH_KEY, 0);
		try {
			fetched = new JSONObject(prefs.getString(VALUES_KEY, "{}"));
		} catch (JSONException e) {
			fetched = new JSONObject();
		}
	}

	/**
	 * Sets the default of a key (String, Integer, int[] or String[]); a value already fetched for
	 * the key stays current, turned into the default's type.
	 */
	public synchronized void put(String key, Object defaultValue)
	{
		defaults.put(key, defaultValue);
		values.put(key, defaultValue);
		Object raw = fetched.opt(key);
		if (raw != null) {
			setFetchedValue(key, raw);
		}
	}

	/**
	 * @throws AnalyticsException when the key has no default
	 */
	public synchronized Object get(String key)
	{
		if (!defaults.containsKey(key)) {
			throw new AnalyticsException("no default set for config key " + key);
		}
		return values.get(key);
	}

	/**
	 * Fetches the file on a background thread when the last good fetch is older than
	 * refreshMillis and no fetch is running.
	 */
	public synchronized void refresh()
	{
		if (fetcher != null && fetcher.isAlive()) {
			return;
		}
		if (System.currentTimeMillis() - lastFetch < refreshMillis) {
			return;
		}
		fetcher = new Thread(new Runnable() {
			@Override
			public void run() {
				fetch();
			}
		}, "RemoteConfig");
		fetcher.start();
	}

	/**
	 * Compares dotted versions part by part as numbers, a missing part counting as 0: "1.10" >
	 * "1.9", "1" == "1.0".
	 */
	public static int compareVersions(String lhs, String rhs)
	{
		String[] left = lhs.split("\\.");
		String[] right = rhs.split("\\.");
		for (int i = 0; i < Math.max(left.length, right.length); i++) {
			int l = i < left.length ? Integer.parseInt(left[i].trim()) : 0;
			int r = i < right.length ? Integer.parseInt(right[i].trim()) : 0;
			if (l != r) {
				return l < r ? -1 : 1;
			}
		}
		return 0;
	}

	private void fetch()
	{
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				int status = connection.getResponseCode();
				if (status != HttpURLConnection.HTTP_OK) {
					Log.w(TAG, "fetching " + url + " gave HTTP " + status);
					return;
				}
				apply(new JSONObject(read(connection.getInputStream())));
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			Log.w(TAG, "fetching " + url + " failed", e);
		}
	}

	private static String read(InputStream in) throws java.io.IOException
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Merges the sections for versions up to the app's, in ascending order, then makes the result
	 * current and stores it.
	 */
	private void apply(JSONObject file) throws JSONException
	{
		List<String> versions = new ArrayList<String>();
		Iterator<String> keys = file.keys();
		while (keys.hasNext()) {
			versions.add(keys.next());
		}
		Collections.sort(versions, new RemoteConfigComparator());

		Map<String, Object> merged = new LinkedHashMap<String, Object>();
		for (String version : versions) {
			if (compareVersions(version, appVersion) > 0) {
				break;
			}
			JSONObject section = file.getJSONObject(version);
			Iterator<String> sectionKeys = section.keys();
			while (sectionKeys.hasNext()) {
				String key = sectionKeys.next();
				merged.put(key, section.get(key));
			}
		}

		synchronized (this) {
			for (Map.Entry<String, Object> entry : merged.entrySet()) {
				fetched.put(entry.getKey(), entry.getValue());
				if (defaults.containsKey(entry.getKey())) {
					setFetchedValue(entry.getKey(), entry.getValue());
				}
			}
			lastFetch = System.currentTimeMillis();
			prefs.edit().putString(VALUES_KEY, fetched.toString()).putLong(LAST_FETCH_KEY, lastFetch).apply();
		}
	}

	/**
	 * Makes a fetched value current, turned into the type of the key's default; a value that does
	 * not convert leaves the current one.
	 */
	private void setFetchedValue(String key, Object raw)
	{
		try {
			values.put(key, convert(raw, defaults.get(key)));
		} catch (JSONException | NumberFormatException e) {
			Log.w(TAG, "config value of " + key + " does not fit its default: " + raw);
		}
	}

	private static Object convert(Object raw, Object defaultValue) throws JSONException
	{
		if (defaultValue instanceof Integer) {
			return raw instanceof Number ? ((Number) raw).intValue() : Integer.parseInt(raw.toString().trim());
		}
		if (defaultValue instanceof int[]) {
			String[] parts = toStrings(raw);
			int[] result = new int[parts.length];
			for (int i = 0; i < parts.length; i++) {
				result[i] = Integer.parseInt(parts[i]);
			}
			return result;
		}
		if (defaultValue instanceof String[]) {
			return toStrings(raw);
		}
		return raw.toString();
	}

	/**
	 * A JSON array gives its elements, anything else its comma-separated pieces (none for "").
	 */
	private static String[] toStrings(Object raw) throws JSONException
	{
		if (raw instanceof JSONArray) {
			JSONArray array = (JSONArray) raw;
			String[] result = new String[array.length()];
			for (int i = 0; i < array.length(); i++) {
				result[i] = array.getString(i);
			}
			return result;
		}
		String text = raw.toString();
		if (text.isEmpty()) {
			return new String[0];
		}
		String[] result = text.split(",", -1);
		for (int i = 0; i < result.length; i++) {
			result[i] = result[i].trim();
		}
		return result;
	}
}
