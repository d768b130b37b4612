/*
 * Supplies the home-screen grid with ten fixed cells, each a TextView that shows a category name
 * over a background image. Position n pairs the painting number at imageNames n with the label at
 * tags n. That number selects a drawable named m_ followed by the number.
 */
package com.melvara.artpiece;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class HomeImageAdapter extends BaseAdapter {
    private Context context;

    private ArrayList<Integer> imageNames;

    private ArrayList<String> tags;

    public HomeImageAdapter(Context c) {
        context = c;
        // Both lists must keep the same length and matching order, because getCount counts only
        // imageNames while getView indexes both with the same position.
        imageNames = new ArrayList<>(Arrays.asList(5, 3, 78, 4, 55, 12, 51, 71, 67, 80));
        tags = new ArrayList<>(Arrays.asList("Featured", "Still Life", "Landscape", "Seascape", "Impressionism", "Post Impressionism", "Modern", "Chinese", "Japanese", "Portrait"));
    }

    public int getCount() {
        return imageNames.size();
    }

    /**
     * No item object or item id is supplied, so only the position identifies a cell.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    // create a new TextView for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView == null) {
            // if it's not recycled, create a new one
            textView = new TextView(context);
        } else {
            textView = (TextView) convertView;
        }

        Resources res = context.getResources();
        // The drawable is found by name at run time, so position 2 gives m_78; a name with no
        // matching drawable yields 0.
        int rId = res.getIdentifier("m_" + Integer.toString(imageNames.get(position)), "drawable", context.getPackageName());
        textView.setBackgroundResource(rId);
        textView.setText(tags.get(position));
        // The large top padding pushes the label toward the bottom of the cell, over the image.
        textView.setPadding(50, 550, 0, 0);
        textView.setTextColor(Color.parseColor("#FFFFF0"));
        textView.setTextSize(26);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));

        return textView;
    }
}
