/*
 * Builds the gallery and painting catalogue once and serves it as a process-wide singleton. init
 * must run before getInstance, which otherwise throws, and later init calls are ignored. The
 * constructor reads the gallery JSON from the remote config and falls back to the bundled
 * galleries.json asset when that returns null. It turns each entry into a Gallery holding its
 * Paintings, and also adds every Painting to one flat list that findPainting scans by name.
 */
package com.oblalio.colorfy.content;

import android.content.Context;
import android.util.Log;

import com.oblalio.colorfy.RemoteConfig;
import com.oblalio.colorfy.util.AssetJsonLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentManager {
    private static ContentManager instance;

    private List<Gallery> galleries = new ArrayList<>();
    /**
     * Flat list of every painting across all galleries, in JSON order; it holds the same Painting
     * objects as the galleries' own lists.
     */
    private List<Painting> paintings = new ArrayList<>();

    public static void init(Context context, RemoteConfig remoteConfig) {
        synchronized (ContentManager.class) {
            if (instance == null) {
                instance = new ContentManager(context, remoteConfig);
            }
        }
    }

    /**
     * Throws until init has run once.
     */
    public static ContentManager getInstance() {
        synchronized (ContentManager.class) {
            if (instance == null) {
                throw new IllegalStateException("Call init() first!");
            }
            return instance;
        }
    }

    private ContentManager(Context context, RemoteConfig remoteConfig) {
        JSONObject config = remoteConfig.getGalleries();
        if (config == null) {
            config = AssetJsonLoader.loadJsonAsset(context, "galleries.json");
        }
        // A missing required key (id, name, img, paintings) stops parsing at that entry, and the
        // error is only logged. Galleries already added remain. Paintings of the failing gallery
        // that were read before the error stay in the flat list, but that gallery is not added.
        try {
            JSONArray galleriesArray = config.getJSONArray("galleries");
            for (int i = 0; i < galleriesArray.length(); i++) {
                JSONObject galleryObject = galleriesArray.getJSONObject(i);

                String galleryId = galleryObject.getString("id");
                String galleryName = galleryObject.getString("name");
                String galleryImage = galleryObject.getString("img");
                List<Painting> galleryPaintings = new ArrayList<>();

                JSONArray paintingsArray = galleryObject.getJSONArray("paintings");
                for (int j = 0; j < paintingsArray.length(); j++) {
                    JSONObject paintingObject = paintingsArray.getJSONObject(j);

                    String paintingImage = paintingObject.getString("img");
                    Painting painting = new Painting(paintingImage, context);
                    galleryPaintings.add(painting);
                    paintings.add(painting);
                }

                // sku, free and shares are optional; absent keys keep the defaults null, true and
                // 0.
                String sku = null;
                try {
                    sku = galleryObject.getString("sku");
                } catch (JSONException ignored) {
                }
                boolean free = true;
                try {
                    free = galleryObject.getBoolean("free");
                } catch (JSONException ignored) {
                }

                int shares = 0;
                try {
                    shares = galleryObject.getInt("shares");
                } catch (JSONException ignored) {
                }

                Gallery gallery = new Gallery(galleryId, galleryName, galleryImage, galleryPaintings, sku, free, shares);
                galleries.add(gallery);
            }
        } catch (JSONException e) {
            Log.d("ContentManager", "Failed to load galleries", e);
        }
    }

    /**
     * Returns the field itself, so callers see and share the live list.
     */
    public List<Gallery> getGalleries() {
        return galleries;
    }

    /**
     * Linear scan returning the first painting whose name equals the argument, or null when none
     * does. When two galleries have a painting with the same name, the earlier one in JSON order
     * wins.
     */
    public Painting findPainting(String name) {
        for (Painting painting : paintings) {
            if (painting.getName().equals(name)) {
                return painting;
            }
        }
        return null;
    }
}
