/*
 * Draws a round floating button: a filled circle with a soft drop shadow and an optional icon
 * centred on it. The constructor builds two fills from one background colour, the normal one and a
 * darker pressed one, and loads the default icon. Touch events set a pressed flag and force a
 * redraw, and onDraw picks the fill from that flag, so the circle darkens while a finger is down.
 */
package com.dalbenor.emulib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class FAButton extends View
{
    private final Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean pressed = false;
    private Bitmap icon;
    private int left;
    private int top;
    private int right;
    private int bottom;

    public FAButton(Context context) { this(context, null); }
    public FAButton(Context context, AttributeSet attrs) { this(context, attrs, 0); }

	public FAButton(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
        normalPaint.setStyle(Paint.Style.FILL);
        pressedPaint.set(normalPaint);
        setIcon(context.getResources().getDrawable(DrawableIds.fabIcon));
        
	    // The pressed fill keeps hue and saturation and scales only the HSV value by 0.8, so a
	    // value of 1.0 becomes 0.8 and a value of 0.5 becomes 0.4.
	    int bgColor = context.getResources().getColor(ImageResIds.value);
	    float[] tmp = new float[3];
	    Color.colorToHSV(bgColor, tmp);
	    tmp[2] *= 0.8f;
	    pressedPaint.setColor(Color.HSVToColor(tmp));
        normalPaint.setColor(bgColor);
        invalidate();

        normalPaint.setShadowLayer(10, 0, 8, Color.argb(100, 0, 0, 0)); // Small soft shadow
        invalidate();
        setWillNotDraw(false);
        
        // The shadow is drawn through the paint's shadow layer on a circle, which
        // hardware-accelerated canvases do not render on many Android versions, so the view is put
        // on a software layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        	setLayerType( View.LAYER_TYPE_SOFTWARE, null);

	}

    public final void setIcon(Drawable icon) {
        // Any non-null drawable must be a BitmapDrawable, because the cast throws
        // ClassCastException for any other drawable type.
        this.icon = icon != null ? ((BitmapDrawable) icon).getBitmap() : null;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        int vw = getWidth();
        int vh = getHeight();
        // A radius of width/2.6 leaves a margin for the shadow, which is offset 8 px down with a
        // 10 px blur; a 130 px wide view gets a 50 px radius.
        canvas.drawCircle(vw / 2, vh / 2, vw / 2.6f, pressed ? pressedPaint : normalPaint);
        if (icon != null)
        	canvas.drawBitmap(icon, (vw - icon.getWidth()) / 2, (vh - icon.getHeight()) / 2, iconPaint);
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        left = l;
        top = t;
        right = r;
        bottom = b;
        super.onLayout(changed, l, t, r, b);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            // MOVE keeps the button pressed even after the finger slides off the circle, until UP
            // or CANCEL clears it.
            case MotionEvent.ACTION_MOVE:
                pressed = true;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                invalidate();
                break;
        }
        return super.onTouchEvent(event);
    }
}
