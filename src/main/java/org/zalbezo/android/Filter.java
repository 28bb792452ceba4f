package org.zalbezo.android;

import android.graphics.drawable.Drawable;

/**
 * One row of the filter panel: its name, its icon and whether its filter was active when the
 * panel was built.
 */
public class Filter {

	private String name;
	private Drawable icon;
	private boolean active;

	public Filter(String name, Drawable icon, boolean active) {
		this.name = name;
		this.icon = icon;
		this.active = active;
	}

	public String getName() {
		return name;
	}

	public Drawable getIcon() {
		return icon;
	}

	public boolean isActive() {
		return active;
	}
}
