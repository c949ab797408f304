/*
 * Horizontal layout whose first child is a menu, hidden after inflation and shown or hidden again
 * by toggle(), while the remaining children fill the row.
 */
package com.norvelia.edushi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 侧滑菜单：第一个子View是菜单，第二个是内容，toggle()打开或关闭菜单
 */
public class SlidingMenui extends LinearLayout {

	public SlidingMenui(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Needs at least one inflated child, because getChildAt(0) returns null otherwise.
		getChildAt(0).setVisibility(View.GONE);
	}

	public void toggle() {
		View menu = getChildAt(0);
		menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
}
