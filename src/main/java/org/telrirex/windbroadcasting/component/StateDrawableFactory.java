/*
 * Builds a StateListDrawable from one drawable resource. The pressed state shows the image painted
 * in a solid tint, the disabled state shows it at reduced alpha, and every other state shows the
 * resource unchanged. The resource is decoded separately for the pressed and disabled copies.
 */
package org.telrirex.windbroadcasting.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;

public class StateDrawableFactory {
	public static StateListDrawable createStateDrawable(Context context, int resId, int pressedTintResId, int disabledAlpha) {
		Bitmap pressedSource = BitmapFactory.decodeResource(context.getResources(), resId);
		Bitmap pressedImage = Bitmap.createBitmap(pressedSource.getWidth(), pressedSource.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas colorCanvas = new Canvas(pressedImage);
		Paint paint = new Paint();
		int color = context.getResources().getColor(pressedTintResId);
		// SRC_IN keeps the source's alpha but replaces every visible pixel's colour with the tint,
		// so the icon shape keeps its outline.
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		colorCanvas.drawBitmap(pressedSource, 0, 0, paint);

		Bitmap disabledSource = BitmapFactory.decodeResource(context.getResources(), resId);
		Bitmap disabledImage = Bitmap.createBitmap(disabledSource.getWidth(), disabledSource.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas alphaCanvas = new Canvas(disabledImage);
		paint = new Paint();
		// disabledAlpha is a Paint alpha from 0 to 255.
		paint.setAlpha(disabledAlpha);
		alphaCanvas.drawBitmap(disabledSource, 0, 0, paint);

		StateListDrawable states = new StateListDrawable();
		states.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(pressedImage));
		states.addState(new int[]{-android.R.attr.state_enabled}, new BitmapDrawable(disabledImage));
		// StateListDrawable uses the first state set that matches. The empty set matches every
		// state, so it must come last.
		states.addState(new int[]{}, context.getResources().getDrawable(resId));

		return states;
	}
}
