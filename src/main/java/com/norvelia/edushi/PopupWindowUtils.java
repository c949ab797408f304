/*
 * Keeps one PopupWindow behind a lazily created singleton, opens or closes it against an anchor
 * view, and dims or restores an activity window's alpha. Each showPopup overload keeps the current
 * window if it is showing and otherwise builds a new one. It then sizes the window from explicit
 * values or a model code and calls setPopup. setPopup applies the shared settings and toggles,
 * dismissing a showing window and showing a hidden one, so a second showPopup call while the popup
 * is up closes it. changeBackgroundAlpha and renewBackgroundAlpha step the window alpha down or up
 * in steps of 1/multiple.
 */
package com.norvelia.edushi;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class PopupWindowUtils {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    public static PopupWindowUtils hUtils = null;
    /**
     * Full opacity; the alpha methods require their target to be below this.
     */
    public static float NOT_ALPHA = 1.0f;
    /**
     * The single popup shared by all overloads; it is replaced only when it is absent or not
     * showing.
     */
    private PopupWindow pWindow;

    private PopupWindowUtils() {
    }

    public static PopupWindowUtils getInstance() {
        if (hUtils == null) {
            hUtils = new PopupWindowUtils();
        }
        return hUtils;
    }

    /**
     * 指定宽高显示弹窗
     *
     * @param w 宽
     * @param h 高
     */
    public PopupWindow showPopup(Context context, View contentView, View parent, int w, int h, int position) {
        // A showing window is kept, so the setPopup call below dismisses it instead of showing a
        // new one.
        if (pWindow == null || !pWindow.isShowing()) pWindow = new PopupWindow(context);
        pWindow.setWidth(w);
        pWindow.setHeight(h);

        pWindow.setContentView(contentView);
        // No background is passed, so setBackgroundDrawable receives null.
        setPopup(context, parent, position, null, true);
        return pWindow;
    }

    /**
     * @param model 1:MATCH_PARENT--MATCH_PARENT 2:MATCH_PARENT--WRAP_CONTENT
     *              3:WRAP_CONTENT--MATCH_PARENT 4:WRAP_CONTENT--WRAP_CONTENT
     */
    public PopupWindow showPopup(Context context, View contentView, View parent, int position, int model) {
        // Built from the content view, so no separate setContentView call is needed for a new
        // window.
        if (pWindow == null || !pWindow.isShowing()) pWindow = new PopupWindow(contentView);
        switch (model) {
            case 1:
                pWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                pWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                break;
            case 2:
                pWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                pWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                break;
            case 3:
                pWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                pWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                break;
            case 4:
                pWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                pWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                break;
            default:
                // Any model other than 1 to 4 leaves width and height as they are.
                break;
        }
        setPopup(context, parent, position, null, true);
        return pWindow;
    }

    /**
     * @param model 1:MATCH_PARENT--MATCH_PARENT 2:MATCH_PARENT--WRAP_CONTENT
     *              3:WRAP_CONTENT--MATCH_PARENT 4:WRAP_CONTENT--WRAP_CONTENT
     */
    public PopupWindow showPopup(Context context, View contentView, View parent, int position, int model,
                                 Drawable background) {
        if (pWindow == null || !pWindow.isShowing()) pWindow = new PopupWindow(contentView);
        switch (model) {
            case 1:
                pWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                pWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                break;
            case 2:
                pWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                pWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                break;
            case 3:
                pWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                pWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                break;
            case 4:
                pWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                pWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                break;
            default:
                break;
        }
        // Only this overload forwards a caller-supplied background to setPopup.
        setPopup(context, parent, position, background, true);
        return pWindow;
    }

    /**
     * @param model       1:MATCH_PARENT--MATCH_PARENT 2:MATCH_PARENT--WRAP_CONTENT
     *                    3:WRAP_CONTENT--MATCH_PARENT 4:WRAP_CONTENT--WRAP_CONTENT
     */
    public PopupWindow showPopup(Context context, View contentView, View parent, int position, int model,
                                 boolean needBackKey) {
        if (pWindow == null || !pWindow.isShowing()) pWindow = new PopupWindow(contentView);
        switch (model) {
            case 1:
                pWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                pWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                break;
            case 2:
                pWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                pWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                break;
            case 3:
                pWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                pWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                break;
            case 4:
                pWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                pWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                break;
            default:
                break;
        }
        // The caller's needBackKey value is forwarded to setPopup.
        setPopup(context, parent, position, null, needBackKey);
        return pWindow;
    }

    /**
     * 设置弹窗属性，已显示则关闭，否则显示
     */
    private void setPopup(Context context, View parent, int position, Drawable background, boolean needBackKey) {
        // Focus lets the popup receive key events and the soft keyboard.
        pWindow.setFocusable(true);// 取得焦点
        // 注意 要是点击外部空白处弹框消息 那么必须给弹框设置一个背景色 不然是不起效果的
        pWindow.setOutsideTouchable(true);
        pWindow.setBackgroundDrawable(background);
        // The popup may bring up the keyboard, and its content is resized to make room for it.
        pWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        pWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (pWindow.isShowing()) {
            pWindow.dismiss();
        } else {
            // Position 0 drops the popup below the anchor. Any other value is used as the gravity
            // for showAtLocation at offset 0,0, for example Gravity.BOTTOM.
            if (position == 0) {
                pWindow.showAsDropDown(parent);
            } else {
                pWindow.showAtLocation(parent, position, 0, 0);
            }
        }
        // Applies the attributes set above to a window that is already showing.
        pWindow.update();
    }

    /**
     * Only closes a showing window; a hidden one stays hidden.
     */
    public void togglePopup(PopupWindow pw) {
        if (pw.isShowing()) {
            pw.dismiss();
        }
    }

    /**
     * 设置屏幕透明度 多个分母
     *
     * @param alphaValue 目标透明度，须小于1
     * @param multiple   分母
     */
    public void changeBackgroundAlpha(Activity activity, float alphaValue, int multiple) {
        // Example: alphaValue 0.5 and multiple 10 give value 5, and the loop runs i from 10 down
        // to 5, setting alpha 1.0, 0.9 and so on down to 0.5. A fractional value truncates, so
        // 0.55 also ends at 0.5, and the sign of alphaValue is ignored.
        float value = multiple * Math.abs(alphaValue);
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        // An alphaValue of 1 or more, or a multiple of 0, fails this test and throws.
        if (value < multiple * NOT_ALPHA) {
            int alpha = (int) value;
            for (int i = multiple; i >= alpha; i--) {
                attributes.alpha = (float) i / multiple;
                activity.getWindow().setAttributes(attributes);
            }
        } else {
            throw new RuntimeException("changeBackgroundAlpha(),lastAlphaValue mast be < 1");
        }

    }

    /**
     * 恢复屏幕透明度 多个分母
     */
    public void renewBackgroundAlpha(Activity activity, float lastAlphaValue, int multiple) {
        // Mirror of changeBackgroundAlpha: lastAlphaValue 0.5 and multiple 10 step alpha from 0.5
        // up to 1.0, always finishing fully opaque.
        float value = multiple * Math.abs(lastAlphaValue);
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        if (value < multiple * NOT_ALPHA) {
            int alpha = (int) value;
            for (int i = alpha; i <= multiple; i++) {
                attributes.alpha = (float) i / multiple;
                activity.getWindow().setAttributes(attributes);
            }
        } else {
            // Thrown for the same inputs as in changeBackgroundAlpha.
            throw new RuntimeException("changeBackgroundAlpha(),lastAlphaValue mast be < 1");
        }

    }
}
