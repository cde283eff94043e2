/*
 * Shows a panel for finding transit lines near a point: the user picks a place (their own position
 * by default) and a radius, and a request is sent whose response is decoded and parsed into an
 * Around result that fills a list. Tapping a row fetches that line's detail, keeps only the
 * direction the row refers to, and opens an InfoLayout over the map. Each user action goes ahead
 * only when lock() returns true, and unlock() is called when the request ends or the opened layout
 * reports it is visible. mLoading is shared by these paths and is shown while each request is
 * pending.
 */
package com.melreto.map.view.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melreto.map.R;
import com.melreto.map.data.Local;
import com.melreto.map.data.Location;
import com.melreto.map.data.line.Around;
import com.melreto.map.data.line.Detail;
import com.melreto.map.data.line.Fetch;
import com.melreto.map.data.line.Type;
import com.melreto.map.net.Queue;
import com.melreto.map.net.Url;
import com.melreto.map.tool.Native;
import com.melreto.map.view.layout.line.InfoLayout;
import com.melreto.map.view.layout.location.LocationSearch;
import com.melreto.map.view.list.ListAdapter;
import com.melreto.map.view.other.Loading;
import com.melreto.map.view.other.MapLayout;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.rest.OnResponseListener;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;

import java.util.HashMap;

@SuppressLint("ViewConstructor")
public class AroundBus extends Layout {
	/**
	 * Reads mAround directly, so it is only created after searchResult has set mAround; the row
	 * count equals mAround.lines.length.
	 */
	private class Adapter implements ListAdapter.Adapter {
		@Override
		public int getCount() {
			return mAround.lines.length;
		}

		@Override
		public void updateView(int position, View view) {
			Around.Line line = mAround.lines[position];
			TextView name = view.findViewById(R.id.name);
			ImageView flag = view.findViewById(R.id.flag);
			name.setText(line.name);
			// Metro and Ferry get their own flag icons; any other line type falls back to the bus
			// icon.
			if (line.type == Type.LineType.Metro) {
				flag.setImageResource(R.drawable.svg_bus_flag_metro);
			} else if (line.type == Type.LineType.Ferry) {
				flag.setImageResource(R.drawable.svg_bus_flag_ferry);
			} else {
				flag.setImageResource(R.drawable.svg_bus_flag_bus);
			}
		}

		@Override
		public void onClick(int position) {
			onInfoSearch(position);
		}
	}

	/**
	 * Maps each radius radio button id to the radius passed to Url.aroundLine; for example, with
	 * radius_300 checked the request uses 300.
	 */
	private HashMap<Integer, Integer> mRadiusMap = new HashMap<Integer, Integer>() {{
		put(R.id.radius_100, 100);
		put(R.id.radius_300, 300);
		put(R.id.radius_500, 500);
	}};

	private Local mLocal;
	private MapLayout mMapLayout;

	private boolean myLocation; // 使用我的位置
	private Location mLocation;
	private Around mAround; // 周边搜索结果

	private View mHintView;
	private TextView mTitleTextView;
	private ListView mSearchListView;
	private ScrollView mContentScrollView;

	private ImageView mLocationImageView;
	private TextView mLocationTextView;
	private RadioGroup mRadiusGroup;

	private Loading mLoading;

	public AroundBus(Context context, Local local, MapLayout mapLayout) {
		super(context, R.layout.main_around_bus);
		init(local, mapLayout);
	}

	private void init(Local local, MapLayout mapLayout) {
		mLocal = local;
		mMapLayout = mapLayout;
		{
			// Starts on the user's own position at the map's current coordinate, so a search can
			// run before any place is picked.
			myLocation = true;
			mLocation = new Location(getResources().getString(R.string.my_location), getResources().getString(R.string.city_shanghai), mMapLayout.coord());
		}
		mHintView = findViewById(R.id.hint);
		mTitleTextView = findViewById(R.id.title);
		mSearchListView = findViewById(R.id.list);
		mContentScrollView = findViewById(R.id.content);

		mLocationImageView = findViewById(R.id.location_image);
		mLocationTextView = findViewById(R.id.location_name);
		mRadiusGroup = findViewById(R.id.radius_group);

		// Hint, title and list stay hidden until the first result arrives; after that, listResult
		// decides which of them to show.
		mHintView.setVisibility(View.GONE);
		mTitleTextView.setVisibility(View.GONE);
		mSearchListView.setVisibility(View.GONE);
		{
			mRadiusGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					group.check(checkedId);
				}
			});
		}
		{
			View view = findViewById(R.id.location);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onLocation();
				}
			});
		}

		{
			View view = findViewById(R.id.search);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSearch();
				}
			});
		}
	}

	private void listResult() {
		// With at least one line, the title and list are shown; an empty result shows only the
		// hint and hides any earlier list.
		if (mAround.lines.length > 0) {
			mTitleTextView.setVisibility(View.VISIBLE);
			mSearchListView.setVisibility(View.VISIBLE);
			mHintView.setVisibility(View.GONE);

			// A new adapter is set for every result, so the rows reflect the newly parsed mAround;
			// the scroll view is then returned to the top so the new list starts at its first row.
			mSearchListView.setAdapter(new ListAdapter(getContext(), R.layout.around_line_search_item, new Adapter()));
			if (mContentScrollView.getScrollY() > 0) {
				mContentScrollView.smoothScrollTo(0, 0);
			}
		} else {
			mTitleTextView.setVisibility(View.GONE);
			mSearchListView.setVisibility(View.GONE);
			mHintView.setVisibility(View.VISIBLE);
		}
	}

	private void onLocation() {
		// The lock is released when the LocationSearch layout fires its visible listener, not when
		// a place is chosen; the chosen place arrives separately through onLocation(boolean,
		// Location).
		if (lock()) {
			LocationSearch layout = new LocationSearch(getContext(), mLocal, mMapLayout, new LocationSearch.OnLocationListener() {
				@Override
				public void onLocation(boolean mylocation, Location location) {
					AroundBus.this.onLocation(mylocation, location);
				}
			});
			layout.add(new com.melreto.map.view.layout.Layout.VisibleListener() {
				@Override
				public void onVisible() {
					AroundBus.this.unlock();
				}
			});
		}
	}

	/**
	 * Only stores the choice and updates the icon and name; no search starts until the search
	 * button is pressed.
	 */
	private void onLocation(boolean mylocation, Location location) {
		{
			myLocation = mylocation;
			mLocation = location;
		}
		{
			mLocationImageView.setImageResource(mylocation ? R.drawable.svg_my_location : R.drawable.svg_location);
			mLocationTextView.setText(location.name);
		}
	}

	private void onSearch() {
		if (lock()) {
			mLoading = new Loading(getContext());
			mLoading.show();

			// With my location selected, the device position is fetched first, and mLocation is
			// rebuilt from the map coordinate before the request, so the search uses the fresh fix
			// rather than the one stored at construction.
			if (myLocation) {
				mMapLayout.locate(new MapLayout.OnMyLocationListener() {
					@Override
					public void onMyLocation(boolean success) {
						if (success) {
							mLocation = new Location(getResources().getString(R.string.my_location), getResources().getString(R.string.city_shanghai), mMapLayout.coord());
							int radius = mRadiusMap.get(mRadiusGroup.getCheckedRadioButtonId());
							Request<String> request = NoHttp.createStringRequest(Url.aroundLine(mLocation.coord.longitude, mLocation.coord.latitude, radius));
							// onFinish releases the lock after both success and failure, so
							// onSucceed and onFailed only deal with the loading view.
							Queue.queue().add(0, request, new OnResponseListener<String>() {
								@Override
								public void onStart(int what) {
								}

								@Override
								public void onSucceed(int what, Response<String> response) {
									searchResult(response.get().getBytes());
									mLoading.hide();
								}

								@Override
								public void onFailed(int what, Response<String> response) {
									mLoading.hide(getResources().getString(R.string.search_failed));
									mLoading = null;
								}

								@Override
								public void onFinish(int what) {
									unlock();
								}
							});
						} else {
							// Locating failed, so no request is sent and the lock has to be
							// released here.
							mLoading.hide(getResources().getString(R.string.get_my_location_failed));
							mLoading = null;
							unlock();
						}
					}
				});
			} else {
				// For a picked place, the coordinate stored in mLocation by onLocation is used as
				// is.
				int radius = mRadiusMap.get(mRadiusGroup.getCheckedRadioButtonId());

				if (myLocation) {
					mLocation = new Location(getResources().getString(R.string.my_location), getResources().getString(R.string.city_shanghai), mMapLayout.coord());
				}
				Request<String> request = NoHttp.createStringRequest(Url.aroundLine(mLocation.coord.longitude, mLocation.coord.latitude, radius));
				Queue.queue().add(0, request, new OnResponseListener<String>() {
					@Override
					public void onStart(int what) {
					}

					@Override
					public void onSucceed(int what, Response<String> response) {
						searchResult(response.get().getBytes());
						mLoading.hide();
					}

					@Override
					public void onFailed(int what, Response<String> response) {
						mLoading.hide(getResources().getString(R.string.search_failed));
						mLoading = null;
					}

					@Override
					public void onFinish(int what) {
						unlock();
					}
				});
			}
		}
	}

	private void onInfoSearch(int position) {
		if (lock()) {
			mLoading = new Loading(getContext());
			mLoading.show();

			// Held final so the fetch callback can read the row's direction after the lookup by
			// name completes.
			final Around.Line line = mAround.lines[position];
			new Fetch(line.name, new Fetch.OnListener() {
				@Override
				public void onSucceed(Detail detail) {
					// The fetched detail carries both directions, and only the row's direction is
					// kept, always in the up slots with dir set to Up; for a Down row, detail.down
					// is moved into detail.up and down is cleared. Any other Dir value leaves both
					// directions in place.
					if (line.dir == Around.Dir.Up) {
						detail.info.down = null;
						detail.info.dir = Type.LineDir.Up;
						detail.down = null;
					} else if (line.dir == Around.Dir.Down) {
						detail.info.up = detail.info.down;
						detail.info.down = null;
						detail.info.dir = Type.LineDir.Up;
						detail.up = detail.down;
						detail.down = null;
					}
					// If the kept direction has no data, detail.up is null, and the search-failed
					// message is shown instead of opening the layout.
					if (detail.up != null) {
						mLoading.hide();
						InfoLayout layout = new InfoLayout(getContext(), detail, mMapLayout);
						layout.add(new com.melreto.map.view.layout.Layout.VisibleListener() {
							@Override
							public void onVisible() {
								unlock();
							}
						});
					} else {
						mLoading.hide(getResources().getString(R.string.search_failed));
						unlock();
					}
					mLoading = null;
				}

				@Override
				public void onFailed() {
					mLoading.hide(getResources().getString(R.string.search_failed));
					mLoading = null;
					unlock();
				}
			}).start();
		}
	}

	/**
	 * The response bytes go through Native.decode before Around parses them; listResult then reads
	 * the new mAround.
	 */
	private void searchResult(byte[] bytes) {
		byte[] data = Native.decode(bytes);
		mAround = new Around(data);
		listResult();
	}
}
