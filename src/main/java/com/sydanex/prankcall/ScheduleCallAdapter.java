/*
 * Binds each ScheduleListData to one list row showing its name, a call or message icon, and its
 * scheduled date and time. getView reuses recycled rows through a ListHolder stored as the view
 * tag. It reads from the list reference passed to the constructor, so changes the owner makes to
 * that list appear after notifyDataSetChanged.
 */
package com.sydanex.prankcall;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ScheduleCallAdapter extends BaseAdapter {


    ArrayList<ScheduleListData> scheduleListDatas;
    Context context;
    int resource;


    public ScheduleCallAdapter(Context context, int resource, ArrayList<ScheduleListData> scheduleListDatas) {
        this.scheduleListDatas = scheduleListDatas;
        this.context = context;
        this.resource = resource;
    }

    @Override
    public int getCount() {
        return scheduleListDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return scheduleListDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ListHolder item;
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Only new rows are inflated and looked up; recycled rows get their views back from the
        // tag.
        if (convertView == null) {
            convertView = mInflater.inflate(resource, null);
            item = new ListHolder();

            item.name = (TextView) convertView.findViewById(R.id.name);
            item.time = (TextView) convertView.findViewById(R.id.time);
            item.date = (TextView) convertView.findViewById(R.id.date);
            item.imageView = (ImageView) convertView.findViewById(R.id.imageView);

            convertView.setTag(item);
        } else {
            item = (ListHolder) convertView.getTag();
        }

        // A type of call, in any letter case, gets the phone icon; every other type gets the
        // message icon.
        if (scheduleListDatas.get(position).getType().equalsIgnoreCase("call")) {

            item.imageView.setImageResource(R.drawable.icon_phone);

        } else {

            item.imageView.setImageResource(R.drawable.icon_message);

        }

        Calendar cal = Calendar.getInstance();
        // Stored times use day/month/year followed by hour, minute and second without padding. If
        // parsing fails, the calendar keeps the current moment, so the row shows the current date
        // and time.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy H:m:s");

        try {
            cal.setTime(sdf.parse(scheduleListDatas.get(position).getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        item.name.setText(scheduleListDatas.get(position).getName());
        item.date.setText(day + "/" + month + "/" + year);
        // Fields are not zero-padded: hour 9 and minute 5 show as 9:5.
        item.time.setText(hour + ":" + minute);

        return convertView;
    }

    /**
     * Caches a row's views so getView skips repeated lookups.
     */
    static class ListHolder {
        TextView name, time, date;
        ImageView imageView;


    }

}
