/*
 * Draws a fixed-size mark made of text, a star and a fading red rule, and attaches it to the game
 * activity's decor view while the menu is open. onMenu may be called from any thread; it posts to
 * the main looper. There, show() adds at most one instance, tracked in the static field shown until
 * it leaves its window, and hide() fades that instance out and detaches it. Tapping the view opens
 * SaveActivity, and while pressed it dims.
 */
package com.evvafen.mc3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solsatra.glf.GL2JNIActivity;

import java.util.Locale;

/**
 * Draws the "REVIVED" mark, the version and the by-line over the game's main menu. Tapping it
 * opens the save import/export screen.
 */
public final class Signature extends View
{
	private static final int RED = Color.rgb(200, 20, 30);
	private static final int GREY = Color.rgb(200, 200, 200);

	// The view currently attached, if any.
	private static View shown;

	/**
	 * All attach and detach work runs through this handler, so shown is only touched on the main
	 * thread.
	 */
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private final Paint title = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint by = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint star = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint hint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float dp;

	Signature(Context context)
	{
		super(context);
		// Paint sizes are in pixels, so every size below is a dp value multiplied by this density.
		dp = context.getResources().getDisplayMetrics().density;

		Typeface face = Typeface.create("sans-serif-condensed", Typeface.BOLD);

		title.setTypeface(face);
		title.setTextSize(34 * dp);
		title.setLetterSpacing(0.12f);
		title.setTextAlign(Paint.Align.LEFT);
		title.setColor(Color.WHITE);
		// A soft drop shadow keeps the mark legible over the menu.
		title.setShadowLayer(8 * dp, 0, 2 * dp, Color.argb(230, 0, 0, 0));

		by.setTypeface(face);
		by.setTextSize(15 * dp);
		by.setLetterSpacing(0.25f);
		by.setTextAlign(Paint.Align.LEFT);
		by.setColor(GREY);
		by.setShadowLayer(6 * dp, 0, 1 * dp, Color.argb(230, 0, 0, 0));

		line.setStrokeWidth(2 * dp);

		star.setTypeface(face);
		star.setTextSize(16 * dp);
		star.setTextAlign(Paint.Align.CENTER);
		star.setColor(Color.WHITE);
		star.setShadowLayer(4 * dp, 0, 1 * dp, Color.argb(230, 0, 0, 0));

		hint.setTypeface(face);
		hint.setTextSize(11 * dp);
		hint.setLetterSpacing(0.2f);
		hint.setTextAlign(Paint.Align.LEFT);
		hint.setColor(Color.argb(235, 230, 230, 230));
		hint.setShadowLayer(5 * dp, 0, 1 * dp, Color.argb(255, 0, 0, 0));

		// Software layer, so the text shadows above are drawn.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		setClickable(true);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Log.i("MC3", "firma: apro i salvataggi");
				v.getContext().startActivity(new Intent(v.getContext(), SaveActivity.class));
			}
		});
	}

	/** Shows the mark when the menu opens and hides it when it closes. Any thread. */
	public static void onMenu(final boolean menu)
	{
		MAIN.post(new Runnable() {
			@Override
			public void run()
			{
				if (menu) show();
				else hide();
			}
		});
	}

	private static void show()
	{
		Activity activity = GL2JNIActivity.activity;
		// Returns early while already shown, so repeated menu-open calls are harmless.
		if (activity == null || activity.isFinishing() || shown != null) return;

		// Added to the decor view, on top of the game's surface.
		View content = activity.getWindow().peekDecorView();
		if (!(content instanceof ViewGroup)) return;

		int menuWidth = content.getWidth();
		int menuHeight = content.getHeight();
		if (menuWidth <= 0 || menuHeight <= 0) return; // not sized yet; stay hidden

		Signature sign = new Signature(activity);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
		// Margins are fractions of the decor size: on a 2400 by 1080 window the mark sits 96 px
		// from the left and 130 px from the top.
		lp.leftMargin = Math.round(menuWidth * 0.04f);

		lp.topMargin = Math.round(menuHeight * 0.12f);

		((ViewGroup) content).addView(sign, lp);

		// Fade and slide in.
		sign.setAlpha(0f);
		sign.setTranslationX(-16 * sign.dp);
		sign.animate().alpha(1f).translationX(0f).setDuration(700);

		shown = sign;
	}

	private static void hide()
	{
		final View sign = shown;
		if (sign == null) return;
		// Cleared before the fade-out starts, so a show() during the animation can attach a new
		// copy while the old one is still fading.
		shown = null;

		// Cancels a fade-in that may still be running, so the fade-out starts from the current
		// alpha.
		sign.animate().cancel();
		sign.animate().alpha(0f).setDuration(250).withEndAction(new Runnable() {
			@Override
			public void run()
			{
				// The parent check skips removal when the view is already detached.
				if (sign.getParent() instanceof ViewGroup)
					((ViewGroup) sign.getParent()).removeView(sign);
			}
		});
	}

	/** A mark that leaves its window, such as a destroyed activity's, is no longer shown. */
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (shown == this) shown = null;
	}

	@Override
	protected void onMeasure(int width, int height)
	{
		// Wider than text needs, so the trailing rule never runs off the frame.
		float text = title.measureText("REVIVED") + 2 * dp + 8 * dp + by.measureText(Version.NAME.toUpperCase(Locale.ROOT)) + 4 * dp;
		float w = Math.max(240 * dp, text);

		// Fixed height of 100 dp covers the hint baseline at 94 dp and its descenders.
		setMeasuredDimension(Math.round(w), Math.round(100 * dp));
	}

	/**
	 * The gradient fades from red at 0 to transparent at 220 dp in view coordinates, and CLAMP
	 * keeps it transparent past that; the new size is not used.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh)
	{
		// The rule fades out instead of just ending.
		line.setShader(new LinearGradient(0, 0, 220 * dp, 0, RED, Color.TRANSPARENT,
			Shader.TileMode.CLAMP));
	}

	/** Tap feedback: the whole view is the button, so it dims instead of repainting. */
	@Override
	public void setPressed(boolean pressed)
	{
		super.setPressed(pressed);
		setAlpha(pressed ? 0.6f : 1.0f);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Fixed dp baselines: title at 36, rule at 50, by-line at 76, hint at 94.
		float x = 2 * dp, baseline = 36 * dp;
		float tx = x + title.measureText("REVIVED");
		canvas.drawText("REVIVED", x, baseline, title);
		// The version follows the title after an 8 dp gap, matching the width reserved in
		// onMeasure.
		canvas.drawText(Version.NAME.toUpperCase(Locale.ROOT), tx + 8 * dp, baseline, by);

		float y = 50 * dp;

		// White star, then the red rule to its right.
		canvas.drawText("★", x + 8 * dp, y + 5.5f * dp, star);
		// The rule runs from 22 dp to 222 dp, to the right of the star centred at 10 dp.
		canvas.drawLine(x + 20 * dp, y, x + 220 * dp, y, line);

		canvas.drawText("BY SILVERFOX", x, 76 * dp, by);

		canvas.drawText("TAP: IMPORT / EXPORT SAVE", x, 94 * dp, hint);
	}
}
