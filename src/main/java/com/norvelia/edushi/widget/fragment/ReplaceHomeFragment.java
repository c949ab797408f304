/*
 * Hosts a home screen where a radio group switches which of three child fragments fills the
 * container fl_home, using the child fragment manager. onViewCreated injects the annotated views,
 * then init builds all three fragments, shows the news one and checks its button. The listener is
 * attached only after that, so the initial check fires no callback. Each later selection swaps the
 * chosen fragment into the container unless it is already added. Public getters and setters expose
 * the fragment instances and buttons.
 */
package com.norvelia.edushi.widget.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.norvelia.edushi.App;
import com.norvelia.edushi.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class ReplaceHomeFragment extends Fragment {

    /**
     * These view fields are filled by ViewUtils.inject in onViewCreated and stay null until then.
     */
    @ViewInject(R.id.rg)
    private RadioGroup rg;
    @ViewInject(R.id.rb_news)
    private RadioButton rb_news;
    @ViewInject(R.id.rb_media)
    private RadioButton rb_media;
    @ViewInject(R.id.rb_care)
    private RadioButton rb_care;

    /**
     * Each fragment is created once in init and reused for every switch, so a fragment shown again
     * is the same object with its Java fields intact.
     */
    private NewsFragmentPager newsFragmentPager;
    private MediaFragmentPager mediaFragmentPager;
    private CareFragmentPager careFragmentPager;

    private static final int SUCCESS = 200;

    private App app;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ui_main_home, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Injection must come before init and initListener, because both dereference rb_news and
        // rg.
        ViewUtils.inject(this, view);
        init();
        initListener();
    }

    private void init() {
        newsFragmentPager = new NewsFragmentPager();
        mediaFragmentPager = new MediaFragmentPager();
        careFragmentPager = new CareFragmentPager();

        // replace rather than add, so the container holds exactly one fragment from the start.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fl_home, newsFragmentPager)
                .commit();

        // The listener is not yet set here, so checking the news button only updates the radio
        // group and starts no second transaction.
        rb_news.setChecked(true);
    }

    private void initListener() {
        rg.setOnCheckedChangeListener(new MyOnCheckedChangeListener());
    }

    private class MyOnCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // A transaction is begun on every change but committed only when the chosen fragment
            // is not already added. For example, choosing media while news is shown removes news
            // and adds media in one replace.
            switch (checkedId) {
                case R.id.rb_news:
                    if (!newsFragmentPager.isAdded()) {
                        ft.replace(R.id.fl_home, newsFragmentPager);
                        ft.commit();
                    }
                    break;
                case R.id.rb_media:
                    if (!mediaFragmentPager.isAdded()) {
                        ft.replace(R.id.fl_home, mediaFragmentPager);
                        ft.commit();
                    }
                    break;
                case R.id.rb_care:
                    if (!careFragmentPager.isAdded()) {
                        ft.replace(R.id.fl_home, careFragmentPager);
                        ft.commit();
                    }
                    break;
            }
        }

    }

    /**
     * A setter swaps the instance the listener will use on the next selection but does not change
     * the fragment already displayed.
     */
    public NewsFragmentPager getNewsFragmentPager() {
        return newsFragmentPager;
    }

    public void setNewsFragmentPager(NewsFragmentPager newsFragmentPager) {
        this.newsFragmentPager = newsFragmentPager;
    }

    public MediaFragmentPager getMediaFragmentPager() {
        return mediaFragmentPager;
    }

    public void setMediaFragmentPager(MediaFragmentPager mediaFragmentPager) {
        this.mediaFragmentPager = mediaFragmentPager;
    }

    public CareFragmentPager getCareFragmentPager() {
        return careFragmentPager;
    }

    public void setCareFragmentPager(CareFragmentPager careFragmentPager) {
        this.careFragmentPager = careFragmentPager;
    }

    /**
     * The button getters return the injected views, so they return null if called before
     * onViewCreated.
     */
    public RadioButton getRb_news() {
        return rb_news;
    }

    public void setRb_news(RadioButton rb_news) {
        this.rb_news = rb_news;
    }

    public RadioButton getRb_media() {
        return rb_media;
    }

    public void setRb_media(RadioButton rb_media) {
        this.rb_media = rb_media;
    }

    public RadioButton getRb_care() {
        return rb_care;
    }

    public void setRb_care(RadioButton rb_care) {
        this.rb_care = rb_care;
    }
}
