/*
 * Shows the splash screen while a background thread prepares the map, location, RealLine and
 * Bulletin data, then starts MainActivity and closes itself. Back presses are ignored and touches
 * are consumed, so the splash cannot be left early.
 */
package com.melreto.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		ShJtMap.startLocate(this);
		ApkUpdate.start(this);
		
		setContentView(R.layout.splash);

		new Thread(new Runnable() {
			public void run() {
				
				// Heavy setup runs off the UI thread; for RealLine and Bulletin, Initialize is
				// called before Read.
				ShJtMap.create(SplashActivity.this);
				ShJtMap.locate();
				RealLine.Initialize(SplashActivity.this);
				Bulletin.Initialize(SplashActivity.this);
				RealLine.Read(SplashActivity.this);
				Bulletin.Read(SplashActivity.this);
				
				Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
				SplashActivity.this.startActivity(mainIntent);
				SplashActivity.this.finish();
			}
		}).start();
	}
	
	public void onBackPressed() {
		
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
}
