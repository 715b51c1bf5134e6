/*
 * Shows a modal picker in which four seek bars set the alpha, red, green and blue channels of a
 * colour. A text view prints the channel values and takes the resulting colour as its background.
 * The constructor wires every bar and both buttons to the dialog itself and seeds the channels
 * through setColor. Each bar change then rebuilds the colour in refreshColor, and OK hands that
 * colour and the caller's tag to the listener before dismissing.
 */
package com.renrilor.south.florida.mobile.campuslife.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.directory.R;

public class ColorPickerDialog extends Dialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    public interface ColorSelectedListener {
        void onColorSelected(Object tag, int color);
    }

    private ColorSelectedListener listener = null;
    private Button okButton = null;
    private Button cancelButton = null;
    private SeekBar redBar = null;
    private SeekBar greenBar = null;
    private SeekBar blueBar = null;
    private SeekBar alphaBar = null;
    private TextView colorShown = null;
    private int alpha = 0;
    private int red = 0;
    private int green = 0;
    private int blue = 0;
    private int color;
    private Object tag = null;

    public ColorPickerDialog(Context context, int color, final ColorSelectedListener listener, Object tag) {
        super(context, R.style.dialog);
        setContentView(R.layout.dialog_color);
        this.listener = listener;
        this.tag = tag;
        okButton = (Button) findViewById(R.id.digbtnok);
        okButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.digbtncan);
        cancelButton.setOnClickListener(this);
        alphaBar = (SeekBar) findViewById(R.id.a);
        alphaBar.setOnSeekBarChangeListener(this);
        redBar = (SeekBar) findViewById(R.id.r);
        redBar.setOnSeekBarChangeListener(this);
        greenBar = (SeekBar) findViewById(R.id.g);
        greenBar.setOnSeekBarChangeListener(this);
        blueBar = (SeekBar) findViewById(R.id.b);
        blueBar.setOnSeekBarChangeListener(this);
        colorShown = (TextView) findViewById(R.id.colorshown);
        // Must come after every findViewById, since setColor writes to the bars and the text view.
        setColor(color);
    }

    public void refreshColor() {
        colorShown.setText("A:" + alpha + ", R :" + red + ", G:" + green
                + ", B :" + blue);
        // Packs the four channel fields into one ARGB int, which is what OK reports; for example
        // alpha 128, red 255, green 0 and blue 0 give 0x80FF0000.
        this.color = Color.argb(alpha, red, green, blue);
        colorShown.setBackgroundColor(color);
    }

    public void setColor(int color) {
        this.alpha = Color.alpha(color);
        this.red = Color.red(color);
        this.green = Color.green(color);
        this.blue = Color.blue(color);
        alphaBar.setProgress(alpha);
        redBar.setProgress(red);
        greenBar.setProgress(green);
        blueBar.setProgress(blue);
        // SeekBar reports a change only when progress actually differs, so this explicit call
        // keeps color in step even when the bars already held these values.
        refreshColor();
    }

    @Override
    public void onClick(View v) {
        if (v == okButton) {
            // The tag from the constructor lets one listener tell several pickers apart.
            listener.onColorSelected(tag, this.color);
            this.dismiss();
        } else if (v == cancelButton) {
            this.dismiss();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Only the channel whose bar moved takes the new progress; the other three keep their
        // values.
        this.alpha = seekBar == alphaBar ? progress : this.alpha;
        this.red = seekBar == redBar ? progress : this.red;
        this.green = seekBar == greenBar ? progress : this.green;
        this.blue = seekBar == blueBar ? progress : this.blue;
        refreshColor();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        colorShown.setBackgroundColor(Color.argb(alpha, red, green, blue));
    }
}
