/*
 * Builds the navigation screen: the constructor inflates nav_main into this view and wires five
 * buttons, four of which ask the hosting MainActivity to switch layouts, passing Nav (or this
 * layout's own type) as the previous one. The real-time bus button first checks a private
 * preference file and shows a disclaimer dialog unless the user earlier chose not to see it again.
 * The context must be a MainActivity, since every click handler casts it.
 */
package com.melreto.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;

import java.util.Map;

public class NavLayout extends LayoutView {

	public NavLayout(Context context) {
		super(context, LayoutType.Nav, true, false);
		
		LayoutInflater inflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.nav_main, this, true);

		findViewById(R.id.btn_line_search).setOnClickListener(
		        new OnClickListener() {
					@Override
					public void onClick(View v) {
						MainActivity activity = (MainActivity)getContext();
						activity.show(LayoutType.Nav, LayoutType.LineSearch);						
					}}
		);

		findViewById(R.id.btn_tran_search).setOnClickListener(
		        new OnClickListener() {
					@Override
					public void onClick(View v) {
						MainActivity activity = (MainActivity)getContext();
						activity.show(LayoutType.Nav, LayoutType.Tran);
					}}
		);

		findViewById(R.id.btn_around_line_search).setOnClickListener(
		        new OnClickListener() {
					@Override
					public void onClick(View v) {
						MainActivity activity = (MainActivity)getContext();
						activity.show(selfType, LayoutType.AroundLineSearch);
					}}
		);

		findViewById(R.id.btn_more).setOnClickListener(
		        new OnClickListener() {
					@Override
					public void onClick(View v) {
						MainActivity activity = (MainActivity)getContext();
						activity.show(LayoutType.Nav, LayoutType.More);
					}}
		);

		findViewById(R.id.btn_realbus).setOnClickListener(
		        new OnClickListener() {
					@Override
					public void onClick(View v) {
						checkRealbus();
					}}
		);

	}
	
	private void checkRealbus() {
	    /* check whether need show disclaimer dialog again */
		SharedPreferences sp = getContext().getSharedPreferences("realbus_disclaimer", Context.MODE_PRIVATE);

		Map<String, ?> all = sp.getAll();
		// Any stored entry counts as opting out; the dialog writes only the true flag, so an empty
		// map means the box was never ticked.
		if (all.size() == 0) {
			new RealbusDisclaimerDialog(getContext(),
					new RealbusDisclaimerDialog.OnClick() {
				        @Override
						public void onClick(boolean b_do_not_show) {
							// Without the tick nothing is saved and the dialog appears on the next
							// tap; navigation to the real-time search happens either way.
							if (b_do_not_show) {
								SharedPreferences sp = getContext().getSharedPreferences("realbus_disclaimer", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = sp.edit();
								editor.putBoolean("realbus_disclaimer", true);
								editor.commit();
							} 

							MainActivity activity = (MainActivity)getContext();
							activity.show(LayoutType.Nav, LayoutType.RealLineSearch);
						}}
					).show();
		} else {
			MainActivity activity = (MainActivity)getContext();
			activity.show(LayoutType.Nav, LayoutType.RealLineSearch);
		}
	}

}
