/*
 * Supplies the cells of a grid of manual pages from a list of GridItem entries, each with a title
 * and an asset path. getView inflates a square cell or reuses a recycled one through the
 * GridItemHolder kept in its tag, binds the title, and decodes the page image from assets the
 * first time an item is shown, caching the drawable on the item. Taps go to the ItemClickListener
 * with the position last bound to the tapped cell.
 */
package com.syvimex.usermanual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

class UserManualGridAdapter extends BaseAdapter {
    /**
     * Held by reference and read directly by getCount and getView, so its size bounds every valid
     * position.
     */
    private ArrayList<GridItem> items;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Side length in pixels of every cell, used for both width and height.
     */
    private int itemSize;
    private ItemClickListener clickListener;

    UserManualGridAdapter(Context context, ArrayList<GridItem> items, int itemSize, ItemClickListener clickListener) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.itemSize = itemSize;
        this.clickListener = clickListener;
    }

    /**
     * drawable starts null and is filled by getView on first display; a failed load leaves it
     * null, so the decode is tried again the next time the item is shown.
     */
    static class GridItem
    {
        String title;
        String path;
        Drawable drawable=null;
    }

    /**
     * Reads the whole asset into a buffer sized by available(), decodes it to a bitmap and wraps
     * it in a drawable; returns null on IOException. The stream is closed in the finally block on
     * every path.
     */
    public Drawable loadAsset (String filePath) {
        InputStream is = null;
        try {
            filePath.indexOf("default");
            is = context.getResources().getAssets().open(filePath);
            if (is == null) return null;
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
            BitmapDrawable bda = new BitmapDrawable(bitmap);
            return bda;

        }
        catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                    System.gc();
                } catch (IOException e) {

                }
            }
        }
        return null;
    }

    /**
     * ArrayList.get throws IndexOutOfBoundsException for a position outside the list.
     */
    public GridItem getGridItem(int _index) {
        if (AppConfig.showTips) Log.i("TENS", "getItem, _index="+_index);
        return items.get(_index);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int _index) {
        return this.getGridItem(_index);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an id does not stay with its item if the list changes order.
        return (long)position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        GridItemHolder mHolder;
        final GridItem gridItem = getGridItem(position);
        try {
            // The click listener is attached once per inflated cell and reads the position from
            // the holder at tap time, so a recycled cell reports the item it currently shows.
            if (v == null) {
                v = inflater.inflate(R.layout.user_manual_grid_view_item, null);
                mHolder = new GridItemHolder();
                mHolder.rootView = (ViewGroup) v.findViewById(R.id.rootViewGroup);
                mHolder.titleView = (TextView) v.findViewById(R.id.FreqShowTitle);
                mHolder.sourceImage = (ImageView) v.findViewById(R.id.ivPageSource);
                mHolder.backwardImage = (ImageView) v.findViewById(R.id.ivPageBackward);

                v.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GridItemHolder mHolder = (GridItemHolder) v.getTag();
                        int pageId = mHolder.position;
                        String imgSrc = items.get(pageId).title;

                        UserManualGridAdapter.this.clickListener.onItemClick(pageId);

                    }
                });
                // Keeping the holder as the tag lets recycled views skip the findViewById lookups
                // and lets the click handler find the bound position.
                v.setTag(mHolder);
            }
            else {
                mHolder = (GridItemHolder) v.getTag();
            }

            // Binding runs for both newly inflated and reused cells.
            mHolder.titleView.setText(gridItem.title);
            String filePath = gridItem.path;
            filePath.indexOf("default");
            Drawable drawable = gridItem.drawable;
            if (drawable==null) {
                if(AppConfig.showTips) Log.i("gridview", String.format("OAH_GET_VIEW:%d:%s", position, filePath));
                drawable = loadAsset(filePath);
                gridItem.drawable = drawable;

            }
            if (drawable != null) {
                mHolder.backwardImage.setImageDrawable(drawable);
            }

            // Stored last, after binding has succeeded, for the click handler to read.
            mHolder.position = position;

        }catch (Exception e){
            e.printStackTrace();
            Log.e("gridview", "gridview get view error :" + e.toString());
            // On any error the view passed in is returned unchanged, which is null when no
            // recycled view was given.
            return convertView;
        }

        return v;
    }

    class GridItemHolder {
        ViewGroup rootView;
        TextView titleView;
        ImageView sourceImage;
        ImageView backwardImage;
        int position;
    }

}
