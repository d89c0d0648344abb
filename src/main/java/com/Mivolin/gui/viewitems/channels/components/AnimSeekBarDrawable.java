/*
 * Draws a rounded track, a rounded fill across shownFraction of its width, and centred text
 * showing the current level mapped into min..max. The constructor turns the initial value into a
 * 0..1 fraction and sets the level from it. onLevelChange then either sets shownFraction directly
 * or animates it over 200 ms, invalidating on each frame. The fill follows shownFraction, while
 * the text always follows the target level, so the number jumps while the bar slides.
 */
package com.Mivolin.gui.viewitems.channels.components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.Mivolin.gui.R;
import com.Mivolin.utils.TypeConverter;

/**
 * Progress drawable of an analog channel's seek bar: a track filled up to the level (the SeekBar
 * sets it, 0-10000) and the value between min and max with its label. With animate set, the fill
 * slides to a new level.
 */
public class AnimSeekBarDrawable extends Drawable {

	private static final int MAX_LEVEL = 10000;
	private static final long ANIMATION_DURATION = 200;

	private final int min;
	private final int max;
	private final String label;
	private final boolean animate;
	private final int decimalPlaces;

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int intrinsicHeight;
	private final float trackHeight;

	/** Part of the track drawn filled, 0..1. */
	private float shownFraction;
	private ValueAnimator animator;

	public AnimSeekBarDrawable(Resources res, int value, int min, int max, boolean animate, Context context) {
		// Integer values are shown with no decimal places and no label.
		this(res, value, min, max, "", animate, context, 0);
	}

	public AnimSeekBarDrawable(Resources res, double level, int min, int max, String label, boolean animate, Context context) {
		// Shows one decimal place.
		this(res, level, min, max, label, animate, context, 1);
	}

	private AnimSeekBarDrawable(Resources res, double level, int min, int max, String label, boolean animate,
								Context context, int decimalPlaces) {
		this.min = min;
		this.max = max;
		this.label = label == null ? "" : label;
		this.animate = animate;
		this.decimalPlaces = decimalPlaces;

		float density = res.getDisplayMetrics().density;
		// Sizes scale by screen density: 24 dp tall, a 6 dp track and 12 dp text.
		intrinsicHeight = (int) (24 * density);
		trackHeight = 6 * density;
		trackPaint.setColor(res.getColor(R.color.button_clickable_bg_disabled));
		fillPaint.setColor(res.getColor(R.color.button_clickable_bg_activated));
		textPaint.setColor(res.getColor(R.color.text_main));
		textPaint.setTextSize(12 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);

		shownFraction = fractionOf(level);
		// Example: value 30 with min 0 and max 120 gives fraction 0.25 and level 2500.
		setLevel(Math.round(shownFraction * MAX_LEVEL));
	}

	private float fractionOf(double value) {
		// An empty or inverted range would divide by zero or run backwards, so the track is drawn
		// empty instead.
		if (max <= min) {
			return 0;
		}
		double fraction = (value - min) / (max - min);
		// Values outside the range are clamped, for example 150 in 0..120 gives 1.
		return (float) Math.max(0, Math.min(1, fraction));
	}

	@Override
	protected boolean onLevelChange(int level) {
		float target = (float) level / MAX_LEVEL;
		if (animator != null) {
			// A running animation is dropped, so the new one starts from the fraction currently
			// shown.
			animator.cancel();
		}
		// Without a view (in the constructor) or without animation the fill jumps to the level.
		if (!animate || getCallback() == null) {
			shownFraction = target;
		} else {
			animator = ValueAnimator.ofFloat(shownFraction, target);
			animator.setDuration(ANIMATION_DURATION);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					shownFraction = (Float) animation.getAnimatedValue();
					invalidateSelf();
				}
			});
			animator.start();
		}
		invalidateSelf();
		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		float top = bounds.exactCenterY() - trackHeight / 2;
		float radius = trackHeight / 2;
		RectF track = new RectF(bounds.left, top, bounds.right, top + trackHeight);
		canvas.drawRoundRect(track, radius, radius, trackPaint);
		RectF fill = new RectF(bounds.left, top, bounds.left + bounds.width() * shownFraction, top + trackHeight);
		canvas.drawRoundRect(fill, radius, radius, fillPaint);

		// Example: level 2500 in 0..120 gives 30.0; this is the target value, not the animated
		// one.
		double value = min + (max - min) * ((double) getLevel() / MAX_LEVEL);
		String text = TypeConverter.stringFromDouble(value, decimalPlaces);
		if (!label.equals("")) {
			text = text + " " + label;
		}
		// Shifting by half of ascent plus descent centres the glyphs vertically on the bar.
		canvas.drawText(text, bounds.exactCenterX(), bounds.exactCenterY() - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
	}

	@Override
	public int getIntrinsicHeight() {
		return intrinsicHeight;
	}

	@Override
	public void setAlpha(int alpha) {
		trackPaint.setAlpha(alpha);
		fillPaint.setAlpha(alpha);
		textPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		trackPaint.setColorFilter(colorFilter);
		fillPaint.setColorFilter(colorFilter);
		textPaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Reported translucent because the track covers only a strip of the bounds.
		return PixelFormat.TRANSLUCENT;
	}
}
