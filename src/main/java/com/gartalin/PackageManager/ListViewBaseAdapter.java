/*
 * Binds a list of PackageManager.ListContent entries to rows of listview_item. Each row shows a
 * 1-based number, name, pname, version and icon. Row views are recycled: the child views found
 * once are stored in a ViewHolder in the row's tag. SetList and SetCBshow only change fields, so
 * the owning list must call notifyDataSetChanged to redraw.
 */
package com.gartalin.PackageManager;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ListViewBaseAdapter extends BaseAdapter{
	//	应用信息列表
	private ArrayList<PackageManager.ListContent> mList;
	//	显示选择框
	private boolean  multiple_choice_show;
	private LayoutInflater mInflater;
		
	@SuppressWarnings("static-access")
	public ListViewBaseAdapter(Activity context,ArrayList<PackageManager.ListContent> list) {

		mInflater = LayoutInflater.from(context);

		SetList(context,list);

	}

	/**
	 * Keeps a reference to the caller's list rather than a copy, so edits to that list show up at
	 * the next redraw; the context is not used.
	 */
	public void SetList(Activity context,ArrayList<PackageManager.ListContent> playList) {

		mList = playList;

	}
	
	
	public void SetCBshow(boolean show) 
	{
		multiple_choice_show =show;
	}
	
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView,
	ViewGroup parent) 
	{
		//  缓冲布局
		ViewHolder holder;
		
		// Inflating and looking up six child views happens only for new rows; a recycled row
		// reuses the holder from its tag.
		if (convertView == null)
		{
			//  缓冲布局方式
			convertView = mInflater.inflate(R.layout.listview_item, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.ImageView_Snapshot);
			holder.Num = (TextView) convertView.findViewById(R.id.TextView_Num);
			holder.title = (TextView) convertView.findViewById(R.id.TextView_Title);
			holder.pname = (TextView) convertView.findViewById(R.id.TextView_Author);
			holder.version = (TextView)convertView.findViewById(R.id.TextView_Time);
			holder.cb = (CheckBox)convertView.findViewById(R.id.CheckBox_CB);
            convertView.setTag(holder);
		} 
		else 
		{
			//  使用上一次的布局
			holder = (ViewHolder) convertView.getTag();
		}

		// Positions start at 0, so row 0 shows "[1]".
		int index=position+1;
    	
		PackageManager.ListContent  item = mList.get(position);
		
		holder.Num.setText("["+index+"]");
		holder.title.setText(item.appname);
		holder.pname.setText(item.pname);
		holder.version.setText(item.versionName);
		holder.icon.setImageDrawable(item.icon);
		
		//  只有类型值小于 61 的条目才显示选择框
		if(multiple_choice_show&&item.file_type<61)
		{
			// The checked state is written each time the row is bound, because a recycled row
			// still holds the last item's state.
			holder.cb.setChecked(item.checked);
			holder.cb.setVisibility(View.VISIBLE);
		}
		else
		{
			// INVISIBLE keeps the checkbox's space, so the text does not shift when selection mode
			// is toggled.
			holder.cb.setVisibility(View.INVISIBLE);
		}
		
		
		return convertView;
	}


	private class ViewHolder 
	{

		TextView Num;

		TextView title;

		TextView pname;
		
		TextView version;

		ImageView icon;

		CheckBox cb;
		

	}
	
	
	


}
