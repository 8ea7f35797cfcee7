/*
 * Reads a named asset as UTF-8 text and parses it into a JSON object, returning null if opening,
 * reading or parsing throws.
 */
package com.oblalio.colorfy.util;

import android.content.Context;

import java.io.InputStream;

import org.json.JSONObject;

public class AssetJsonLoader {

    public static JSONObject loadJsonAsset(Context context, String assetName) {
        JSONObject jsonObject = null;
        try {
            InputStream is = context.getAssets().open(assetName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            String json = new String(buffer, "UTF-8");
            jsonObject = new JSONObject(json);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Callers must handle null, which is the result of any failure.
        return jsonObject;
    }

}
