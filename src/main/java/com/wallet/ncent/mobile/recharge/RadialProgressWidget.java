/*
 * Draws a grey full circle and, over it, a green arc that sweeps the clamped value times 3.6
 * degrees. Setting the value redraws the view, and touch handling can be switched off.
 */
package com.wallet.ncent.mobile.recharge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** A ring that fills clockwise from the top with a value of 0 to 100. */
public class RadialProgressWidget extends View {
	private static final float STROKE = 16f;
	private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progress = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF ring = new RectF();
	private int currentValue;
	private boolean touchEnabled = true;

	public RadialProgressWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		track.setStyle(Paint.Style.STROKE);
		track.setStrokeWidth(STROKE);
		track.setColor(Color.LTGRAY);
		// Copies the track's style and stroke width before the colour changes, so this line must
		// stay ahead of the next one.
		progress.set(track);
		progress.setColor(Color.rgb(0x2E, 0x7D, 0x32));
	}

	public void setCurrentValue(int value) {
		// Values outside 0 to 100 are clamped, so 150 draws a full ring and -5 draws none.
		currentValue = Math.max(0, Math.min(100, value));
		invalidate();
	}

	public void setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When touch is disabled, the event is reported as unhandled and the base View never sees
		// it.
		return touchEnabled && super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Insetting by the full stroke width keeps the outer half of the 16-pixel stroke inside
		// the view.
		ring.set(STROKE, STROKE, getWidth() - STROKE, getHeight() - STROKE);
		canvas.drawArc(ring, 0f, 360f, false, track);
		// Angle -90 is twelve o'clock and the sweep runs clockwise, so a value of 40 sweeps 144
		// degrees.
		canvas.drawArc(ring, -90f, 3.6f * currentValue, false, progress);
	}
}
