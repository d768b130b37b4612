package com.melvara.artpiece;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

public class CategoryImageAdapter extends BaseAdapter {
    private Context context;

    private ArrayList<Integer> paintingIds;

    public CategoryImageAdapter(Context c, ArrayList<Integer> paintingIds) {
        context = c;
        this.paintingIds = paintingIds;
    }

    public int getCount() {
        return paintingIds.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    // create a new ImageView showing the thumbnail of each painting, in the order given
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            // if it's not recycled, create a new one
            imageView = new ImageView(context);
        } else {
            imageView = (ImageView) convertView;
        }

        Resources res = context.getResources();
        // The thumbnail is the drawable named t_ plus the id, so id 12 uses t_12.
        int rId = res.getIdentifier("t_" + Integer.toString(paintingIds.get(position)), "drawable", context.getPackageName());
        imageView.setImageResource(rId);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 400));

        return imageView;
    }
}
