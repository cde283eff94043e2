package com.melreto.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class NoticeLayout extends LayoutView {
	public NoticeLayout(Context context) {
		super(context, LayoutType.Notice, false, true);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.notice, this, true);

		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});

		findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		findViewById(R.id.layout_1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Drawable draw;

				if (findViewById(R.id.date_1).getVisibility() == View.VISIBLE) {
					draw = getResources().getDrawable(R.drawable.arrow_bottom);
					draw.setBounds(0, 0, draw.getMinimumWidth(),
							draw.getMinimumHeight());

					findViewById(R.id.date_1).setVisibility(View.GONE);
					findViewById(R.id.context_1).setVisibility(View.GONE);

					TextView tv = findViewById(R.id.title_1);
					tv.setCompoundDrawables(tv.getCompoundDrawables()[0], null,
							draw, null);
				} else {
					draw = getResources().getDrawable(R.drawable.arrow_top);
					draw.setBounds(0, 0, draw.getMinimumWidth(),
							draw.getMinimumHeight());

					findViewById(R.id.date_1).setVisibility(View.VISIBLE);
					findViewById(R.id.context_1).setVisibility(View.VISIBLE);
				}
				TextView tv = findViewById(R.id.title_1);
				tv.setCompoundDrawables(tv.getCompoundDrawables()[0], null,
						draw, null);

			}
		});

		findViewById(R.id.layout_2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Drawable draw;
				if (findViewById(R.id.date_2).getVisibility() == View.VISIBLE) {
					draw = getResources().getDrawable(R.drawable.arrow_bottom);
					draw.setBounds(0, 0, draw.getMinimumWidth(),
							draw.getMinimumHeight());

					findViewById(R.id.date_2).setVisibility(View.GONE);
					findViewById(R.id.context_2).setVisibility(View.GONE);
				} else {
					draw = getResources().getDrawable(R.drawable.arrow_top);
					draw.setBounds(0, 0, draw.getMinimumWidth(),
							draw.getMinimumHeight());

					findViewById(R.id.date_2).setVisibility(View.VISIBLE);
					findViewById(R.id.context_2).setVisibility(View.VISIBLE);
				}
				TextView tv = findViewById(R.id.title_2);
				tv.setCompoundDrawables(tv.getCompoundDrawables()[0], null,
						draw, null);
			}
		});

		findViewById(R.id.layout_3).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Drawable draw = getResources().getDrawable(
						R.drawable.arrow_bottom);
				draw.setBounds(0, 0, draw.getMinimumWidth(),
						draw.getMinimumHeight());

				if (findViewById(R.id.date_3).getVisibility() == View.VISIBLE) {
					findViewById(R.id.date_3).setVisibility(View.GONE);
					findViewById(R.id.context_3).setVisibility(View.GONE);
				} else {
					draw = getResources().getDrawable(R.drawable.arrow_top);
					draw.setBounds(0, 0, draw.getMinimumWidth(),
							draw.getMinimumHeight());

					findViewById(R.id.date_3).setVisibility(View.VISIBLE);
					findViewById(R.id.context_3).setVisibility(View.VISIBLE);
				}
				TextView tv = findViewById(R.id.title_3);
				tv.setCompoundDrawables(tv.getCompoundDrawables()[0], null,
						draw, null);
			}
		});
	}

	private String tranString(String str) {
		String str_ret = new String();

		/* drop spaces and append a NUL after each remaining character */
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);

			if (ch != ' ') {
				str_ret = str_ret + ch;
				str_ret = str_ret + "\u0000";
			}
		}

		return str_ret;
	}

	@Override
	public void show(LayoutType preType) {
		super.show(preType);

		View layout_1 = findViewById(R.id.layout_1);
		View layout_2 = findViewById(R.id.layout_2);
		View layout_3 = findViewById(R.id.layout_3);

		layout_1.setVisibility(View.GONE);
		layout_2.setVisibility(View.GONE);
		layout_3.setVisibility(View.GONE);

		while (true) {
			if (Bulletin.listContext.size() <= 0) {
				break;
			}

			BulletinMsg msg = Bulletin.listContext.get(0);
			layout_1.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.date_1)).setText(msg.date);
			((TextView) findViewById(R.id.title_1)).setText(msg.title);
			((TextView) findViewById(R.id.context_1))
					.setText(tranString(msg.content));

			if (Bulletin.listContext.size() <= 1) {
				break;
			}

			msg = Bulletin.listContext.get(1);
			layout_2.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.date_2)).setText(msg.date);
			((TextView) findViewById(R.id.title_2)).setText(msg.title);
			((TextView) findViewById(R.id.context_2))
					.setText(tranString(msg.content));

			if (Bulletin.listContext.size() <= 2) {
				break;
			}

			msg = Bulletin.listContext.get(2);
			layout_3.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.date_3)).setText(msg.date);
			((TextView) findViewById(R.id.title_3)).setText(msg.title);
			((TextView) findViewById(R.id.context_3))
					.setText(tranString(msg.content));
			break;
		}
	}
}
