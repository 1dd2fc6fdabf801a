package com.syvimex.home;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Class NumberStepListener:
 * <p>A helper which responds to touch event on clock pickers</p>
 */
public class NumberStepListener implements View.OnTouchListener{

    protected int value;
    protected int repeatCount;
    protected boolean increasing = false;
    protected boolean minuteMode = false;
    private Handler handler;
    protected int pressStart = 0;
    private TextView textView;
    /**
     * Instantiates NumberStepListener
     *
     * @param increase  Button is defined either for increasing (+) or decreasing (-)
     * @param minuteMode  If true, the value steps by 1; otherwise it steps to the next multiple of 10
     * @param textView    TextView to store and displays value
     */
    public NumberStepListener(boolean increase, boolean minuteMode, TextView textView) {
        increasing = increase;
        this.minuteMode = minuteMode;
        this.textView = textView;
        handler = new Handler(Looper.getMainLooper());
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // The text must hold an integer, or Integer.valueOf throws NumberFormatException.
        value = Integer.valueOf(textView.getText().toString());
        v.performClick();
        // Only ACTION_DOWN changes the value, one step per press. Every event is consumed because
        // the method returns true.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                {
                    repeatCount = 0;
                    pressStart=0;
                    // Values wrap around within 1..60
                    if (minuteMode==true)
                    {
                        if(increasing==false){
                            value-=1;
                            // Stepping down from 1 wraps to 60, and stepping up from 60 wraps to
                            // 1.
                            if (value<=0) value=60;
                        }
                        else if(increasing==true){
                            value+=1;
                            if (value>60) value=1;
                        }}
                    else
                    {
                        if(increasing==false){
                            // Worked steps: 37 goes down to 30, 30 goes down to 20, and 10 goes
                            // down to 0 and then wraps to 60. Going up, 37 becomes 40, 60 becomes
                            // 70 and then wraps to 1, and 1 becomes 10.
                            int modValue = value%10;
                            if(modValue!=0)
                                value = value-modValue;
                            else value-=10;
                            if (value<=0) value=60;
                        }
                        else if(increasing==true){
                            int modValue = value%10;
                            if(modValue!=0)
                                value = value+(10-modValue);
                            else value+=10;
                            if (value>60) value=1;
                        }};
                    // Values are zero-padded, so 1 is shown as "01". The next event parses this
                    // text back.
                    textView.setText(String.format("%02d", value));
                }
                break;
        }

        return true;
    }
}
