package com.renrilor.south.florida.mobile.campuslife.widgets;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * A special edit text object that can listen for threshold based text changes.
 *
 * <p>The idea here is that, in some situations it may be useful to read continuously from the user,
 * while it may not be necessary to return a result at every key stroke.</p>
 *
 * <p>Instead, we wait until the end of some threshold period. If the user does not make changes
 * within this threshold period, then we update our content to our host application.</p>
 *
 */
public class ThresholdEditText extends AppCompatEditText {
    //  Defines the logical holdover period, that'll dictate when we deliver content
    //  to the listening host application.
    private int thresholdMillis = 1000;

    //  This is the actual object which manages our threshold algorithm. Once it's been
    //  'kicked', we get some period of time before it checks and informs listeners.
    private Handler handler;

    //  This is the runnable we check to see if we can/should inform a listening
    //  host application.
    private Runnable pendingCheck;

    //  The object that's interested in knowing about threshold read events.
    private ThresholdTextListener listener;

    public ThresholdEditText(Context context) {
        super( context );
        init();
    }

    public ThresholdEditText(Context context, AttributeSet attrs) {
        super( context, attrs );
        init();
    }

    public ThresholdEditText(Context context, AttributeSet attrs, int defStyle) {
        super( context, attrs, defStyle );
        init();
    }

    /**
     * new Handler() binds to the Looper of the thread that builds the view, so the view must be
     * constructed on a thread that has one, such as the UI thread.
     */
    private void init(){
        //  First, create our handler - the object that's used to process
        //  our threshold-check routine.
        handler = new Handler();

        //  Ok, now create our post-check Runnable that'll inform any listening, host
        //  applications of new content.
        pendingCheck = new Runnable() {
            @Override
            public void run() {
                notifyListener();
            }
        };

        //  Add an internal text-change listener that'll do the threshold evaluation.
        this.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        //  Ignored.
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        //  While we don't render anything, whenever the content of our views changes
                        //  we'll want to clear any notification callbacks.
                        handler.removeCallbacks( pendingCheck );

                        //  Ok, but if the text is 0 characters, then notify any listeners immediately.
                        if (s.length() == 0 ) {
                            //  Run first, check later
                            pendingCheck.run();
                        } else {
                            //  Start the countdown until the notification fires.
                            handler.postDelayed( pendingCheck, thresholdMillis );
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        //  Ignored.
                    }
                }
        );
    }

    private void notifyListener(){
        //  We want to feel like anyone with a vested interest in hearing about our changes
        //  in a threshold format should know it ASAP.
        if (null != listener) {
            // Also fires for text set from code, since any text change restarts the check.
            listener.onThresholdTextChanged( this.getText() );
        }
    }

    public void setOnThresholdTextChanged(ThresholdTextListener listener){
        this.listener = listener;
    }

    public void setThresholdMillis(int millis) {
        // Affects only checks posted after this call. A check already waiting keeps its old delay.
        this.thresholdMillis = millis;
    }

    /**
     * The token you use to listen to changes in your text entry field.
     *
     */
    public interface ThresholdTextListener {
        void onThresholdTextChanged( Editable newText );
    }

}
