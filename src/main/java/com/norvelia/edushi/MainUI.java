/*
 * Hosts the main screen as a sliding-menu activity, with a menu fragment behind a home fragment
 * whose views show the logged-in user's nickname and avatar. onCreate builds the layout and
 * attaches both fragments. If a mobile number and password are stored in preferences, it then logs
 * in on a background thread, stores the user and avatar in the shared App object, and posts
 * GET_IMAGE to mHandler so the menu is refreshed on the main thread. The back key first steps back
 * inside the media or care web view, and otherwise needs two presses within two seconds to exit.
 * onRestart re-reads the App state to refresh the menu.
 */
package com.norvelia.edushi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.norvelia.edushi.bean.MessageT;
import com.norvelia.edushi.bean.UserBean;
import com.norvelia.edushi.utils.HttpUtil;
import com.norvelia.edushi.widget.fragment.MenuFragment;
import com.norvelia.edushi.widget.fragment.ReplaceHomeFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 主窗口
 */
public class MainUI extends SlidingFragmentActivity {
    /**
     * SUCCESS is the result code onActivityResult acts on; GET_IMAGE is the only message code
     * mHandler reacts to.
     */
    private static final int SUCCESS = 200;
    private static final int GET_IMAGE = 300;

    /**
     * Set during onCreate; onKeyDown, onRestart and mHandler dereference these, so they rely on
     * onCreate having run first.
     */
    public SlidingMenu slidingMenu;
    public MenuFragment menuFragment;
    public ReplaceHomeFragment homeFragment;

    /**
     * Shared application object holding the login flag, the logged-in user and the avatar bitmap
     * that the menu refresh reads.
     */
    private App app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //无标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Cached before anything else because onRestart and mHandler read login state through it.
        app = (App) getApplication();
        initLayout();
        initFragment();

        // Runs after the fragments are created, so menuFragment exists by the time the login
        // thread's GET_IMAGE message reaches mHandler.
        autoLogin();

    }

    private void initLayout() {
        setContentView(R.layout.ui_main);
        setBehindContentView(R.layout.ui_main_menu);
        slidingMenu = getSlidingMenu();
        slidingMenu.setMode(SlidingMenu.LEFT);
        // 设置触摸屏幕的模式
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        int mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        // Leaves a fifth of the screen showing the content while the menu is open; for example, a
        // 1080 px wide screen gives an offset of 216 px.
        slidingMenu.setBehindOffset(mScreenWidth / 5);
    }

    private void initFragment() {
        //Fragment管理器
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        //加载菜单
        menuFragment = new MenuFragment();
        // commit schedules the transaction rather than running it at once, so the fragment's views
        // are touched only later, in onRestart and mHandler.
        ft.replace(R.id.main_menu, menuFragment);
        ft.commit();

        //加载中心布局
        homeFragment = new ReplaceHomeFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_home, homeFragment)
                .commit();

    }

    // 双击返回键退出
    private long exitTime = 0;// 上次按返回键的时间

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Branches are tested in order: the media web view goes back if the media tab is checked
        // and it has history, then the care web view under the same rule, then the exit logic;
        // each null check guards the getter chain after it.
        if (keyCode == KeyEvent.KEYCODE_BACK && homeFragment != null
                && homeFragment.getMediaFragmentPager() != null
                && homeFragment.getMediaFragmentPager().getWvMedia() != null && homeFragment.getMediaFragmentPager().getWvMedia().canGoBack() && homeFragment.getRb_media().isChecked()) {

            homeFragment.getMediaFragmentPager().getWvMedia().goBack();
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_BACK && homeFragment != null
                && homeFragment.getCareFragmentPager() != null
                && homeFragment.getCareFragmentPager().getWvCare() != null
                && homeFragment.getCareFragmentPager().getWvCare().canGoBack() && homeFragment.getRb_care().isChecked()) {

            homeFragment.getCareFragmentPager().getWvCare().goBack();
            return true;

        } else if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN
                && slidingMenu.isMenuShowing() == false) {
            // exitTime starts at 0, so the first press always shows the toast. A second press 1500
            // ms later exits; one 2500 ms later shows the toast again and resets the timer.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序",
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish(); // 完全退出应用
                System.exit(0);
            }
            // Returning true consumes the press, so the default back handling does not finish the
            // activity on the first press.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        System.out.println("Restart====================");

        //菜单Fragment显示用户信息
        if (app.isLogin()){
            menuFragment.textView00.setText(app.getLoginUser().getUser_nicename());
        }
        else {
            menuFragment.textView00.setText("未登录");
        }
        if (app.getUserImageBitmap() != null) {
            menuFragment.image.setImageBitmap(app.getUserImageBitmap());
        }
        else {
            // A null bitmap, which is what returnBitMap gives on a failed download, falls back to
            // the bundled default image.
            menuFragment.image.setImageResource(R.drawable.yonghu_cehua);
        }

        if (slidingMenu.isMenuShowing()){
            // Closes a menu left open, passing false so it shuts without animation.
            slidingMenu.toggle(false);
        }

    }

    private void autoLogin(){
        // 获取保存的用户登录信息
        SharedPreferences sp = getSharedPreferences("EdushiApp", 0);
        String mobile = sp.getString("mobile", "");
        String password = sp.getString("password", "");

        //如果存在,自动登陆
        if(!mobile.equals("") && !password.equals("")){
            // Network calls may not run on the main thread, so the login request and avatar
            // download happen here and views are updated through mHandler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Map<String,Object> params = new HashMap<>();
                    params.put("mobile",mobile);
                    params.put("password",password);

                    try {
                        String message = HttpUtil.getMessage("https://api.example/api/user/doLogin", params);

                        //解析数据到对象
                        System.out.println(message);

                        Gson gson = new Gson();
                        // The TypeToken keeps the generic argument so Gson builds a MessageT
                        // holding UserBean items rather than raw maps.
                        MessageT<UserBean> messageT = gson.fromJson(message, new TypeToken<MessageT<UserBean>>() {}.getType());

                        if (messageT.isStatus()){
                            App app = (App)getApplication();

                            app.setLogin(true);
                            // The first entry of the response's data list is taken as the
                            // logged-in user.
                            app.setLoginUser(messageT.getData().get(0));

                            System.out.println("autoLogin: " +  app.getLoginUser().getUser_nicename());

                            // The avatar is fetched by user id; the result may be null, which is
                            // still stored.
                            Bitmap bitmap = returnBitMap("http://api.example/user/public/avatar/id/" + app.getLoginUser().getId());
                            app.setUserImageBitmap(bitmap);

                            // Views are not touched on this thread; the message makes mHandler
                            // copy the avatar and nickname into the menu on the main thread.
                            Message messages = new Message();
                            messages.what = GET_IMAGE;
                            mHandler.sendMessage(messages);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }).start();


        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //切换NewsFragmentPager的page
        if (resultCode == SUCCESS && data != null){
            // With no "number" extra this reads -1 and passes it to setCurrentItem.
            int number = data.getIntExtra("number", -1);
            homeFragment.getNewsFragmentPager().getVp().setCurrentItem(number);
        }
    }

    /**
     * Created while the activity is being constructed on the main thread, so handleMessage runs on
     * the main thread and can update views.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_IMAGE:
                    Bitmap bitmap = app.getUserImageBitmap();
                    menuFragment.image.setImageBitmap(bitmap);
                    menuFragment.textView00.setText(app.getLoginUser().getUser_nicename());
                    break;

                default:
                    break;
            }

        }
    };

    //***************通过接口返回的图片的路径，来将网络的图片转换成bitmap**************************
    public Bitmap returnBitMap(String url) {
        URL myFileUrl = null;
        // Stays null unless the connection opens and the stream decodes into an image.
        Bitmap bitmap = null;

        try {
            myFileUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        try {
            HttpURLConnection conn = (HttpURLConnection) myFileUrl
                    .openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            // decodeStream returns null when the bytes are not a decodable image.
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }
}
