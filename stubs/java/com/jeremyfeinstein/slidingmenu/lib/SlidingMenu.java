// Stand-in for the SlidingMenu library, written from the app's calls (gui/SlidingMenuManager).
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds the activity's content and a menu behind it. Showing the menu makes it visible and moves
 * the content right, so that only behindOffset pixels of the content stay on screen.
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private final FrameLayout content;
	private View menu;
	private boolean menuShowing = false;
	private int behindOffset = 0;
	private OnOpenListener openListener;
	private OnCloseListener closeListener;

	public SlidingMenu(Activity activity) {
		super(activity);
		content = new FrameLayout(activity);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	// Only a left menu opened by toggle/showMenu is supported: mode, touch mode and fade are not used.
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int touchMode) {
	}

	public void setFadeDegree(float degree) {
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset(getResources().getDimensionPixelSize(resId));
	}

	public void setBehindOffset(int offset) {
		behindOffset = offset;
		if (menu != null) {
			LayoutParams lp = (LayoutParams) menu.getLayoutParams();
			lp.rightMargin = offset;
			menu.setLayoutParams(lp);
		}
		if (menuShowing)
			slideContent();
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	/**
	 * Moves the views of the activity's content frame into this layout and puts this layout in
	 * their place.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		while (contentParent.getChildCount() > 0) {
			View child = contentParent.getChildAt(0);
			contentParent.removeViewAt(0);
			content.addView(child);
		}
		contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Inflates the menu behind the content, hidden until showMenu.
	 */
	public void setMenu(int layoutResId) {
		if (menu != null)
			removeView(menu);
		menu = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.rightMargin = behindOffset;
		menu.setVisibility(menuShowing ? VISIBLE : GONE);
		addView(menu, 0, lp);
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void toggle() {
		if (menuShowing)
			showContent(true);
		else
			showMenu(true);
	}

	public void showMenu(boolean animate) {
		if (menuShowing)
			return;
		menuShowing = true;
		if (menu != null)
			menu.setVisibility(VISIBLE);
		slideContent();
		if (openListener != null)
			openListener.onOpen();
	}

	public void showContent(boolean animate) {
		if (!menuShowing)
			return;
		menuShowing = false;
		if (menu != null)
			menu.setVisibility(GONE);
		content.setTranslationX(0);
		if (closeListener != null)
			closeListener.onClose();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (menuShowing)
			slideContent();
	}

	private void slideContent() {
		content.setTranslationX(Math.max(0, getWidth() - behindOffset));
	}
}
