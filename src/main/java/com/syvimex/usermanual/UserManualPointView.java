/*
 * Shows a point-lookup screen: a body or reflexology picture with flashing markers at stored
 * coordinates, a list of point names, and a scrolling description for the selected row, all
 * inflated once and attached to a caller-supplied ViewGroup. show3 opens the two databases,
 * rebuilds the action bar, attaches the layout, fills mPoint, mDiscuss, mCoordinates and
 * path_string from the database, decodes the picture from assets and hands bitmap and coordinates
 * to ZoomablePointsView. pointType picks the query: 8 reads one reflexology region, 9 one named
 * position, and other values look up each entry of mPoint by code. List clicks, the segmented
 * picture switch and relayout reuse path_string, viewMode and mCoordinates to reload the picture,
 * and dismiss detaches the view, closes both databases and calls the PointListener.
 */
package com.syvimex.usermanual;

import android.app.ActionBar;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.segmented.SegmentedRadioGroup;
import com.dallafen.alpha.R;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.oha_api.bluetooth.AppPreferences;

import java.io.IOException;
import java.io.InputStream;

public class UserManualPointView implements CompoundButton.OnCheckedChangeListener
,RadioGroup.OnCheckedChangeListener
{
	/**
	 * Must be the Home activity: show3, setupActionBar and relayout cast it to Home.
	 */
	Context context = null;
	/** View Control*/
	public ViewGroup container = null;
	private LayoutInflater inflater;
	/**
	 * Root of the inflated point layout; every view field below is looked up inside it except the
	 * action-bar views.
	 */
	private View rv;
	/**
	 * When false, setupActionBar hides the favorite icon, so it has to be set before show3 to show
	 * it.
	 */
	boolean showFavorite = false;
	private PointListener listener;
	
	private DisplayMetrics dm;
	
	private ImageView favor_btn;
	private TextView tv_title;
	private ImageView cancel_btn;
	// 1: button_one selected, 0: button_three selected
	public int viewMode = 1;
	
	/** View Control*/
	private ActionBar mActionBar;
	private ImageView mImageView;
	private ImageButton mZoomInButton, mZoomOutButton;
	private TextView mSelNameText;
	private TextView mTvDiscuss;
	private SegmentedRadioGroup segmentPic;
	ListView mListView;
	PointAdapter mAdapter;
	/**
	 * Five marker buttons, each started with its flashing background in initViews and passed to
	 * ZoomablePointsView.
	 */
	private Button mBtnFocusPoint[] = new Button[5];
	RelativeLayout mRlContent;

	private Bitmap mBitmap;
	public String mPointName = "";
	/**
	 * Row labels of the list, in the same order as mDiscuss; in the human branch they start as
	 * codes and are replaced by position names.
	 */
	public String mPoint[] = null;
	/**
	 * Description text per list row, indexed by the clicked position.
	 */
	String mDiscuss[] = null;
	/**
	 * One x,y pair per marker; row 0 is the marker used for the current point.
	 */
	float mCoordinates[][] = null;
	AnimationDrawable mTwinkle[] = new AnimationDrawable[5];

	/** Data member*/
	public int pointType = 0;

	private ManualDatabase mDatabase = null;
	private UserItemsDatabase mFavoriteDbHelper = null;

	/**
	 * Asset file name of the current picture, set by loadPointData or loadCoordinates and
	 * rewritten by loadImage to switch between picture variants.
	 */
	String path_string = "";

	/**
	 * True between show3 and dismiss; dismiss only detaches the view and notifies the listener
	 * while it is set.
	 */
	public boolean mbShow = false;

	ZoomablePointsView mPointsView = null;
	
	protected UserManualPointView (Context _context){
		context = _context;

		// The layout is inflated once here with no parent, so show3 can add the same root to
		// whatever container it is given.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rv = inflater.inflate(R.layout.user_manual_points, null);
		dm = context.getResources().getDisplayMetrics();
		initViews();
    }
	
	private void showToast(String text) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.show();
	}

	private InputStream openImageStream(String mPath) {
		InputStream is = null;
		try {
			is = context.getResources().getAssets()
					.open("Acupuncture/img/del/"+mPath+".png");
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		return is;
	}
	/**
	 * Reads the database rows for the current pointType and fills mDiscuss, mCoordinates,
	 * path_string and the name texts, then installs a fresh adapter and the list click handler.
	 * Must run after mDatabase is opened and before loadImage, which reads path_string.
	 */
	private void loadPointData(){
		if(mDiscuss!=null)
			mDiscuss=null;
		// With no points the coordinates fall back to a single (0,0) entry and the method returns
		// before the adapter and click handler are replaced.
		if(mPoint==null){
			mCoordinates=new float[1][2];
			mCoordinates[0][0] =0f;
			mCoordinates[0][1] =0f;
			return;
		}
			
		// mDiscuss has one slot per list row; the reflexology branch writes slots 0 to 2, so it
		// needs mPoint to hold at least three entries.
		mDiscuss = new String[mPoint.length];
		
		// get discuss
		Cursor cursor = null;
		
		// Reflexology region: only the first row of the region is used, and its three texts become
		// rows 0, 1 and 2 of the list.
		if(pointType == 8){//reflexology region
			cursor = mDatabase.getReflectsByRegion(mPointName);

			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				String cureClassify;
				String unitId = cursor.getString(cursor.getColumnIndex("unit_id"));

				Cursor cursor_sick_id = mDatabase.getSickReflectLinks(unitId);

				// Concatenates the cure name of every linked sick entry, each followed by a space;
				// with no links the cure text is empty.
				if(cursor_sick_id!=null && cursor_sick_id.getCount()>0 && cursor_sick_id.moveToFirst()){
					int colIndexSickId = cursor_sick_id.getColumnIndex("sick_cure_id");
					cureClassify="";
					do {
						String sick_unit_id = cursor_sick_id.getString(colIndexSickId);
						String cure = mDatabase.getReflectCureSickByUnitId(sick_unit_id);
						cureClassify += cure;
						cureClassify += " ";
					}while(cursor_sick_id.moveToNext());
					cursor_sick_id.close();
					cursor_sick_id = null;
				}else{
					cureClassify ="";
				}

				mTvDiscuss.setText(cureClassify);
				mDiscuss[0]=cureClassify;

				String strDescription;
				strDescription = cursor.getString(cursor.getColumnIndex("position_description"));
				mDiscuss[1]=strDescription;

				String strHealthPoint1Name;
				strHealthPoint1Name = cursor.getString(cursor.getColumnIndex("massage_method_1"));
				mDiscuss[2]=strHealthPoint1Name;

				String strConstellation;
				strConstellation = cursor.getString(cursor.getColumnIndex("picture_coordinate"));

				// Every ":"-separated "x,y" pair becomes its own marker row, unlike the other
				// branches, which keep a single row.
				String[] coordinate = strConstellation.split(":");
				if(coordinate!=null){

					mCoordinates=new float[coordinate.length][2];
					String[] holdCoordinate;
					for (int i=0;i<coordinate.length;i++){
						// get coordinate list
						holdCoordinate=coordinate[i].split(",");
						if(pointType==8) {
							float pictureWidth=2970;
							float pictureHeight=2962;
							// Scales the stored 320-unit coordinates to the picture size: x = 160
							// gives 160 * 2970 / 320 = 1485, and y = 160 gives 160 * 2962 / 320 =
							// 1481.
							mCoordinates[i][0] =Float.parseFloat(holdCoordinate[0])*pictureWidth/320;
							mCoordinates[i][1] =Float.parseFloat(holdCoordinate[1])*pictureHeight/320;
						}else{
							mCoordinates[i][0] =Float.parseFloat(holdCoordinate[0]);
							mCoordinates[i][1] =Float.parseFloat(holdCoordinate[1]);
						}

					}
				}else{
					mCoordinates=new float[1][2];
					mCoordinates[0][0] =0f;
					mCoordinates[0][1] =0f;
				}

				//image path
				path_string = cursor.getString(cursor.getColumnIndex("picture_path"));

				cursor.close();
				cursor = null;
			}
		}else if (pointType!=9){//human
			// One query per entry of mPoint; an entry whose lookup returns no row keeps its code
			// as the label and its description stays null.
			for(int i=0;i<mPoint.length;i++) {
				cursor = mDatabase.getPositionContentByCode(mPoint[i]);
				if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
					String strDescription;
					strDescription = cursor.getString(cursor
							.getColumnIndex("position_description"));
					mDiscuss[i] = strDescription;

					String strHealthPoint1Name;
					strHealthPoint1Name = cursor.getString(cursor
							.getColumnIndex("position_name"));
					mPoint[i] = strHealthPoint1Name;

					// Only the first point sets the visible name, description, picture and marker;
					// the other rows are loaded on click through loadCoordinates.
					if (i == 0) {
						mSelNameText.setText(mPoint[i]);
						mTvDiscuss.setText(mDiscuss[i]);

						path_string = cursor.getString(cursor
								.getColumnIndex("picture_path"));
						// picture_path can hold two file names separated by ":"; types 1 and 3 to
						// 7 take the second, other types the first, and a single name is kept
						// whole.
						String[] path = path_string.split(":");
						if (path.length < 2)
							;
						else if (pointType == 8)
							path_string = path[0];
						else if (pointType == 1)
							path_string = path[1];
						else if (pointType == 4
								|| pointType == 3
								|| pointType == 5
								|| pointType == 6
								|| pointType == 7)
							path_string = path[1];
						else
							path_string = path[0];

						// get coordinate list
						String strConstellation;
						strConstellation = cursor.getString(cursor
								.getColumnIndex("picture_coordinate"));

						String[] coordinate = strConstellation.split(":");
						if(coordinate!=null){
							mCoordinates=new float[1][2];
							String[] holdCoordinate;
							for (int k=0;k<coordinate.length;k++){
								// get coordinate list
								holdCoordinate=coordinate[k].split(",");
								// Types 3 to 7 accept every pair, so the last pair wins; type 1
								// takes only the second and type 2 only the first. For
								// "100,200:300,400" type 1 gives (300,400), type 2 gives
								// (100,200), and other types keep (0,0).
								if((k==1 && pointType == 1) || pointType == 4
										|| pointType == 3
										|| pointType == 5
										|| pointType == 6
										|| pointType == 7) {
									float pictureWidth=2000;
									float pictureHeight=2000;
									mCoordinates[0][0] =Float.parseFloat(holdCoordinate[0])*pictureWidth/2000;
									mCoordinates[0][1] =Float.parseFloat(holdCoordinate[1])*pictureHeight/2000;
								}else if(k==0 && pointType == 2){
									mCoordinates[0][0] =Float.parseFloat(holdCoordinate[0]);
									mCoordinates[0][1] =Float.parseFloat(holdCoordinate[1]);
								}
							}
						}else{
							mCoordinates=new float[1][2];
							mCoordinates[0][0] =0f;
							mCoordinates[0][1] =0f;
						}
					}
					cursor.close();
					cursor = null;
				}
			}
		}else{//all health points
			// Single named position: the description becomes row 0 and the de-duplicated list of
			// linked cures becomes row 1.
			cursor = mDatabase.getPositionsByName(mPointName);
			mSelNameText.setText(mPointName);
			
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				String strDescription;
				strDescription = cursor.getString(cursor
						.getColumnIndex("position_description"));
				mDiscuss[0]=strDescription;
				mTvDiscuss.setText(mDiscuss[0]);

				String strDepartmentAll="";
				String uniCode = cursor.getString(cursor.getColumnIndex("international_code"));
        		Cursor cursor_link = mDatabase.getSickPositionLinks(uniCode);
        		
				if(cursor_link!=null && cursor_link.getCount()>0 && cursor_link.moveToFirst()){
					int colIndexSickId = cursor_link.getColumnIndex("sick_cure_id");
					do{
						String sick_unit_id=cursor_link.getString(colIndexSickId);
						 // Skips a cure whose name already appears in the collected text, so each
						 // cure is listed once.
						 if(!strDepartmentAll.contains(mDatabase.getCureSickByUnitId(sick_unit_id)))
						 {
							String cure = mDatabase.getCureSickByUnitId(sick_unit_id);
							strDepartmentAll +=cure;
							strDepartmentAll+=" ";
						 }
		        	}while(cursor_link.moveToNext());
					cursor_link.close();
					cursor_link=null;
				}
            	mDiscuss[1]=strDepartmentAll;
            	path_string = cursor.getString(cursor
						.getColumnIndex("picture_path"));
				String[] path = path_string.split(":");
				// Uses the second file name when picture_path holds two, otherwise keeps the whole
				// value.
				if (path.length < 2);
				else
					path_string = path[1];
    			// get coordinate list
				String strConstellation;
				strConstellation = cursor.getString(cursor
						.getColumnIndex("picture_coordinate"));

				String[] coordinate = strConstellation.split(":");
				if(coordinate!=null){
					mCoordinates=new float[1][2];
					String[] holdCoordinate;
					for (int k=0;k<coordinate.length;k++){
						// get coordinate list
						holdCoordinate=coordinate[k].split(",");
						// Only the second "x,y" pair sets the marker; with a single pair the
						// marker stays at (0,0).
						if(k==1 ){
							float pictureWidth=2000;
							float pictureHeight=2000;
							mCoordinates[0][0] =Float.parseFloat(holdCoordinate[0])*pictureWidth/2000;
							mCoordinates[0][1] =Float.parseFloat(holdCoordinate[1])*pictureHeight/2000;
						}
					}
				}else{
					mCoordinates=new float[1][2];
					mCoordinates[0][0] =0f;
					mCoordinates[0][1] =0f;
				}
				cursor.close();
				cursor = null;
			}
		}

		//create the data which you want show to the user
		mAdapter = new PointAdapter(context);
		mAdapter.setSelectedPosition(0);

		// show position name:
		if(pointType!=8 && pointType!=9)
			mSelNameText.setVisibility(View.VISIBLE);

		mListView.setAdapter(mAdapter);
		// List click: types 8 and 9 only swap the description, while other types also move the
		// marker and reload the picture for the clicked point.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Checking a segment can run onCheckedChanged first, which may change viewMode
				// before the picture is reloaded below.
				if (AppPreferences.forYm)
					segmentPic.check(R.id.button_three);
				else
					segmentPic.check(R.id.button_one);

				mAdapter.setSelectedPosition(position);
				if(pointType==8 || pointType==9){
					mTvDiscuss.setText(mDiscuss[position]);
					mAdapter.notifyDataSetInvalidated();
				}else{
					String selectedPoint = ((TextView)view.findViewById(R.id.tvPoint)).getText().toString();
					// Drops the "N." prefix added by the adapter, so "3.Hegu" becomes "Hegu"
					// before it is used as a database name.
					selectedPoint=selectedPoint.substring(selectedPoint.indexOf(".")+1, selectedPoint.length());
					mSelNameText.setText(selectedPoint);
					mTvDiscuss.setText(mDiscuss[position]);
					mAdapter.notifyDataSetInvalidated();
					// loadCoordinates updates path_string and mCoordinates[0], which the next
					// three calls depend on.
					loadCoordinates(selectedPoint);
					loadImage(0);

					mImageView.setImageBitmap(mBitmap);

					mPointsView.setBitmap(mBitmap, mCoordinates[0][0], mCoordinates[0][1]);

					mDatabase.incrementPositionPressCount(selectedPoint);

					mTvDiscuss.bringToFront();
				}
            }
        });
	}
	/**
	 * Looks up the layout's views, hides the zoom buttons and starts the flashing animation on all
	 * five marker buttons.
	 */
	public void initViews() {
		mImageView = (ImageView) rv.findViewById(R.id.image_view);

		// Image controller
		mZoomInButton = (ImageButton) rv.findViewById(R.id.zoomInButton);
		mZoomOutButton = (ImageButton) rv.findViewById(R.id.zoomOutButton);
		mSelNameText = (TextView) rv.findViewById(R.id.tvSelName);
		mTvDiscuss = (TextView) rv.findViewById(R.id.tvDiscuss);
		mTvDiscuss.setMovementMethod(ScrollingMovementMethod.getInstance());
		segmentPic = (SegmentedRadioGroup) rv.findViewById(R.id.segment_pic);
		// init point buttons
			mBtnFocusPoint[0] = (Button) rv.findViewById(R.id.btnFocusPoint_0);
			mBtnFocusPoint[1] = (Button) rv.findViewById(R.id.btnFocusPoint_1);
			mBtnFocusPoint[2] = (Button) rv.findViewById(R.id.btnFocusPoint_2);
			mBtnFocusPoint[3] = (Button) rv.findViewById(R.id.btnFocusPoint_3);
			mBtnFocusPoint[4] = (Button) rv.findViewById(R.id.btnFocusPoint_4);

			mRlContent = (RelativeLayout) rv.findViewById(R.id.RlContent);

		mListView = (ListView) rv.findViewById(R.id.ListView);

		mZoomInButton.setVisibility(View.INVISIBLE);
		mZoomOutButton.setVisibility(View.INVISIBLE);
		
		mListView.setVisibility(View.VISIBLE);

		 for (int i = 0; i < 5; i++) {
		 // The flash_point drawable must be an animation list; the cast on the next statement
		 // fails for any other drawable type.
		 mBtnFocusPoint[i].setBackgroundDrawable(context
		 .getResources().getDrawable(R.drawable.flash_point));
		 mTwinkle[i] = (AnimationDrawable) mBtnFocusPoint[i]
		 .getBackground();
		 mTwinkle[i].start();
		 }
	}
	int mImageIndex = 0;

	/**
	 * Decodes the current picture into mBitmap from assets, choosing the folder by pointType and,
	 * for types 1, 3 to 7 and 9, the variant by viewMode. On an IOException mBitmap keeps the
	 * previous bitmap.
	 */
	void loadImage(int index) {

		InputStream is = null;

		if (path_string == "" || path_string == null) {
			is = openImageStream("omassage_body01");
		} else {
			// Asset names are lowercased before use.
			path_string = path_string.toLowerCase();
		}

		try {
			// Reflexology pictures have no variants, so the segment switch is hidden.
			if(pointType == 8) {
				is = context.getResources().getAssets()
						.open("Acupuncture/img_reflect/"+ path_string );

				segmentPic.setVisibility(View.INVISIBLE);
			}else if(pointType==4 || pointType==3 || pointType==5 || pointType==6 || pointType==7){
				if(AppPreferences.forYm) {
					segmentPic.setVisibility(View.INVISIBLE);
				}else{
					segmentPic.setVisibility(View.VISIBLE);
				}
				// Variant rule: in mode 1 a name with no second underscore gets "_1", so
				// "body_front.png" becomes "body_front_1.png"; in mode 0 a name with one loses its
				// last two characters before ".png", so "body_front_1.png" becomes
				// "body_front.png".
				if(viewMode != 0){
					String tmp = path_string.substring(path_string.indexOf("_")+1, path_string.length());
					if(tmp.indexOf("_") <= 0){
						path_string=path_string.substring(0, path_string.indexOf(".png"));
						path_string = path_string+"_1.png";
					}
				}else{
					String tmp = path_string.substring(path_string.indexOf("_")+1, path_string.length());
					if(tmp.indexOf("_") > 0){
						path_string=path_string.substring(0, path_string.indexOf(".png"));
						path_string = path_string.substring(0, path_string.length()-2);
						path_string = path_string+".png";
					}
				}
				is = context.getResources().getAssets()
						.open("Acupuncture/img/del/"
								+path_string );
			}else if(pointType==9 || pointType==1) {
				if(AppPreferences.forYm) {
					segmentPic.setVisibility(View.INVISIBLE);
				}else{
					segmentPic.setVisibility(View.VISIBLE);
				}
				if(viewMode != 0){
					String tmp = path_string.substring(path_string.indexOf("_")+1, path_string.length());
					if(tmp.indexOf("_") <= 0){
						path_string=path_string.substring(0, path_string.indexOf(".png"));
						path_string = path_string+"_1.png";
					}
				}else{
					String tmp = path_string.substring(path_string.indexOf("_")+1, path_string.length());
					if(tmp.indexOf("_") > 0){
						path_string=path_string.substring(0, path_string.indexOf(".png"));
						path_string = path_string.substring(0, path_string.length()-2);
						path_string = path_string+".png";
					}
				}
				is = context.getResources().getAssets()
						.open("Acupuncture/img/del/"
								+path_string );
			}else{
				segmentPic.setVisibility(View.INVISIBLE);
				is = context.getResources().getAssets()
						.open("Acupuncture/img/"
								+path_string );
			}
			// The whole stream is read into one buffer sized by available() and decoded in a
			// single call.
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			mBitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
		} catch (IOException e) {
			Log.e("test", "write file" ,e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ie) {
				}
			}
		}
	}

	/**
	 * Entry point: sets the type, names and point list, attaches the layout to parent and draws
	 * the first point. Repeated calls reuse the databases while they are open; dismiss closes them
	 * and the next call reopens them.
	 */
	public void show3(ViewGroup parent,int type, String pointName,
					  String[] pointNameArray) {
		mbShow = true;
		if(mDatabase==null){
			mDatabase = new ManualDatabase(context);
			mDatabase.open();
		}	
		if(mFavoriteDbHelper==null){
			mFavoriteDbHelper = new UserItemsDatabase(context);
			mFavoriteDbHelper.open();
		}
		pointType = type;
		mPoint = pointNameArray;
		mPointName=pointName;
		// setupActionBar finds tv_title, so it has to run before the title text is set.
		setupActionBar();
		tv_title.setText(mPointName);
		container = parent;
		container.addView(rv);
		// Loads data before the picture because loadImage depends on the path_string set here.
		loadPointData();
		loadImage(mImageIndex);
		 mImageView.setImageBitmap(mBitmap);
		 dm = context.getResources().getDisplayMetrics();

		 int nActionBarHeight = ((Home)context).getActionBarHeight();

		// Splits the space below the action bar 3:2 between picture and list: with 1920 pixels and
		// a 168-pixel bar, 1752 gives 1051 for the picture and 700 for the list, after integer
		// division.
		int ViewHeight = dm.heightPixels - nActionBarHeight;

		mImageView.setBottom(ViewHeight*3/5);

		if(AppConfig.showTips)
			Log.d("point view", "point view: dm.heightPixels"+ dm.heightPixels +";dm.widthPixels" + dm.widthPixels);
		if(AppConfig.showTips)
			Log.d("point view", "point view: nActionBarHeight" + nActionBarHeight +";ViewHeight=" + ViewHeight);

		 mImageView.getLayoutParams().height = ViewHeight*3/5;
		 mListView.getLayoutParams().height = ViewHeight*2/5;
		if(AppConfig.showTips)
			Log.d("point view", "point view: mListView.getHeight"+ mListView.getHeight() +";imageView=" + mImageView.getHeight());


		mListView.requestLayout();
		// do show image
		mPointsView = new ZoomablePointsView(context, dm,
				mImageView, mBitmap, mZoomInButton, mZoomOutButton, mBtnFocusPoint,
				mListView,mCoordinates,mRlContent);

		// Raises the list, description, divider and zoom button above the picture in the drawing
		// order.
		mListView.bringToFront();
		mTvDiscuss.bringToFront();
		RelativeLayout mRlLine=null;
		mRlLine = (RelativeLayout) rv.findViewById(R.id.rlLine);
		mRlLine.bringToFront();
		mZoomOutButton.bringToFront();

		mListView.post(new Runnable() {
			@Override
			public void run(){
			}
		});


		// The listener is attached before the segment is checked, so checking the initial segment
		// can set viewMode and reload the picture.
		segmentPic.setOnCheckedChangeListener(this);
		if (AppPreferences.forYm|| viewMode ==0)
			segmentPic.check(R.id.button_three);
		else
			segmentPic.check(R.id.button_one);
	}

    public void setListener(PointListener listener) {
        this.listener = listener;
    }
	
	/**
	 * Reloads path_string and the row-0 marker for one position name; mCoordinates must already
	 * exist, so loadPointData has to run first. With no matching row, path and marker are left
	 * unchanged.
	 */
	void loadCoordinates(String pointName) {
		Cursor cursor = null;
		cursor = mDatabase.getPositionsByName(pointName);
		if(cursor!=null && cursor.moveToFirst()) {

			path_string=cursor.getString(cursor.getColumnIndex("picture_path"));
			String[]path=path_string.split(":");
			if(path.length<2);
			else if(pointType==8)
				path_string=path[0];
			else if(pointType==1)
				path_string=path[1];
			else if(pointType==4||pointType==3||pointType==5||pointType==6||pointType==7)
				path_string=path[1];
			else
				path_string=path[0];
			// get coordinate list
			String strConstellation;
			strConstellation=cursor.getString(cursor.getColumnIndex("picture_coordinate"));

			String[] coordinate = strConstellation.split(":");
			// Types 1 and 3 to 7 use the second "x,y" pair and need at least two pairs; other
			// types use the first pair.
			String[] holdCoordinate=coordinate[0].split(",");
			if(pointType==1) {
				float pictureWidth= 2000;
				float pictureHeight=2000;
				holdCoordinate=coordinate[1].split(",");
				mCoordinates[0][0] =Float.parseFloat(holdCoordinate[0])*pictureWidth/2000;
				mCoordinates[0][1] =Float.parseFloat(holdCoordinate[1])*pictureHeight/2000;
			}else if(pointType==4 || pointType==3 || pointType==5 || pointType==6 || pointType==7){
				holdCoordinate=coordinate[1].split(",");
				mCoordinates[0][0]=Float.parseFloat(holdCoordinate[0]) * 2000f / 2000f;
				mCoordinates[0][1]=Float.parseFloat(holdCoordinate[1]) * 2000f / 2000f;
			}else {
				mCoordinates[0][0] =Float.parseFloat(holdCoordinate[0]);
				mCoordinates[0][1] =Float.parseFloat(holdCoordinate[1]);
			}
			cursor.close();
			cursor = null;
		}
		
	}
	
	/**
	 * Replaces the activity's action bar with the custom title layout, then finds the favorite,
	 * title and close views through the activity once that layout is attached.
	 */
	public void setupActionBar() {

			Home home = (Home)context;
			home.hideActionBar();
			mActionBar = home.getActionBar();
			// A mask of -1 covers every option bit, so this clears all display options before the
			// individual ones below are set.
			mActionBar.setDisplayOptions(0, -1);
			mActionBar.setTitle("");
			mActionBar.setDisplayHomeAsUpEnabled(false);
			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setDisplayUseLogoEnabled(false);
			mActionBar.setHomeButtonEnabled(false);
			LayoutInflater mActivityInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View mCustomActionBar = mActivityInflater.inflate(R.layout.user_manual_points_title, null, false);
			ActionBar.LayoutParams ratingParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mActionBar.setCustomView(mCustomActionBar, ratingParams);
			mActionBar.show();
			
		
			favor_btn = (ImageView) home.findViewById(R.id.ivFavorite_point);
			tv_title = (TextView) home.findViewById(R.id.tvTitle);
			cancel_btn = (ImageView) home.findViewById(R.id.action_cancel);

			// updateFavoriteIcon uses both databases, so this has to run after show3 has opened
			// them.
			if(showFavorite){
				updateFavoriteIcon();
			}else
				favor_btn.setVisibility(View.INVISIBLE);
			
			tv_title.setText(mPointName);
			ColorDrawable colorDrawable = new ColorDrawable();
			colorDrawable.setColor(0xfffefefe);
			mActionBar.setBackgroundDrawable(colorDrawable);
			// Toggles the saved state of the current item for types 1, 9 and 8, each through its
			// own id lookup, and switches the icon to match; other types change nothing and show
			// no toast.
			favor_btn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					boolean bShowToast = false;
					String toast_text ="";
					if (pointType == 1) {
						String unitId = mDatabase.getUnitIdBySick(mPointName);
						if (false == mFavoriteDbHelper.isSickSaved(unitId)) {
							bShowToast = true;
							mFavoriteDbHelper.addSavedSick(unitId);
							favor_btn.setImageResource(R.drawable.omassage_favorite_title);
							toast_text = context.getString(R.string.AddToapplicationList);
						} else {
							bShowToast = true;
							mFavoriteDbHelper.removeSavedSick(unitId);
							favor_btn.setImageResource(R.drawable.omassage_unfavorite);
							toast_text = context.getString(R.string.DelToapplicationList);
						}
					}
					
					if (pointType == 9) {
						String uniCode =mDatabase.getInternationalCodeByName(mPointName);
						if (false == mFavoriteDbHelper.isPositionSaved(uniCode)) {
							bShowToast = true;
							mFavoriteDbHelper.addSavedPosition(uniCode);
							favor_btn.setImageResource(R.drawable.omassage_favorite_title);
							toast_text = context.getString(R.string.AddToapplicationList);
						} else {
							bShowToast = true;
							mFavoriteDbHelper.removeSavedPosition(uniCode);
							favor_btn.setImageResource(R.drawable.omassage_unfavorite);
							toast_text = context.getString(R.string.DelToapplicationList);
						}
					}
					if (pointType == 8) {
						String uniCode = mDatabase.getUnitIdByReflectRegion(mPointName);
						if (false == mFavoriteDbHelper.isReflectSaved(uniCode)) {
							bShowToast = true;
							mFavoriteDbHelper.addSavedReflect(uniCode);
							favor_btn.setImageResource(R.drawable.omassage_favorite_title);
							toast_text = context.getString(R.string.AddToapplicationList);
						} else {
							bShowToast = true;
							mFavoriteDbHelper.removeSavedReflect(uniCode);
							favor_btn.setImageResource(R.drawable.omassage_unfavorite);
							toast_text = context.getString(R.string.DelToapplicationList);
						}
					}
					if(bShowToast)
						showToast(toast_text);
			    }
			});
			
			cancel_btn.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					dismiss();
				}
			});
    }
	/**
	 * Detaches and notifies only if shown, but always closes both databases and clears mPoint, so
	 * the adapter then reports zero rows. setListener must have been called before a dismiss while
	 * shown.
	 */
	public void dismiss() {
		if (mbShow) {
			container.removeView(rv);

			mbShow = false;
			
			listener.onClosed();
		}
		
		if(mDatabase!=null){
		    mDatabase.close();
		    mDatabase=null;
		}
		if(mFavoriteDbHelper!=null){
			mFavoriteDbHelper.close();
			mFavoriteDbHelper = null;
		}
		
		mPoint = null;
	}
	public static interface PointListener {
        void onClosed();
    }
	
	/**
	 * Redoes the 3:2 sizing and picture load 500 ms after the call, when the display metrics are
	 * read again; it does nothing before show3 has created mPointsView.
	 */
	public void relayout(){
		if(mPointsView!=null){
			mListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					dm = context.getResources().getDisplayMetrics();
					int nActionBarHeight = ((Home)context).getActionBarHeight();
					int ViewHeight = dm.heightPixels - nActionBarHeight;

					mImageView.setBottom(ViewHeight*3/5);

					if(AppConfig.showTips)
						Log.d("point view", "point view: dm.heightPixels"+ dm.heightPixels +";dm.widthPixels" + dm.widthPixels);
					if(AppConfig.showTips)
						Log.d("point view", "point view: nActionBarHeight" + nActionBarHeight +";ViewHeight=" + ViewHeight);

					mImageView.getLayoutParams().height = ViewHeight*3/5;
					mListView.getLayoutParams().height = ViewHeight*2/5;
					if(AppConfig.showTips)
						Log.d("point view", "point view: mListView.getHeight"+ mListView.getHeight() +";imageView=" + mImageView.getHeight());

					mListView.requestLayout();


					loadImage(mImageIndex);
					mImageView.setImageBitmap(mBitmap);
					// The marker buttons are looked up again and handed to resetView together with
					// the new bitmap.
					mBtnFocusPoint=null;
					mBtnFocusPoint = new Button[5];
					mBtnFocusPoint[0] = (Button) rv.findViewById(R.id.btnFocusPoint_0);
					mBtnFocusPoint[1] = (Button) rv.findViewById(R.id.btnFocusPoint_1);
					mBtnFocusPoint[2] = (Button) rv.findViewById(R.id.btnFocusPoint_2);
					mBtnFocusPoint[3] = (Button) rv.findViewById(R.id.btnFocusPoint_3);
					mBtnFocusPoint[4] = (Button) rv.findViewById(R.id.btnFocusPoint_4);

					mPointsView.resetView(mImageView,mBitmap, mBtnFocusPoint);

					segmentPic.setOnCheckedChangeListener(UserManualPointView.this);
					if (AppPreferences.forYm|| viewMode ==0)
						segmentPic.check(R.id.button_three);
					else
						segmentPic.check(R.id.button_one);

				}
			}, 500);
		}
	}
	/**
	 * Shows the filled icon when the current sick entry, position or region is saved and the empty
	 * one otherwise; for any other pointType the button is hidden.
	 */
	void updateFavoriteIcon(){
		if(pointType == 1 ){
			favor_btn.setVisibility(View.VISIBLE);
			String unitId = mDatabase.getUnitIdBySick(mPointName);
			if (mFavoriteDbHelper.isSickSaved(unitId)) {
				favor_btn.setImageResource(R.drawable.omassage_favorite_title);
				return;
			}
		}else if (pointType == 9){
			favor_btn.setVisibility(View.VISIBLE);
			String uniCode =mDatabase.getInternationalCodeByName(mPointName);
			if (mFavoriteDbHelper.isPositionSaved(uniCode)) {
				favor_btn.setImageResource(R.drawable.omassage_favorite_title);
				return;
			}
		}
		else if (pointType == 8){
			favor_btn.setVisibility(View.VISIBLE);
			String uniCode = mDatabase.getUnitIdByReflectRegion(mPointName);
			if (mFavoriteDbHelper.isReflectSaved(uniCode)) {
				favor_btn.setImageResource(R.drawable.omassage_favorite_title);
				return;
			}
		}
		else {
			favor_btn.setVisibility(View.INVISIBLE);
			return;
		}
		
		favor_btn.setImageResource(R.drawable.omassage_unfavorite);
	}

	  /**
	   * Builds one row per entry of mPoint and shades the selected row with a different
	   * background.
	   */
	  private class PointAdapter extends BaseAdapter {
		  private LayoutInflater inflater = null;
	      private String logTag = "MyListViewAdapter";
	      
		  private int selectedPosition = -1;
    
		  public PointAdapter(Context _context) {
		      inflater = (LayoutInflater) _context
		          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  }
		  public void setSelectedPosition(int position) {
			  selectedPosition = position;
		  }
	      @Override

	    public int getCount() {
	        // Reports zero rows when mPoint is null, which is the case after dismiss.
	        if (mPoint != null) {
	          return mPoint.length;
	        } else {
	          Log.d("test", String.format("getcount=0"));
	          return 0;
	        }
	      }
		  @Override
	      public Object getItem(int position) {
		      return position;
	      }

	      @Override
	      public long getItemId(int position) {
		      return position;
	      }
	      
	      @Override
	      public View getView(int position, View convertView, ViewGroup parent) {
		      View view = null;
		      ViewHolder holder = null;

		      try {
		          if (convertView == null) {
			          // Returns no view for positions past the end of mPoint.
			          if (position >= mPoint.length) {
			              return null;
			          }
			          
			          holder = new ViewHolder();
			          if(AppConfig.showTips)
			        	  Log.i(logTag, String.format("getView...%d", position));

			          // inflate the list item layout
			          view = inflater.inflate(
			              R.layout.clom_user_manual_point, null);

			          holder.nameText = (TextView) view.findViewById(R.id.tvPoint);

			          view.setTag(holder);
		          } else {
			          holder = (ViewHolder) convertView.getTag();
			          view = convertView;
			      }

			      // Types other than 8 and 9 are numbered from 1, such as "1.name"; the click
			      // handler strips this prefix again.
			      if (pointType == 8||pointType == 9) 
			          holder.nameText.setText(mPoint[position]);
			      else
			          holder.nameText.setText(String.format("%d.%s", position+1, mPoint[position]));

			    	  if (position == selectedPosition) 
				      	  view.setBackgroundResource(R.drawable.bg_dark3);
				      else
				    	  view.setBackgroundResource(R.drawable.bg_dark4);
			  }catch(Exception e) {
				  e.printStackTrace();
				  Log.e("view_user_manual_points","listview get view error :"+e.toString());
			      return null;
			  }
		      return view;

		  }
	  }

	  static class ViewHolder {
		  TextView nameText = null;
		  TextView descText = null;
	  }

	  @Override
	  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {}

	  /**
	   * button_one selects the "_1" picture variant (viewMode 1) and button_three the plain one
	   * (viewMode 0); the picture is reloaded and shown, while mPointsView keeps its previous
	   * bitmap.
	   */
	  @Override
	  public void onCheckedChanged(RadioGroup group, int checkedId) {
		  if (group == segmentPic) {
			  if (checkedId == R.id.button_one)
				  viewMode =1;
			  else if (checkedId == R.id.button_three)
				  viewMode =0;
			  loadImage(0);
			  mImageView.setImageBitmap(mBitmap);
		  }
	  }
}
