/*
 * Builds a grid of buttons, one per news type held by the App, four to a row, and returns the
 * chosen type's position to the caller. onCreate injects the views before init, because init adds
 * its rows to ll_tab. init records each name in listTabs in the same order as the types. A pressed
 * button marks itself selected, looks up its text in listTabs, and finishes with result code 200
 * and that position under "number".
 */
package com.norvelia.edushi.widget.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norvelia.edushi.App;
import com.norvelia.edushi.R;
import com.norvelia.edushi.bean.NewsType;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

public class TabSActivity extends Activity{
	@ViewInject(R.id.ll_tab)
	private LinearLayout ll_tab;
	private App app;
	/**
	 * A name's index here equals its type's position in app.getNewsTypes(), which is how a
	 * button's text maps back to its type.
	 */
	List<String> listTabs = new ArrayList<>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tab);
		ViewUtils.inject(this);
		init();
	}

	private void init() {
		app=(App) getApplication();
		List<NewsType> newsTypes=app.getNewsTypes();
		LinearLayout temp=null;
		for(int i=0;i<newsTypes.size();i++){
			listTabs.add(newsTypes.get(i).getName());
			// Every fourth type starts a new row; temp keeps that row for the next three types,
			// which take the else branch. Example: with 6 types, i=0 and i=4 build rows, types 0
			// to 3 fill the first row, and types 4 and 5 fill the first two cells of the second.
			if(i%4==0){
				temp=new LinearLayout(getBaseContext());
				temp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
				temp.setOrientation(LinearLayout.HORIZONTAL);
				// Four equal-weight cells are added up front, so a short last row still gives each
				// button a quarter of the width and leaves the unused cells empty.
				RelativeLayout rl1 = new RelativeLayout(getBaseContext());
				rl1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT, 1));
				rl1.setPadding(20, 20, 20, 20);
				RelativeLayout rl2 = new RelativeLayout(getBaseContext());
				rl2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT, 1));
				rl2.setPadding(20, 20, 20, 20);
				RelativeLayout rl3 = new RelativeLayout(getBaseContext());
				rl3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT, 1));
				rl3.setPadding(20, 20, 20, 20);
				RelativeLayout rl4 = new RelativeLayout(getBaseContext());
				rl4.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT, 1));
				rl4.setPadding(20, 20, 20, 20);
				temp.addView(rl1);
				temp.addView(rl2);
				temp.addView(rl3);
				temp.addView(rl4);
				ll_tab.addView(temp);
				Button btn=new Button(getBaseContext());
				btn.setText(newsTypes.get(i).getName());
				btn.setTextSize(14);
				btn.setTextColor(getResources().getColor(R.color.cheng));
				System.out.println("item:"+this.getIntent().getIntExtra("item", -1)+"       i:"+i);
				btn.setBackgroundResource(R.drawable.button_border);
				RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				btn.setLayoutParams(params);
				btn.setGravity(Gravity.CENTER);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((Button)v).setBackgroundResource(R.drawable.button_border_selected);
						((Button)v).setTextColor(getResources().getColor(R.color.bai));
						// indexOf returns the first name equal to the button text, so two types
						// with the same name both report the first position, and no match gives
						// -1.
						int index=listTabs.indexOf(((Button)v).getText());
						Intent data=new Intent();
						data.putExtra("number", index);
						// The result code is the literal 200, not RESULT_OK, so the caller has to
						// test for 200 to read "number".
						setResult(200, data);
						finish();
					}
				});
				((RelativeLayout)temp.getChildAt(i%4)).addView(btn);
			}else{
				// Same button setup as above, placed below into the next free cell of the row that
				// temp still holds.
				Button btn=new Button(getBaseContext());
				btn.setText(newsTypes.get(i).getName());
				btn.setTextSize(14);
				btn.setTextColor(getResources().getColor(R.color.cheng));
				btn.setBackgroundResource(R.drawable.button_border);
				RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				btn.setLayoutParams(params);
				btn.setGravity(Gravity.CENTER);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((Button)v).setBackgroundResource(R.drawable.button_border_selected);
						((Button)v).setTextColor(getResources().getColor(R.color.bai));
						int index=listTabs.indexOf(((Button)v).getText());
						Intent data=new Intent();
						data.putExtra("number", index);
						setResult(200, data);
						finish();
					}
				});
				((RelativeLayout)temp.getChildAt(i%4)).addView(btn);
			}
		}
	}
	// 搜索
	@OnClick(R.id.ibSearch)
	public void ibSearchOnClick(View view) {
		Intent intent = new Intent();
		intent.putExtra("title", "搜索");
		intent.putExtra("url", "portal/search/index");
		intent.setClass(this, SearchActivity.class);
		startActivity(intent);
	}
	
	// 退出
	@OnClick(R.id.ivCancle)
	public void ivCancleOnClick(View view) {
		finish();
	}
}
