/*
 * Supplies spinner rows that pair a text with an optional icon, building the same row for the
 * closed view and the drop-down. Texts and images are parallel arrays indexed by position. An
 * optional colour turns each icon into a filled puck drawable.
 */
package com.evdevio.walnut.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevio.walnut.app.components.WalnutResourceFactory;
import com.garvanix.upisdk.R;

public class ImageArrayAdapter extends ArrayAdapter<String> {
 
    private int[] images;
    private String[] texts;
    private Context context;
    /**
     * A value of -1 means no colour, so icons are set as plain resources.
     */
    private int color = -1;
 
    public ImageArrayAdapter(Context context, int[] images, String[] texts) {
        super(context, android.R.layout.simple_spinner_item, texts);
 
        this.images = images;
        this.texts = texts;
        this.context = context;
    }
 
    public ImageArrayAdapter(Context context, int[] images, String[] texts, int color) {
        super(context, android.R.layout.simple_spinner_item, texts);

        this.images = images;
        this.texts = texts;
        this.context = context;
        this.color = color;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getRowForPosition(position, parent);
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRowForPosition(position, parent);
    }
 
    /**
     * Inflates a new row on every call and ignores convertView, so each bind costs one inflation.
     */
    private View getRowForPosition(int pos, ViewGroup par) {
        LayoutInflater inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View item = inflater.inflate(R.layout.image_spinner_row, par, false);
 
        TextView txt = (TextView) item.findViewById(R.id.extra_text_view);
        txt.setText(texts[pos]);

        // The icon is hidden when images is null, too short (2 entries at position 3), or holds -1
        // at this position.
        ImageView icon = item.findViewById(R.id.icon);

        // Hide the icon when no image is given for this row
        if(images==null || images.length <= pos ||images[pos]==-1)
            icon.setVisibility(View.GONE);
        else {
            // With a colour set, the image is drawn inside a filled puck of that colour instead of
            // as a plain resource.
            if(color == -1)
                icon.setImageResource(images[pos]);
            else {
                icon.setImageDrawable(WalnutResourceFactory.getFilledDrawablePuck(context, images[pos], color));
            }
        }

        return item;
    }
 
}
