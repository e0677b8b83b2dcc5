/*
 * Drives animations on one view: its frame-by-frame background and a slide-up entrance.
 * startViewAnimation caches the background drawable, so stopViewAnimation does nothing until start
 * has run.
 */
package com.briletor.dt.anim;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class FrameAnimManager {
	private View _view;
	private AnimationDrawable _viewAnimation;

	public FrameAnimManager(View view) {
		this._view = view;
	}

	public void startViewAnimation() {
		// Throws ClassCastException if the background is some other kind of Drawable.
		_viewAnimation = (AnimationDrawable) _view.getBackground();
		if (_viewAnimation == null)
			return;
		// Start is posted to the view's message queue rather than called directly, and is skipped
		// if the animation is already running.
		_view.post(new Runnable() {
			public void run() {
				if (!_viewAnimation.isRunning()) {
					_viewAnimation.start();
				}
			}
		});
	}

	public void stopViewAnimation() {
		if (_viewAnimation == null)
			return;
		if (_viewAnimation.isRunning())
			_viewAnimation.stop();
	}

	public void startAnimationBottomUp() {
		// Starts 500 pixels below the view's place and moves up to it over 1000 ms; fill-after
		// keeps it at the end position.
		Animation animation = new TranslateAnimation(0, 0, 500, 0);
		animation.setDuration(1000);
		animation.setFillAfter(true);
		_view.startAnimation(animation);
	}
}
