/*
 * Positions an image with a Matrix inside the upper three fifths of the screen and keeps marker
 * buttons over point coordinates given in bitmap pixels. The constructor copies the points, then
 * relayout() queues work that scales the image to fit (fitToScreen), centers it and sizes the
 * image and list views. Each zoom click or touch event changes matrix and then calls recenter().
 * recenter() goes through centerImage(), which maps the bitmap bounds through matrix and
 * translates them back into view. It then moves the markers by the ratio of the current size to
 * baseWidth/baseHeight. fitToScreen scales points in place, and resetView restores them from
 * originalPoints.
 */
package com.syvimex.usermanual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;

public class ZoomablePointsView{
	private ImageView imageView;
	private ImageButton zoomInButton, zoomOutButton;
	private Bitmap bitmap;
	public int displayMode = 1;
	/**
	 * matrix is the live transform and savedMatrix the snapshot at gesture start; baseMatrix is
	 * assigned the same object as matrix by fitToScreen.
	 */
	private Matrix matrix = new Matrix(), savedMatrix = new Matrix(), baseMatrix = new Matrix();
	private DisplayMetrics displayMetrics;
	private int  spare = 0;
	Context context;
	private boolean needsLayout = true;
	/**
	 * currentScale is the pinch scale relative to the gesture start; fitScale is the factor that
	 * fits the bitmap on screen.
	 */
	private float currentScale = 1, fitScale, gestureStartScale;
	/**
	 * 0 idle, 1 one-finger drag, 2 two-finger pinch.
	 */
	private int touchMode = 0;
	private PointF lastTouch = new PointF(), midPoint = new PointF();
	private float startSpacing = 1f;
	private Button[] pointButtons = new Button[5];
    float[][] points;
    float[][] originalPoints;
    float anchorX,anchorY;
    /**
     * Scaled image size recorded at the first centering after a reset; marker ratios are measured
     * against it.
     */
    int baseWidth=0,baseHeight=0;
    /**
     * Marker size at base scale, set to 50 by fitToScreen.
     */
    int pointWidth=0,pointHeight=0;
    int spareCount=0;
    ListView listView;
    RelativeLayout rootLayout;
	public ZoomablePointsView(Context context,DisplayMetrics dm,ImageView iv,Bitmap bmp,ImageButton zoomInButton, ImageButton zoomOutButton,
			                      Button[] pointButton, ListView mlistView, float[][] mnPointsArray,RelativeLayout mroot){
		this.displayMetrics = dm;
		this.imageView = iv;
		this.zoomInButton = zoomInButton;
		this.zoomOutButton = zoomOutButton;
		this.bitmap=bmp;
		this.pointButtons = pointButton;
		this.listView = mlistView;
		this.rootLayout = mroot;
		this.context = context;
		// clone() of a 2D array copies only the outer array, so each row of points is the caller's
		// row and in-place scaling changes it.
		points = mnPointsArray.clone();
		originalPoints = mnPointsArray.clone();
		// originalPoints becomes a new 5x2 array filled with copied values, so later scaling of
		// points does not reach it.
		originalPoints = new float[5][2];
		for(int i =0;i<points.length;i++){
			originalPoints[i][0] = points[i][0];
		    originalPoints[i][1] = points[i][1];
		}
		anchorX = 481;anchorY = 801;
		anchorX = 759;anchorY = 818;
		// The first point is the anchor; (0,0) means there is no point, and the markers stay
		// hidden.
		anchorX = mnPointsArray[0][0];anchorY = mnPointsArray[0][1];
		this.imageView.setVisibility(View.INVISIBLE);
		this.setPointVisibility(View. INVISIBLE);
		setupListeners();
		this.setMarkerVisibility(View.INVISIBLE);
		if(anchorX==0&&anchorY==0){this.setPointVisibility(View. INVISIBLE);}else{this.setPointVisibility( View. VISIBLE );}
		relayout();
	}
	/**
	 * Distance between the first two pointers, e.g. (0,0) and (30,40) give 50.
	 */
	public float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
	public void relayout() {
		// The work is posted to rootLayout and then to imageView, so it runs on later turns of the
		// UI message queue.
		final Runnable newRunnable = new Runnable() {
			public void run() {
				imageView.post(new Runnable() {
					public void run() {
						displayMetrics = context.getResources().getDisplayMetrics();
						if(AppConfig.showTips){Log.d("point view","point view:2 dm.heightPixels"+displayMetrics.heightPixels+";dm.widthPixels"+displayMetrics.widthPixels+"");}
						// Each run scales matrix and points by fitScale again on top of their
						// current values, which is why resetView resets them before calling here.
						fitToScreen();
						recenter();
						imageView.setImageMatrix(matrix);
						recenter();
						imageView.setImageMatrix(matrix);
						if(AppConfig.showTips){Log.d("point view","point view:2 dm.heightPixels"+displayMetrics.heightPixels+";dm.widthPixels"+displayMetrics.widthPixels+"");}
						// context must be a Home activity; otherwise the cast throws.
						int iSpace = ((Home)context).getActionBarHeight();			
						// E.g. 1920 px minus a 168 px action bar gives 1752; the image gets 1051
						// and the list 690.
						int iHeight =  displayMetrics.heightPixels-iSpace;

						imageView.setBottom(displayMetrics.heightPixels*3/5);
						imageView.getLayoutParams().height = (iHeight*3/5);
						listView.getLayoutParams().height = iHeight*2/5-10;
						if(AppConfig.showTips){Log.d("point view","point view:2 mListView.getHeight"+listView.getHeight()+"imageView.getHeight"+imageView.getHeight());}
						imageView.setVisibility(View.VISIBLE);
						if(anchorX==0&&anchorY==0){setPointVisibility( View. INVISIBLE);}else{setPointVisibility( View. VISIBLE );}
					}
				});
			}
		};
		rootLayout.post(newRunnable);
	}
	/**
	 * Maps each point to screen space as point*ratio+offset and centers a pwidth x pheight button
	 * there, e.g. point (100,200), ratio 2, left 10, top 20 gives (210,420) and margins 185,395
	 * for a 50 px button.
	 */
	void placePointViews(float top,float left,float fYration,float fXration,int pheight,int pwidth) {

		float y,x;
		for(int i=0 ;i<points.length;i++ ){
			if(AppConfig.showTips){Log.d("test","center mnPointsArray[n][0]="+points[i][0]+";mnPointsArray[n][1]="+points[i][1]);}
			x = points[i][0]*fXration+left;
			y = points[i][1]*fYration+top;

			android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = (int)(x - pwidth/2);
			lp.topMargin = (int)(y - pheight/2);
			lp.width=pwidth;
			lp.height=pheight;
			// A marker is shown only if an anchor exists and the button ends above the list's top
			// and within the screen width.
			if(!(anchorX==0&&anchorY==0)&&listView.getTop()>=lp.topMargin+lp.height&&displayMetrics.widthPixels>=lp.leftMargin+lp.width){
				pointButtons[i].setVisibility(View.VISIBLE);
			}else{
				pointButtons[i].setVisibility(View.INVISIBLE);
			}
			pointButtons[i].setLayoutParams(lp);
		}
	}
	/**
	 * Loops over every button, unlike setPointVisibility, which stops at points.length.
	 */
	void setMarkerVisibility(int state){
		int i;
		for(i=0;i<pointButtons.length;i++){
			pointButtons[i].setVisibility(state);
		}
	}
	/**
	 * x and y are bitmap pixels; they are scaled by fitScale and every point is moved to that one
	 * spot. A null bitmap is treated as 2000x2000.
	 */
	public void setBitmap(Bitmap bmp,float x,float y){
		int height,width;
		if(x==0&&y==0){setPointVisibility( View. INVISIBLE);}else{setPointVisibility( View. VISIBLE );}
		if(bmp == null){
			width = 2000;height = 2000;
		}else{
		 width = bmp.getWidth();height = bmp.getHeight();
		}
		bitmap = bmp;
		needsLayout = true;
		displayMetrics = context.getResources().getDisplayMetrics();
		// E.g. 1080x1920 screen and a 1000x1500 bitmap: min(1.08, (1152-20)/1500 = 0.755) gives
		// 0.755.
		fitScale = Math.min((float) displayMetrics.widthPixels/ width, (float) ((displayMetrics.heightPixels) * 3/5-20) / height);//default smaller disp/img
		anchorX = x*fitScale;
		anchorY=y*fitScale;
		for(int i =0;i<points.length;i++){
			points[i][0] = anchorX;
			points[i][1] = anchorY;
		}
		// Both fields now name the same Matrix object, so no copy is made.
		matrix = baseMatrix;
		recenter();
		imageView.setImageMatrix(matrix);
		recenter();
		imageView.setImageMatrix(matrix);
		if(AppConfig.showTips){Log.d("point view","point view:2 dm.heightPixels"+displayMetrics.heightPixels+";dm.widthPixels"+displayMetrics.widthPixels+"");}
		int iSpace = ((Home)context). getActionBarHeight();			
		int iHeight =  displayMetrics.heightPixels-iSpace;

		imageView.setBottom(displayMetrics.heightPixels*3/5);
		imageView.getLayoutParams().height = (iHeight*3/5);
		listView.getLayoutParams().height = iHeight*2/5-10;
	}
	/**
	 * Stores the midpoint of the first two pointers, used as the pinch pivot.
	 */
	public void setPointsLayout(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	/**
	 * Resets all matrices and base sizes and restores points, so relayout() refits from scratch
	 * and the next centering records a new base size.
	 */
	public void resetView(ImageView iv, Bitmap bmp,Button[] pointButton){
		if(AppConfig.showTips){Log.d("point view",  "point view:ResetView");}
		bitmap = bmp;
		this.pointButtons = pointButton;
		matrix.reset();
		savedMatrix.reset();
		baseMatrix.reset();
		imageView = iv;
		baseWidth=0;
		baseHeight=0;
		if(AppConfig.showTips){Log.d("test","ResetView 1 mnPointsArray[n][0]="+points[0][0]+";mnPointsArray[n][1]="+points[0][1]);}
		for(int i =0;i<points.length;i++){
			points[i][0] = originalPoints[i][0];
		    points[i][1] = originalPoints[i][1];
		}
		anchorX = points[0][0];
		anchorY = points[0][1];
		if(AppConfig.showTips){Log.d("test","ResetView 2 mnPointsArray[n][0]="+points[0][0]+";mnPointsArray[n][1]="+points[0][1]);}
		relayout();
	}
	/**
	 * Maps the bitmap bounds through matrix; vertically the target band is the top three fifths of
	 * the screen.
	 */
	public void centerImage(boolean horizontal, boolean vertical) {
		int nWidth;
		int nHeight;
    	float dx = 0,dy = 0;
    	int pH=pointHeight,pW=pointWidth;
    	if(bitmap == null){
    		nWidth = 2000;nHeight = 2000;
    	}else{
    		nWidth = bitmap.getWidth();nHeight = bitmap.getHeight();
    	}
    	
    	if(AppConfig.showTips){Log.d("test","center nWidth="+nWidth+";nHeight="+nHeight);}
    	float height,width;
    	Matrix m = new Matrix();
    	m.set(matrix);
    	RectF r = new RectF(0, 0, nWidth, nHeight);
    	m.mapRect(r);
    	height = r.height();
    	width = r.width();

    	if (vertical) {
    			int screenHeight = displayMetrics.heightPixels*3/5;
    			if (height < screenHeight) {
		    				// A smaller image is centered: height 800 in a 1152 band with top 100
		    				// gives dy = 176-100 = 76.
		    				dy = (screenHeight - height) / 2 - r.top;
		    				if(AppConfig.showTips){Log.d("test",String.format("center vertical: height < screenHeight%f:%d:%f:%f",dy,screenHeight,height,r.top));}
    			} else if (r.top > 0) {
    						// A taller image whose top sits below the band edge moves up by only
    						// half the gap on each call.
    						dy = -r.top / 2;
    						if(AppConfig.showTips){Log.d("test",String.format("center vertical: (rect.top > 0)%f", r.top));}
    			} else if (r.bottom < screenHeight) {
    						// If the bottom ends above the band's end, the image moves down to
    						// align its bottom.
    						dy= screenHeight - r.bottom;
    						if(AppConfig.showTips){Log.d("test","center vertical: rect.bottom < screenHeight");}
    			}else{dy=0;}
    				
	    	}else{dy=0;}
    		if (horizontal) {
    			if (width < displayMetrics.widthPixels) {
    				// Horizontal correction removes the whole gap in one step, unlike the halving
    				// at the top edge.
    				dx = (displayMetrics.widthPixels - width) / 2 - r.left;
    			} else if (r.left > 0) {
    						dx = -r.left;
    			} else if (r.right < displayMetrics.widthPixels) {
    				dx = displayMetrics.widthPixels - r.right;
    			}else{dx=0;}
    		}else{dx=0;}
	    		if(AppConfig.showTips){Log.d("test","center 1 deltaX="+dx+";deltaY="+dy);}
	    		matrix.postTranslate(dx, dy);
	    		if(AppConfig.showTips){Log.d("test","center 2 deltaX="+dx+";deltaY="+dy);}
	    		// The first centering after a reset stores the size as base, so its ratios are 1.
	    		if(baseHeight ==0&&baseWidth ==0){baseHeight = (int) height;baseWidth = (int) width;}
    			if(!needsLayout){
    				setPointVisibility( View. INVISIBLE);
	
    				for(int i =0;i<points.length;i++){
	    	    		pointButtons[i].setBottom(displayMetrics.heightPixels);
	    	    		pointButtons[i].setTop(displayMetrics.heightPixels+pointHeight);
    				}

    				
    			}else{
    	    		// After one zoomIn from base, both ratios are 1.1 and 50 px markers become 55
    	    		// px.
    	    		float fYration = height/(float)baseHeight;
    	    		float fXration = width/(float)baseWidth;
    	    		if(AppConfig.showTips){Log.d("test","center 3 fYration="+fYration+";fXration="+fXration);}
    	    		if(AppConfig.showTips){Log.d("test","center 4 height="+height+";width="+width);}
    	    		pH = (int) (pointHeight*fYration);
    	    		pW = (int) (pointWidth*fXration);
    	    		// Passes the top-left corner after this call's translation.
    	    		placePointViews(r.top+dy,r.left+dx,fYration,fXration,pH,pW);
    			}

    }
    public void zoomIn(){
		// Scales 10% about the origin; recenter() then brings the image back into view.
		matrix.postScale(1.1f, 1.1f);
    }
    void setPointVisibility(int state){
		int i;
		for(i=0;i<points.length;i++){
			pointButtons[i].setVisibility(state);
		}
	}
    public void zoomOut(){
		matrix.postScale(0.9f, 0.9f);
    }
	/**
	 * Uses the same fit formula as setBitmap and scales the anchor and every point in place to
	 * match.
	 */
	public void fitToScreen() {
		int height,width;
		if(bitmap == null){
			width = 2000;height = 2000;
		}else{
		 width = bitmap.getWidth();height = bitmap.getHeight();
		}
		fitScale = Math.min((float) displayMetrics.widthPixels/ width, (float) ((displayMetrics.heightPixels) * 3/5-20) / height);//default smaller disp/img
		anchorY = anchorY*fitScale;
		anchorX = anchorX*fitScale;
		for(int i =0;i<points.length;i++){
			points[i][0] = points[i][0]*fitScale;
			points[i][1] = points[i][1]*fitScale;
		}
		matrix.postScale(fitScale, fitScale);
		baseMatrix = matrix;
		pointHeight = 50;
		pointWidth = 50;
	}
	public void recenter() {
		centerImage(true, true);
	}
	public void setupListeners(){
		zoomInButton.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						zoomIn();
						recenter();
						imageView.setImageMatrix(matrix);
					}
				});
			
			zoomOutButton.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						zoomOut();
						recenter();
						imageView.setImageMatrix(matrix);
					}
				});
			imageView.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							// Snapshot so moves are applied relative to the gesture start, not
							// added up per event.
							savedMatrix.set(matrix);
							gestureStartScale = currentScale;
							lastTouch.set(event.getX(), event.getY());
							touchMode = 1;
							break;
						// Lifting any finger ends the drag or pinch.
						case MotionEvent.ACTION_POINTER_UP:
						case MotionEvent.ACTION_UP:
							touchMode = 0;
							break;
						case MotionEvent.ACTION_POINTER_DOWN:
							// startSpacing is recorded either way, but pinch mode starts only when
							// the fingers are more than 10 px apart.
							startSpacing = spacing(event);
							if (spacing(event) > 10f) {
								savedMatrix.set(matrix);
								setPointsLayout(midPoint, event);
								touchMode = 2;
							}
							break;
						case MotionEvent.ACTION_MOVE:
							if (touchMode == 1){
								matrix.set(savedMatrix);
								matrix.postTranslate( event.getX()- lastTouch.x, event.getY() - lastTouch.y);
							} else if (touchMode == 2) {
								float newDist = spacing(event);
								if (newDist > 10f) {
									matrix.set(savedMatrix);
									// E.g. start 100 px and now 150 px gives tScale 1.5.
									float tScale = newDist / startSpacing;
									currentScale = gestureStartScale * tScale;
									if (currentScale > 0.5f) {
										matrix.postScale(tScale, tScale,midPoint.x,midPoint.y);
									} else {
										// clamp to half of the fit scale
										currentScale = 0.5f;
										matrix.setScale(fitScale*currentScale,fitScale*currentScale,midPoint.x,midPoint.y);
									}
								}
							}
						}
						// Every event, including down and up, reapplies the matrix and recenters,
						// which also repositions the markers.
						imageView.setImageMatrix(matrix);
						recenter();
						// Consumes all touch events on the image.
						return true;
					}
				});
			
	}
	
}
