package org.zalbezo.android;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction popup: an icon and a title. Its position in the popup is the order
 * in which it was added.
 */
public class ActionItem {

	private Drawable icon;
	private String title;

	public ActionItem(Drawable icon) {
		this.icon = icon;
	}

	public Drawable getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
