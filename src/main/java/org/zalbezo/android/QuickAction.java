package org.zalbezo.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Popup menu anchored to a view: a vertical list of ActionItems (icon and title). A tap on an
 * item closes the popup and reports the item's index, in the order of addActionItem, to the
 * listener.
 */
public class QuickAction {

	/**
	 * Receives the index of the tapped item (0 for the first one added).
	 */
	public interface OnActionItemClickListener {
		void onItemClick(int pos);
	}

	private Context context;
	private LayoutInflater inflater;
	private PopupWindow window;
	private View root;
	private LinearLayout tracks;
	private OnActionItemClickListener listener;

	public QuickAction(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		root = inflater.inflate(R.layout.quick_action, null);
		tracks = (LinearLayout) root.findViewById(R.id.quick_action_tracks);

		window = new PopupWindow(context);
		window.setContentView(root);
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background is needed for a tap outside (or back) to close the popup.
		window.setBackgroundDrawable(getBackground());
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	/**
	 * The theme's window background colour, so the popup follows the light or dark theme.
	 */
	private Drawable getBackground() {
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
		int color = a.getColor(0, 0xFFFFFFFF);
		a.recycle();
		return new ColorDrawable(color);
	}

	public void addActionItem(ActionItem action) {
		final int pos = tracks.getChildCount();

		View item = inflater.inflate(R.layout.quick_action_item, tracks, false);
		ImageView icon = (ImageView) item.findViewById(R.id.quick_action_icon);
		TextView title = (TextView) item.findViewById(R.id.quick_action_title);

		if (action.getIcon() != null) {
			icon.setImageDrawable(action.getIcon());
		} else {
			icon.setVisibility(View.GONE);
		}
		if (action.getTitle() != null) {
			title.setText(action.getTitle());
		} else {
			title.setVisibility(View.GONE);
		}

		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				window.dismiss();
				if (listener != null) {
					listener.onItemClick(pos);
				}
			}
		});
		item.setFocusable(true);
		item.setClickable(true);

		tracks.addView(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the popup below the anchor; PopupWindow moves it above when there is no room below.
	 */
	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}
}
