/*
 * Carries one tab's title, subtitle, time range and income total. refreshView copies the title and
 * subtitle into the TabViewHolder tagged on the tab's custom view.
 */
package com.evdevio.walnut.app.components;

public class IncomeTabData extends TabData{
    public Double totalAmount;
    public Double amountFromSalary;
    public Double amountFromOtherSources;

    /**
     * Only totalAmount is set here; amountFromSalary and amountFromOtherSources stay null until
     * assigned.
     */
    public IncomeTabData(String title, String subtitle, long startTime, long endTime, Double totalAmount) {
        this.title = title;
        this.subtitle = subtitle;
        this.startTime = startTime;
        this.endTime = endTime;
        this.totalAmount = totalAmount;
    }

    /**
     * Updates only the title and subtitle, and only when tab.getCustomView() carries a TabViewHolder tag;
     * otherwise it does nothing.
     */
    public void refreshView(){
        if(tab.getCustomView() != null && tab.getCustomView().getTag() != null && tab.getCustomView().getTag() instanceof TabViewHolder){
            TabViewHolder holder = (TabViewHolder) tab.getCustomView().getTag();
            holder.title.setText(this.title);
            holder.subtitle.setText(this.subtitle);
        }
    }

}
