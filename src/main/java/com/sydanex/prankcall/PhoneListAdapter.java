/*
 * Turns two parallel arrays, drawable ids and names, into list rows inflated from the given
 * layout, one row per image. getView reuses recycled rows through a ListHolder tag, so the icon
 * and name views are looked up once per row.
 */
package com.sydanex.prankcall;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class PhoneListAdapter extends BaseAdapter{

	/**
	 * Its length sets the row count, so phoneName needs at least as many entries.
	 */
	int[] imageList;
	String[] phoneName;
	Context context;
	int resource;
	
	public PhoneListAdapter(Context c, int resource,int[] images, String[] title) {
		imageList=images;
		phoneName=title;
		context=c;
		this.resource=resource;
	}

	@Override
	public int getCount() {
		return imageList.length;
	}

	@Override
	public Object getItem(int position) {
		// The item is the drawable id, boxed as Integer.
		return imageList[position];
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ListHolder holder;
        
        if(convertView == null) {        
            convertView = inflater.inflate(resource, null);                
            holder = new ListHolder();
            holder.imageView = (ImageView)convertView.findViewById(R.id.icon);
            holder.name = (TextView)convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            holder = (ListHolder)convertView.getTag();
        }
     // assign values
        holder.imageView.setImageResource(imageList[position]);
        holder.name.setText(phoneName[position]);
        return convertView;
	}
	
	static class ListHolder {
        ImageView imageView;
        TextView name;
    }

}
