/*
 * Holds one share destination found by ShareIntents: its network kind, icon resource and explicit
 * component, plus a mutable selection flag.
 */
package com.oblalio.colorfy.sharing;

import android.content.ComponentName;

public class ShareTarget {

    public ShareTarget(String kind, String packageName, int iconRes, ComponentName component) {
        this.packageName = packageName;
        this.iconRes = iconRes;
        this.kind = kind;
        this.component = component;
        // Every target starts unselected, and only setSelected changes the flag.
        this.selected = false;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getKind() {
        return kind;
    }

    /**
     * createShareIntent targets this component for every kind except googleplus.
     */
    public ComponentName getComponent() {
        return component;
    }

    private int iconRes;
    private String kind;
    private String packageName;
    private ComponentName component;
    private boolean selected;
}
