/*
 * Shows the guide screen; its enter button opens the main screen and finishes this one, so Back
 * does not return to the guide.
 */
package com.norvelia.edushi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * 新手引导页，只在第一次启动时显示
 */
public class GuideUI extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ui_guide);
		findViewById(R.id.btnGuideEnter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(GuideUI.this, MainUI.class));
				finish();
			}
		});
	}
}
