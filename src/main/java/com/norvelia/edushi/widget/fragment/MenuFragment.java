/*
 * Side menu: after the layout is inflated and its views injected, init gives the avatar, the name
 * text and five menu rows one shared click listener that picks an action by view id. The avatar
 * and the name open PersonalCenterActivity for a logged-in user and LoginActivity otherwise.
 * Collection, history and suggestion need a login and show a toast without one, while about and
 * version always open.
 */
package com.norvelia.edushi.widget.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.edushi.App;
import com.norvelia.edushi.R;
import com.norvelia.edushi.widget.activity.AboutActivity;
import com.norvelia.edushi.widget.activity.CollectionActivity;
import com.norvelia.edushi.widget.activity.HistoryActivity;
import com.norvelia.edushi.widget.activity.LoginActivity;
import com.norvelia.edushi.widget.activity.PersonalCenterActivity;
import com.norvelia.edushi.widget.activity.SuggestionActivity;
import com.norvelia.edushi.widget.activity.VersionActivity;
import com.norvelia.edushi.widget.components.CircleImageView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 侧滑栏
 */
public class MenuFragment extends Fragment {

	private static final String TAG = "MenuFragment";
	@ViewInject(R.id.image)
	public CircleImageView image;
	@ViewInject(R.id.textView00)
	public TextView textView00;
	@ViewInject(R.id.rlCollection)
	private RelativeLayout rlCollection;
	@ViewInject(R.id.rlHistory)
	private RelativeLayout rlHistory;
	@ViewInject(R.id.rlSuggestion)
	private RelativeLayout rlSuggestion;
	@ViewInject(R.id.rlAbout)
	private RelativeLayout rlAbout;
	@ViewInject(R.id.rlVersion)
	private RelativeLayout rlVersion;
	private App app;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_menu, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ViewUtils.inject(this, view);
		// init needs the injected views, so it runs only after ViewUtils.inject.
		init();
	}

	private void init() {
		// A single listener serves every clickable view; the switch in onClick tells them apart.
		MyOnClickListener l = new MyOnClickListener();
		rlCollection.setOnClickListener(l);
		rlHistory.setOnClickListener(l);
		rlSuggestion.setOnClickListener(l);
		rlAbout.setOnClickListener(l);
		rlVersion.setOnClickListener(l);

		image.setOnClickListener(l);
		// The default avatar is set each time the view is created.
		image.setImageResource(R.drawable.yonghu_cehua);
		textView00.setOnClickListener(l);

		// app is assigned last, but clicks are handled only after init returns, so onClick finds
		// it set.
		app = (App) getActivity().getApplication();

	}

	public class MyOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image:
				// The avatar and the name text lead to the same place, chosen by App's login state
				// at click time.
				if (app.isLogin()) {
					startActivity(new Intent(getActivity(),
							PersonalCenterActivity.class));
				} else {
					startActivity(new Intent(getActivity(), LoginActivity.class));
				}
				break;
			case R.id.textView00:
				if (app.isLogin()) {
					startActivity(new Intent(getActivity(),
							PersonalCenterActivity.class));
				} else {
					startActivity(new Intent(getActivity(), LoginActivity.class));
				}
				break;
			case R.id.rlCollection:
				if (app.isLogin()) {
					Intent intent = new Intent(getActivity(),
							CollectionActivity.class);
					// It is started for a result with request code 1, so any result returns to
					// this fragment's onActivityResult.
					startActivityForResult(intent, 1);
				} else {
					Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case R.id.rlHistory:
				if (app.isLogin()) {
					Intent intent = new Intent(getActivity(),
							HistoryActivity.class);
					intent.putExtra("title", "历史");
					// The url extra is a path without a host, portal/index/history, sent alongside
					// a title extra.
					intent.putExtra("url", "portal/index/history");
					startActivityForResult(intent, 1);
				} else {
					Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case R.id.rlSuggestion:
				if (app.isLogin()) {
					Intent intent = new Intent(getActivity(),
							SuggestionActivity.class);
					startActivityForResult(intent, 1);
				} else {
					Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case R.id.rlAbout:
				// About needs no login and, like the gated rows, uses request code 1.
				Intent intent = new Intent(getActivity(),
						AboutActivity.class);
				startActivityForResult(intent, 1);
				break;
			case R.id.rlVersion:
				// Version opens with a plain startActivity, so no result comes back.
				startActivity(new Intent(getActivity(), VersionActivity.class));
				break;

			// Clicks from any other id are ignored.
			default:
				break;
			}

		}

	}

}
