/*
 * Holds one gallery's metadata and paintings and decides whether it may be unlocked. Unlocking
 * marks each of its paintings as obtained in AppPreferences.
 */
package com.oblalio.colorfy.content;

import android.content.Context;

import com.oblalio.colorfy.preferences.AppPreferences;

import java.util.List;

public class Gallery {

	private String id;
	private String name;
	private String image;
	private List<Painting> paintings;
	private String sku;
	private boolean free;
	private int shares;

	protected Gallery(String id, String name, String image, List<Painting> paintings, String sku, boolean free, int shares) {
		this.id = id;
		this.name = name;
		this.image = image;
		this.paintings = paintings;
		this.sku = sku;
		this.free = free;
		this.shares = shares;
	}

	public String getName() {
		return name;
	}

	public String getImage() {
		return image;
	}

	public List<Painting> getPaintings() {
		return paintings;
	}

	public String getSku() {
		return sku;
	}

	public boolean isFree() {
		return free;
	}

	public int getShares() {
		return shares;
	}

	private boolean hasDownloadedPainting() {
		if (paintings != null) {
			for (Painting p : paintings) {
				if (p.isDownloaded()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Unlocks when any painting already has history, else when consumeGalleryObtained returns
	 * true, else when the sharing count reaches shares on a free gallery. For example, with shares
	 * 3 on a free gallery, a count of 2 stays locked and 3 unlocks; a non-free gallery never
	 * unlocks by sharing. consumeGalleryObtained is called only when no painting has history.
	 */
	public boolean tryUnlock(Context context) {
		boolean unlocked = false;
		if (hasDownloadedPainting() || AppPreferences.consumeGalleryObtained(id, context)) {
			unlocked = true;
		} else {
			if (AppPreferences.getSharingProcessesInitialized(context) >= shares && free) {
				unlocked = true;
			}
		}

		if (unlocked) {
			unlock(context);
		}

		return unlocked;
	}

	public void unlock(Context context) {
		for (Painting p : paintings) {
			p.unlock(context);
		}
	}

}
