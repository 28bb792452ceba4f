/*
 * Supplies the fixed set of account icons as square image views for a Gallery. listIconName gives
 * the stored code for each position in the same order as mImage, so a chosen position maps to both
 * an image and a code.
 */
package org.zalbezo.android.account;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import org.zalbezo.android.R;

public class AccountIconAdapter extends BaseAdapter {

    private Context mContext;

    /**
     * Index i here names the image at index i of mImage; the two arrays must keep the same length
     * and order.
     */
    public static final String listIconName[] = { "EMPTY", "ZALBEZO", "CASH", "SAFE",
        "CARD", "VISA", "MASTER_CARD", "AMERICAN_EXPRESS" };

    private final Integer[] mImage = {
            R.drawable.acc_icon_empty,
            R.drawable.acc_icon_zalbezo,
            R.drawable.acc_icon_cash,
            R.drawable.acc_icon_safe,
            R.drawable.acc_icon_card,
            R.drawable.acc_icon_visa,
            R.drawable.acc_icon_mastercard,
            R.drawable.acc_icon_americanexpress };

    public AccountIconAdapter(Context c) {
        mContext = c;
    }

    @Override
    public int getCount() {
        return mImage.length;
    }

    public Object getItem(int position) {
        return mImage[position];
    }

    public long getItemId(int position) {
        // The drawable resource id serves as both the item and the item id.
        return mImage[position];
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView img = new ImageView(mContext);
        img.setImageResource(mImage[position]);
        img.setPadding(5, 5, 5, 5);
        // Converts 60 density-independent pixels to pixels; at density 2.0 each icon is 120 by
        // 120.
        int height = (int) (60 * mContext.getResources().getDisplayMetrics().density);
        img.setLayoutParams(new Gallery.LayoutParams(height, height));
        img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return img;
    }
}
