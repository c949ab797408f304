/*
 * Abstract base for content pages: onCreate keeps the host activity as mContext, onCreateView
 * hands view building to the subclass's initView, and loading is left to initData. Outside code
 * calls initData with an activity, as NewsFragmentPager does on page selection once isPrepared is
 * true.
 */
package com.norvelia.edushi.widget.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvelia.edushi.bean.NewsType;

public abstract class BaseFragment extends Fragment {
	protected NewsType newsType;// 当前页面对应的资讯类型
	public Context mContext;

	// 是否可见[就是当前页，true就是当前页，false不是当前页]
	public boolean isVisible;
	// 是否正在加载数据
	public boolean isLoading = false;
	// 是否准备[是否初始化填充页面]
	public boolean isPrepared = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mContext stays null until onCreate runs, so subclasses must not read it any earlier.
		mContext = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = initView(inflater);

		System.out.println("onCreateView:页面加载完成");
		return view;
	}

	public abstract View initView(LayoutInflater inflater);

	public abstract void initData(Activity activity);

	public NewsType getNewsType() {
		return newsType;
	}

	public void setNewsType(NewsType newsType) {
		this.newsType = newsType;
	}

}
