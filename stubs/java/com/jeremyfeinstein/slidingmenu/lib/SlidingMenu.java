// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no registry serves:
// only what the app calls. No dragging: the app turns touch off.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/** A menu behind the content; when shown, the content moves aside and behindOffset pixels of it stay in view. */
public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_NONE = 2;

    private final FrameLayout menu;
    private final FrameLayout content;
    private int behindOffset;

    public SlidingMenu(Context context) {
        super(context);
        menu = new FrameLayout(context);
        content = new FrameLayout(context);
        menu.setVisibility(View.GONE);
        addView(menu);
        addView(content);
    }

    public FrameLayout getMenu() {
        return menu;
    }

    public FrameLayout getContent() {
        return content;
    }

    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int mode) {
    }

    public void setBehindOffset(int behindOffset) {
        this.behindOffset = behindOffset;
    }

    public boolean isMenuShowing() {
        return menu.getVisibility() == View.VISIBLE;
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        boolean show = !isMenuShowing();
        int menuWidth = getResources().getDisplayMetrics().widthPixels - behindOffset;
        menu.setLayoutParams(new LayoutParams(menuWidth, LayoutParams.MATCH_PARENT));
        menu.setVisibility(show ? View.VISIBLE : View.GONE);
        content.setTranslationX(show ? menuWidth : 0);
    }
}
