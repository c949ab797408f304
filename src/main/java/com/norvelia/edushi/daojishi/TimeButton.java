/*
 * Countdown button: a click runs the page's listener first, and only if canStart is then true does
 * the button disable itself and count down once a second. On detach the remaining time goes into
 * the shared App map, which onCreate on a new screen reads and clears to resume the countdown.
 */
package com.norvelia.edushi.daojishi;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.norvelia.edushi.App;

import java.util.HashMap;

/**
 * 倒计时按钮：点击后先执行页面的监听，页面调用了setCanStart(true)才开始倒计时
 */
public class TimeButton extends Button implements View.OnClickListener {
	private long length = 60 * 1000;// 倒计时长度，毫秒
	private String textAfter = "秒后重新获取";
	private String textBefore = "获取验证码";
	private OnClickListener mOnclickListener;
	/**
	 * Stays true after a start until the page sets it false, so later clicks start the countdown
	 * again without another call.
	 */
	private boolean canStart = false;
	private long time;// 剩余毫秒
	private final Handler handler = new Handler();
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (time <= 0) {
				setEnabled(true);
				setText(textBefore);
				return;
			}
			// Shows the value before subtracting, so starting at 60000 shows 60 and leaves 59000;
			// while running, time is 1000 below the displayed seconds.
			setText(time / 1000 + textAfter);
			time -= 1000;
			handler.postDelayed(this, 1000);
		}
	};

	public TimeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText(textBefore);
		super.setOnClickListener(this);
	}

	public TimeButton setTextBefore(String textBefore) {
		this.textBefore = textBefore;
		if (isEnabled()) {
			setText(textBefore);
		}
		return this;
	}

	public TimeButton setTextAfter(String textAfter) {
		this.textAfter = textAfter;
		return this;
	}

	public TimeButton setLength(long length) {
		this.length = length;
		return this;
	}

	public void setCanStart(boolean canStart) {
		this.canStart = canStart;
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		mOnclickListener = l;
	}

	@Override
	public void onClick(View v) {
		if (mOnclickListener != null) {
			mOnclickListener.onClick(v);
		}
		if (canStart) {
			start(length);
		}
	}

	private void start(long length) {
		handler.removeCallbacks(tick);
		time = length;
		setEnabled(false);
		tick.run();
	}

	/** 页面重建时，继续上次未完成的倒计时 */
	public void onCreate(Bundle bundle) {
		if (App.getMap() == null || App.getMap().isEmpty()) {
			return;
		}
		// Subtracts the time spent away: saving 20000 and recreating 300 ms later gives 19700,
		// shown as 19.
		long left = App.getMap().get("time") - (System.currentTimeMillis() - App.getMap().get("ctime"));
		App.getMap().clear();
		if (left > 0) {
			start(left);
		}
	}

	/** 页面销毁时记下剩余时间 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		handler.removeCallbacks(tick);
		if (!isEnabled() && time > 0) {
			App.setMap(new HashMap<String, Long>());
			// Adding 1000 restores the displayed value: after showing 20, time is 19000, so 20000
			// is saved.
			App.getMap().put("time", time + 1000);
			App.getMap().put("ctime", System.currentTimeMillis());
		}
	}
}
