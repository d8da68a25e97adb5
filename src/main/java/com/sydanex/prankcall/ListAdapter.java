/*
 * Fills a popup list with string values, one TextView row each. Rows are recycled through
 * convertView with a ListHolder tag, so each view is inflated once and findViewById runs once per
 * view. The status given to the constructor picks the unit suffix shown after each value.
 */
package com.sydanex.prankcall;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class ListAdapter extends BaseAdapter {

    Context context;
    List<String> interval;
    DBHelper db;
    int resource;
    /**
     * 0 means minutes, 1 seconds, 2 a count of times; any other value shows the text alone.
     */
    int status;

    public ListAdapter(Context context, int resource, List<String> interval, int status) {
        this.interval = interval;
        this.context = context;
        this.status = status;
        this.resource = resource;
        db = new DBHelper(context);
    }

    @Override
    public int getCount() {
        return interval.size();
    }

    @Override
    public Object getItem(int arg0) {
        return interval.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // All rows report id 0, so callers must use the position rather than the id.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ListHolder mListHolder = null;

        if (convertView == null) {
            convertView = inflater.inflate(resource, null);
            mListHolder = new ListHolder();
            mListHolder.Name = (TextView) convertView.findViewById(R.id.PopupList);
            convertView.setTag(mListHolder);
        } else {
            mListHolder = (ListHolder) convertView.getTag();
        }

        // The status selects the unit suffix shown after each value
        if (status == 0) {
            // In minute mode the first entry is shown without a suffix; for example, ["X", "5"]
            // shows "X" and "5 minute".
            if (position > 0) {
                mListHolder.Name.setText(interval.get(position) + " minute");
            } else {
                mListHolder.Name.setText(interval.get(position));
            }
        } else if (status == 1) {
            mListHolder.Name.setText(interval.get(position) + "s");
        } else if (status == 2) {
            mListHolder.Name.setText(interval.get(position) + " times");
        } else {
            mListHolder.Name.setText(interval.get(position));
        }

        return convertView;
    }

    static class ListHolder {
        TextView Name;
    }

}
