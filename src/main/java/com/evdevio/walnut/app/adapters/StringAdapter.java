/*
 * Shows each string in the list as HTML-formatted text with tappable links, one TextView per row.
 * Rows are reused through a Holder kept in the view's tag.
 */
package com.evdevio.walnut.app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evdevio.walnut.app.R;
import com.evdevio.walnut.app.components.Log;

import java.util.ArrayList;

public class StringAdapter extends ArrayAdapter<String>{
	
	Context context;
    int layoutResourceId;
    ArrayList<String> data;
    Resources res;
    
    public StringAdapter(Context context, int layoutResourceId, ArrayList<String> data) {
    	
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
        res = context.getResources();

        // data must be non-null here, because its size is read directly.
        Log.d(TAG, "Initialised of length: " + data.size());
    }
    
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Holder holder = null;
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(context).inflate(
                    layoutResourceId, parent, false);
			
			holder = new Holder();
			
			holder.textDescription = (TextView) row.findViewById(R.id.text_sender);
			
			row.setTag(holder);
			
		} else {
			holder = (Holder) row.getTag();
		}
		// The item is read through ArrayAdapter's getItem rather than the data field.
		String message = getItem(position);
		
		// LinkMovementMethod lets taps reach the link spans that Html.fromHtml produces.
		// BufferType.SPANNABLE keeps those spans in the stored text.
		holder.textDescription.setMovementMethod(LinkMovementMethod.getInstance());
		holder.textDescription.setText(Html.fromHtml(message),
                TextView.BufferType.SPANNABLE);

		return row;
	}

	
	static class Holder{
		TextView textDescription;
	}
	
	private static final String TAG = StringAdapter.class.getSimpleName();

}
