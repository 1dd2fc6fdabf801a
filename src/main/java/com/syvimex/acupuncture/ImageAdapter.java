/*
 * Supplies the grid with one cell per entry in ImageNames and gives each cell the height passed in
 * by the list. It hands each image load to ImageCache. A tap on a cell reports the cell's current
 * index to the registered listener.
 */
package com.syvimex.acupuncture;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallafen.alpha.R;
import com.syvimex.home.AppConfig;

import java.util.ArrayList;

class ImageAdapter extends BaseAdapter {
	class ViewHolder {
		TextView title;
		ImageView image;
		ViewGroup container;
		int position;
	}
	
	private LayoutInflater inflater;
	private Context context;
	
	private ArrayList<String> items;
	private int itemHeight = 100;
	private int itemWidth = -1;
	private ImageCache imageCache;
	
	/**
	 * This no-op default means taps made before a listener is set do nothing.
	 */
	private OnImageSelectedListener listener = new OnImageSelectedListener() {
		@Override
		public void onSelected(int index) {}
	};
	
	public String getItemAt(int index){
		if(AppConfig.showTips)
			Log.i("TENS", "getItem, _index=" + index);
		return items.get(index);
	}
	
	public ImageAdapter(Context _context, ArrayList<String> _items, int width, int height){
		context = _context;
		items = _items;
		
		itemHeight = height;
		itemWidth = width;
		
		inflater = LayoutInflater.from(context);		
		imageCache = new ImageCache(context);
	}
	
	public void setOnImageSelectedListener(OnImageSelectedListener _listener){
		listener = _listener;
	}
	
	@Override
	public int getCount() {
		// The count comes from ImageNames, not from items, so it is 13 whatever list was passed
		// in.
		return ImageNames.positionNames.length;
	}

	@Override
	public Object getItem(int index) {
		return getItemAt(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}
	
	@Override
	public View getView(int index, View itemView, ViewGroup parent) {
		ViewHolder holder = null;

		// A recycled view already carries its ViewHolder in its tag, so only new views are
		// inflated and given a fixed height.
		if(itemView == null){
			itemView = inflater.inflate(R.layout.acupuncture_img_item, null);
			
			holder = new ViewHolder();
			
			holder.container = (ViewGroup)itemView.findViewById(R.id.rootViewGroup);
			holder.image = (ImageView)itemView.findViewById(R.id.ivPageBackward);
			holder.title = (TextView)itemView.findViewById(R.id.FreqShowTitle);
			
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
			itemView.setLayoutParams(lp);
		}
		else{
			holder = (ViewHolder)itemView.getTag();
		}
		
		holder.title.setVisibility(View.GONE);		
		// Starts an asynchronous load every time a cell is bound, including when a recycled view
		// is bound again.
		imageCache.loadImage(index, holder.image, itemWidth, itemHeight);
		holder.position = index;
		
		// The tag is refreshed on every bind, so the click handler reads the position bound last,
		// not the one the view was created for.
		itemView.setTag(holder);
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewHolder vh = (ViewHolder)v.getTag();
				listener.onSelected(vh.position);
			}
		});

		return itemView;
	}
}
