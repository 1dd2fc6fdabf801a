/*
 * Displays one page image in an ImageView with pinch zoom, drag and horizontal swipe paging
 * through the pages named in ImageNames.positionNames. A single Matrix holds the view's transform:
 * the constructor and each page change reset it to a fit-to-screen scale, then centerImage shifts
 * it so the image is centered or its edges meet the screen. The touch listener snapshots the
 * matrix when a gesture starts and rebuilds it from that snapshot on every move, so drags and
 * scales are relative to the gesture start. After each event the matrix is re-centered and
 * applied, and page changes notify the PageListener.
 */
package com.syvimex.usermanual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dallafen.alpha.R;
import com.syvimex.acupuncture.AcupunctureImageList;
import com.syvimex.acupuncture.ImageNames;

import java.io.IOException;
import java.io.InputStream;

public class ZoomImageHandler {
    /**
     * Transform currently applied to the view; fitToScreen and centerImage post onto it, so it has
     * to be reset before refitting.
     */
    private Matrix matrix = new Matrix();
    /**
     * Copy of matrix taken at ACTION_DOWN or when a second finger lands; each move rebuilds matrix
     * from it.
     */
    private Matrix savedMatrix = new Matrix();
    /**
     * Index into ImageNames.positionNames of the page shown; wraps around at both ends when
     * swiping.
     */
    private int pageIndex = 0;
    /**
     * Cumulative zoom relative to the fitted size: 1 means unzoomed, and it is kept at no less
     * than 0.5.
     */
    private float scaleFactor = 1f;
    /**
     * scaleFactor at the start of the current gesture; swipe paging is only checked while it is at
     * most 1, so a zoomed image drags instead of changing page.
     */
    private float prevScaleFactor;
    private int touchMode = NONE;
    private PointF lastTouch = new PointF();
    private PointF midPoint = new PointF();
    /**
     * Finger distance when the second pointer went down; the zoom ratio divides the current
     * distance by it.
     */
    private float initialSpacing = 1f;
    /**
     * Smaller of the screen-to-bitmap ratios, reused as the base for the 0.5 zoom floor.
     */
    private float fitScale;
    private DisplayMetrics displayMetrics;
    private ImageView imageView;
    private Bitmap bitmap;
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    PageListener pageListener;
    float offsetX,offsetY;

    int spareB=0,spareC=0,spareD=0,spareE=0;
    Context context;
    /**
     * With a null bitmap it returns before the touch listener is installed, so the view gets no
     * gestures and no matrix. Otherwise the order matters: fit scales the fresh identity matrix,
     * center then translates the scaled bounds, and only then is the matrix applied to the view.
     */
    public ZoomImageHandler(Context context, DisplayMetrics displayMetrics, ImageView imageView, Bitmap bitmap, int index){
        this.displayMetrics = displayMetrics;
        this.imageView = imageView;
        this.bitmap = bitmap;
        this.pageIndex = index;
        this.context=context;

        if(bitmap==null)
            return;
        Log.d("test",String.format("picture: x %d", bitmap.getWidth()  ));
        Log.d("test",String.format("picture: y %d", bitmap.getHeight()  ));


        setupTouchListener();
        fitToScreen();

        center();
        this.imageView.setImageMatrix(matrix);
    }

    /**
     * Opens a PNG under Acupuncture/img/del/ by base name; returns null on IOException, which
     * loadPage treats as nothing to load.
     */
    private InputStream openAsset (String filename) {
        try {
            InputStream is = context.getResources().getAssets().open("Acupuncture/img/del/" + filename + ".png");
            return is;

        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Euclidean distance between pointers 0 and 1, e.g. (0,0) and (30,40) give 50; the event must
     * carry at least two pointers.
     */
    public float spacing(MotionEvent event){
       float x=event.getX(0) - event.getX(1);

        float y=event.getY(0) - event.getY(1);

       return (float) Math.sqrt(x * x + y * y);
    }


    /**
     * Posts onto the existing matrix, so a second call compounds the scale. With a 1080x1920
     * screen and a 2160x1920 bitmap the ratios are 0.5 and 1.0, so the image is scaled by 0.5 to
     * fit; a 540x960 bitmap gives 2.0, and in that case the image is enlarged by a fixed 1.5
     * instead of fitScale.
     */
    public void fitToScreen(){
        if(bitmap==null)
            return;
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        float scaleX = (float) screenWidth / bitmap.getWidth();
        float scaleY = (float) screenHeight / bitmap.getHeight();
        fitScale = Math.min(scaleX, scaleY);
        offsetX *= fitScale;
        offsetY *= fitScale;
        if(fitScale<=1){
            matrix.postScale(fitScale, fitScale);
        }else{
            matrix.postScale(1.5f, 1.5f);
        }
    }
    /**
     * Used when AcupunctureImageList fails to load a page; replaces bitmap with the decoded asset,
     * or leaves it unchanged if the asset can't be opened.
     */
    void loadPage(int _pageID) {
        context.getResources();
        InputStream is = null;
        try {
            is  = openAsset (ImageNames.positionNames[_pageID] );
            if (is == null)
                return;

            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
        } catch (IOException e) {
            Log.e("test", "write file", e);
        }
        finally {
            if (is!=null) {
                try {
                    is.close();
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * Writes the average of the first two pointer positions into point, which becomes the pivot
     * for pinch scaling.
     */
    public void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    /**
     * Maps the bitmap bounds through the current matrix and translates each enabled axis: an image
     * smaller than the screen is centered, otherwise a gap at the top or left edge is closed
     * first, then one at the bottom or right. E.g. screen height 1920, mapped height 960 with top
     * 100 gives newY = (1920-960)/2 - 100 = 380, moving the top to 480; a 2000-wide image with
     * left 50 on a 1080 screen gets newX = -50.
     */
    public void centerImage(boolean scaleX_, boolean scaleY_) {
        if(bitmap==null)
            return;
        float newX = 0;
        float newY = 0;
        Matrix m = new Matrix();
        m.set(matrix);
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        m.mapRect(rect);

        float height = rect.height();
        float width = rect.width();
        if (scaleY_) {
            int screenHeight = displayMetrics.heightPixels;
            if (height < screenHeight) {
                /*
                 * screen_height/2 - height/2 - rect.top attempts to place the picture right in the middle of the phone
                 */
                newY = (screenHeight - height) / 2 - rect.top;
                Log.d("test", "vertical: height < screenHeight");
            }
            else if (rect.top > 0) {
                newY = -rect.top;
                Log.d("test", "vertical: (rect.top > 0)");
            }
            else if (rect.bottom < screenHeight) {
                newY = imageView.getHeight() - rect.bottom;
                Log.d("test", "vertical: rect.bottom < screenHeight");
            }
        }

        if (scaleX_) {
            int screenWidth = displayMetrics.widthPixels;
            if (width < screenWidth) {
                newX = (screenWidth - width) / 2 - rect.left;
            }
            else if (rect.left > 0) {
                newX = -rect.left;
            }
            else if (rect.right < screenWidth) {
                newX = screenWidth - rect.right;
            }
        }

        // Both shifts apply in screen space after the existing transform; an axis that was not
        // enabled contributes 0.
        matrix.postTranslate(newX, newY);
    }

    public void center(){
        centerImage(true, true);
    }


    public interface PageListener{
        void onPageChanged(String path);
    }

    /**
     * Registers a new listener on the view, replacing any earlier one; all gesture state lives in
     * this object's fields, so it carries over to the new listener.
     */
    public void setupTouchListener() {
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                Log.i("TENS",String.format("(scaleFactor,scaleFactorPre)=(%f,%f)",scaleFactor,prevScaleFactor));

                // ACTION_MASK strips the pointer index, so second-finger down and up events match
                // their cases.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        savedMatrix.set(matrix);
                        prevScaleFactor = scaleFactor;
                        lastTouch.set(event.getX(), event.getY());
                        touchMode = DRAG;

                        break;

                    // Zoom starts only when the fingers are more than 10 px apart; otherwise the
                    // mode stays DRAG. initialSpacing is recorded either way.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        initialSpacing = spacing(event);
                        if (spacing(event) > 10f) {
                            savedMatrix.set(matrix);
                            midPoint(midPoint, event);
                            touchMode = ZOOM;
                        }

                        break;

                    // Lifting any finger ends the gesture, and moves do nothing until the next
                    // ACTION_DOWN.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = NONE;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (touchMode == DRAG) {
                            matrix.set(savedMatrix);
                            // The translation is the total offset from the down point applied to
                            // the snapshot, not a per-event delta.
                            matrix.postTranslate(event.getX() - lastTouch.x, event.getY() - lastTouch.y);
                            Log.d("test", String.format("event.getX(%f)getY(%f)prev.x(%f)y(%f)",event.getX(),event.getY(),lastTouch.x,lastTouch.y));


                            if (prevScaleFactor <=1 ) {
                                float xDiff = lastTouch.x - event.getX();

                                // a drag wider than half the screen switches to the next or previous page
                                if (Math.abs(xDiff) > displayMetrics.widthPixels * 1/2) {
                                    boolean isLeftSwipe = xDiff > 0;
                                    if (isLeftSwipe) {
                                        pageIndex++;
                                    }
                                    else {
                                        pageIndex--;
                                    }
                                    // Moving the anchor to the current point means another
                                    // half-screen of movement is needed before a further page
                                    // change in the same drag.
                                    lastTouch.set(event.getX(), event.getY());

                                    // With N names, -1 wraps to N-1 and N wraps to 0.
                                    if (pageIndex < 0) {
                                        pageIndex = ImageNames.positionNames.length - 1;
                                    }
                                    else if (pageIndex >= ImageNames.positionNames.length) {
                                        pageIndex = 0;
                                    }
                                    // The listener is told before the image loads, so it is
                                    // notified whether or not loading succeeds.
                                    pageListener.onPageChanged(ImageNames.positionNames[pageIndex] + ".png");

                                    try {
                                        bitmap = AcupunctureImageList.loadImage(context, pageIndex);
                                    }
                                    catch(IOException e){
                                        e.printStackTrace();
                                        loadPage(pageIndex);
                                    }

                                    // Returns before changing the view or the matrix.
                                    if (bitmap == null)return true;
                                    if (isLeftSwipe) {
                                        imageView.startAnimation(AnimationUtils.loadAnimation(context,R.anim.slide_out_left));
                                        imageView.setImageBitmap(bitmap);
                                        imageView.startAnimation(AnimationUtils.loadAnimation(context,R.anim.slide_in_right));
                                    }
                                    else {
                                        imageView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right));
                                        imageView.setImageBitmap(bitmap);
                                        imageView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left));
                                    }

                                    // The reset is needed because fitToScreen posts onto the
                                    // matrix; savedMatrix is then synced so the rest of this drag
                                    // moves from the fresh layout.
                                    matrix.reset();
                                    setupTouchListener();
                                    fitToScreen();
                                    center();
                                    savedMatrix.set(matrix);
                                    imageView.setImageMatrix(matrix);
                                    // Both zoom values return to 1 so later drags can page again.
                                    scaleFactor = 1f;
                                    prevScaleFactor = 1f;
                                    return true;
                                }

                            }
                        }

                        else if (touchMode == ZOOM) {
                            float newSpacing = spacing(event);
                            if (newSpacing > 10f) {
                                matrix.set(savedMatrix);
                                // E.g. prevScaleFactor 1, initialSpacing 200 and a new spacing of
                                // 300 give newFactor 1.5 and scaleFactor 1.5; the scale is posted
                                // on the snapshot, so it is relative to the zoom at gesture start.
                                float newFactor = newSpacing / initialSpacing;
                                scaleFactor = prevScaleFactor * newFactor;

                                // Below the 0.5 floor, e.g. a spacing of 80 against 200 gives 0.4,
                                // the matrix is replaced by an absolute scale of half fitScale
                                // about the midpoint, which drops any translation held in the
                                // snapshot.
                                if(scaleFactor>0.5f){
                                    matrix.postScale(newFactor, newFactor, midPoint.x, midPoint.y);
                                }else{
                                    scaleFactor = 0.5f;
                                    matrix.setScale(fitScale*0.5f, fitScale*0.5f, midPoint.x, midPoint.y);
                                }

                            }
                        }
                        break;
                }
                // Re-centering after every event, drags included, pulls the image back whenever an
                // edge gap opens or an image smaller than the screen is moved.
                center();
                imageView.setImageMatrix(matrix);
                return true;
            }
        });

    }


}
