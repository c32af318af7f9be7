/*
 * Carries a tab's title, subtitle, time range and TabLayout.Tab, and inflates the tab's custom
 * view with both texts filled in.
 */
package com.evdevio.walnut.app.components;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdevio.walnut.app.R;

public class TabData {
    /**
     * Shared by every instance and created from the first context passed to getTabView.
     */
    private static LayoutInflater mInflater;
    public long startTime;
    public long endTime;
    public String title;
    public String subtitle;
    public TabLayout.Tab tab;
    public boolean selected = false;

    public TabData() {

    }

    public TabData(String title, String subtitle,long startTime, long endTime, TabLayout.Tab tab) {
        this.title = title;
        this.subtitle = subtitle;
        this.startTime = startTime;
        this.endTime = endTime;
        this.tab = tab;
    }

    /**
     * Each call inflates a new view without attaching it to parent. The holder is stored as the
     * view's tag, so code holding only the view can reach this TabData.
     */
    public View getTabView(Context mContext, ViewGroup parent) {
        if(mInflater == null) mInflater = LayoutInflater.from(mContext);
        View view = mInflater.inflate(R.layout.walnut_tab_view, parent, false);
        TabViewHolder tabViewHolder = new TabViewHolder(this, view);
        tabViewHolder.title.setText(title);
        tabViewHolder.subtitle.setText(subtitle);
        return view;
    }

    public class TabViewHolder {
        public TextView title;
        public TextView subtitle;
        public View view;
        public TabData tabData;

        TabViewHolder(TabData tabData, View view) {
            title = (TextView) view.findViewById(R.id.title);
            subtitle = (TextView) view.findViewById(R.id.subtitle);
            this.view = view;
            this.tabData = tabData;
            view.setTag(this);
        }
    }

}
