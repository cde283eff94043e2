/*
 * Shows the details of a set of bus transfer schemes. A ViewPager holds one summary page per
 * scheme with its line names, total time, bus distance and walk distance. Below it a ListView
 * shows the steps of the selected scheme as a flat list of typed Item rows. mScheme picks the
 * scheme and mPathStations holds one expand flag per path of that scheme. A page swipe or an
 * expand toggle rebuilds mItemList through updateItems and then notifies the MultiListAdapter;
 * reset must come first after a scheme change because updateItems indexes mPathStations by path.
 * Tapping a line name fetches its details and opens InfoLayout, and the map button opens
 * BusSchemeMapLayout, both behind lock().
 */
package com.melreto.map.view.layout.transfer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melreto.map.R;
import com.melreto.map.data.line.Detail;
import com.melreto.map.data.line.Fetch;
import com.melreto.map.data.transfer.BusTransfer;
import com.melreto.map.data.transfer.History;
import com.melreto.map.view.layout.Layout;
import com.melreto.map.view.layout.line.InfoLayout;
import com.melreto.map.view.list.MultiListAdapter;
import com.melreto.map.view.other.Loading;
import com.melreto.map.view.other.MapLayout;
import com.melreto.map.view.other.XCircleIndicator;

import java.util.ArrayList;
import java.util.List;

/*
 * 详细公交换乘策略
 */
@SuppressLint("ViewConstructor")
public class BusSchemeDetails extends Layout {

	/*
	 *  对应展示和选中的公交换乘策略
	 */
	private int mScheme;

	/*
	 *  全部公交换乘策略
	 */
	private BusTransfer mBusTransfer;

	/*
	 *  路径信息
	 */
	private History.Transfer mTransfer;

	/*
	 *  每个换乘方案对应的分页View
	 */
	private List<View> mViewList = new ArrayList<>();

	/*
	 *  item集合，其中item分站点、公交线路的名字（搜索）、行走
	 */
	private List<Item> mItemList = new ArrayList<>();

	/*
	 *  每条路线对应的站点是否都展示，以此记录每条路线是否都展示，默认都不展示
	 */
	private boolean mPathStations[];

	/*
	 *  加载等待
	 */
	private Loading mLoading;

	/*
	 *  ScrollView，其中是显示页面主要结构
	 */
	private ScrollView mContentScrollView;

	/*
	 *  地图页面
	 */
	private MapLayout mMapLayout;

	/*
	 *  换乘详细步骤列表
	 */
	private ListView mListView;

	/*
	 *  CircleIndicator，分页组件，主要用来显示第几个方案
	 */
	private XCircleIndicator mCircleIndicator;

	/*
	 * 对应各个类型item的布局
	 */
	private int mPathTypeItemResources[] = new int[]{
			R.layout.bus_transfer_scheme_start_item,
			R.layout.bus_transfer_scheme_end_item,
			R.layout.bus_transfer_scheme_walk_item,
			R.layout.bus_transfer_scheme_up_station_item,
			R.layout.bus_transfer_scheme_down_station_item,
			R.layout.bus_transfer_scheme_line_item,
			R.layout.bus_transfer_scheme_station_item,
	};

	/*
	 * 默认公交换乘策略的显示要素
	 */
	public BusSchemeDetails(Context context, History.Transfer transfer, BusTransfer busTransfer, int scheme, MapLayout mapLayout) {
		super(context, R.layout.bus_transfer_scheme_details);
		init(context, transfer, busTransfer, scheme, mapLayout);
	}

	/*
	 * 页面进行初始化，保存各种资源，获得各种组件的驱动，设置相应监听等
	 */
	private void init(Context context, History.Transfer transfer, BusTransfer busTransfer, int scheme, MapLayout mapLayout) {
		mBusTransfer = busTransfer;
		mTransfer = transfer;
		// mScheme indexes mBusTransfer.schemes in reset and updateItems, so it must lie within the
		// scheme count.
		mScheme = scheme;  //第几个方案
		mMapLayout = mapLayout;
		mListView = findViewById(R.id.list);
		mContentScrollView = findViewById(R.id.content);
		// The cast requires the context to be an Activity; any other context throws
		// ClassCastException here.
		LayoutInflater layoutInflater = ((Activity)getContext()).getLayoutInflater();  // 将xml布局用代码生成view
		/* 对每个换乘方案都获取对应路线信息，并记录（行走，时间，距离一起展示）*/
		for(int i = 0; i < mBusTransfer.schemes.length; ++i) {
			// Every summary page is inflated and filled once up front, and the pager adapter hands
			// out these same view objects.
			View contentView = layoutInflater.inflate(R.layout.bus_transfer_scheme_details_scheme_paper, null);
			updateView(i, contentView);
			mViewList.add(contentView);  //将每个换乘方案的概要View添加到View集合
		}
		/* 展示及分页组件的配置开始 */
		ViewPager viewPager = findViewById(R.id.paper);
		// With the limit at the scheme count, every page stays inside the pager's retained range,
		// so the prebuilt views are kept attached while swiping.
		viewPager.setOffscreenPageLimit(mBusTransfer.schemes.length);  //用于设定页面的 preloadLimit(一次加载多少页面),默认是1个页面
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return mBusTransfer.schemes.length;
			}
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removing the prebuilt view lets instantiateItem add the same object again later
				// without it having two parents.
				container.removeView(mViewList.get(position));
			}
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View view = mViewList.get(position);
				// The view itself serves as the page key, which is why isViewFromObject compares
				// identity.
				container.addView(view);
				return view;
			}
		});
		// The page is selected before the change listener is added, so this initial selection does
		// not reach onSchemeSelected; mScheme is already set.
		viewPager.setCurrentItem(scheme); //用于设置显示的是第几个页面
		// reset sizes the flag array to this scheme's path count, which updateItems then relies
		// on.
		reset();  //默认不展开每条路线经过的站点
		updateItems();  // 更新item数据
		/* ListView展示换乘步骤，适配器是自定义的MultiListAdapter（支持多种item布局） */
		mListView.setAdapter(new MultiListAdapter(context, mPathTypeItemResources, new MultiListAdapter.Adapter() {  // 共7种item类型
			@Override
			public int getTypeCount() {
				return mPathTypeItemResources.length;
			}
			@Override
			public int getType(int position) {
				return mItemList.get(position).getType().ordinal();
			}
			@Override
			public int getCount() {
				return mItemList.size();
			}
			@Override
			public void updateView(int position, View convertView) {
				mItemList.get(position).updateView(convertView);
			}
			@Override
			public void onClick(int position) {
			}
		}, false));
		/* 分页组件 */
		mCircleIndicator = findViewById(R.id.indicator);
		mCircleIndicator.initData(mBusTransfer.schemes.length, 0);
		// The indicator starts on the same scheme the pager was set to.
		mCircleIndicator.setCurrentPage(scheme); //用于设置显示的是第几个页面
		/*  监听换乘方案页面的切换 */
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(final int position) {
				onSchemeSelected(position);   // 响应监听事件
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		/*  在页面上点击“地图”，显示当前换乘方案的地图页面 */
		View view = findViewById(R.id.map);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickMap();
			}
		});
	}

	/*  显示地图页面 */
	private void onClickMap () {
		// The lock is released only once the map page reports that it is visible.
		if(lock()) {
			BusSchemeMapLayout layout = new BusSchemeMapLayout(getContext(), mTransfer, mBusTransfer, mScheme,  mMapLayout);
			layout.add(new Layout.VisibleListener() {
				@Override
				public void onVisible() {
					unlock();
				}
			});
		}
	}

	/*  点击线路名称，获取线路详情并显示 */
	private void onClickLine (final String name, final String end) {
		if(lock()) {
			mLoading = new Loading(getContext());
			mLoading.show();
			new Fetch(name, new Fetch.OnListener() {
				@Override
				public void onSucceed(Detail detail) {
					mLoading.hide();
					mLoading = null;
					boolean isUp = true;
					// The direction is chosen by matching the line's end station: if it equals the
					// last up station the up direction is used, else if a down direction exists
					// and its last station matches, down is used; if neither matches, up stays the
					// default.
					if(detail.up.stations[detail.up.stations.length - 1].name.compareTo(end) == 0) {      //根据终点站判断公交方向
						isUp = true;
					} else if (detail.down != null && detail.down.stations[detail.down.stations.length - 1].name.compareTo(end) == 0) {
						isUp = false;
					}
					InfoLayout layout = new InfoLayout(getContext(), detail, mMapLayout, isUp);
					layout.add(new Layout.VisibleListener() {
						@Override
						public void onVisible() {
							unlock();
						}
					});
				}
				@Override
				public void onFailed() {
					// A failed fetch shows the failure text and releases the lock so another line
					// can be tapped.
					mLoading.hide(getResources().getString(R.string.search_failed));
					mLoading = null;
					unlock();
				}
			}).start();
		}
	}

	/*  重置每条路线要显示的站点（默认都不展开）*/
	private void reset() {
		// A new array is made for the current scheme, so every path starts collapsed after a
		// scheme change.
		mPathStations = new boolean[mBusTransfer.schemes[mScheme].paths.length];
		for(int i = 0; i < mPathStations.length; ++i) {
			mPathStations[i] = false;
		}
	}

	/*  更新换乘方案概要View（线路、时间、里程、步行距离）  */
	private void updateView(int position, View convertView) {
		BusTransfer.Scheme scheme = mBusTransfer.schemes[position];
		TextView contentTextView = convertView.findViewById(R.id.content);
		TextView timeTextView = convertView.findViewById(R.id.time);
		TextView mileageTextView = convertView.findViewById(R.id.mileage);
		TextView walkTextView = convertView.findViewById(R.id.walk);
		contentTextView.setText(lineString(scheme));
		timeTextView.setText(timeString(scheme.totalTime));
		mileageTextView.setText(distanceString(scheme.totalBusDistance));
		// Walk distance is always shown in metres, unlike the bus distance, which may switch to
		// kilometres.
		walkTextView.setText(getContext().getString(R.string.meter_format, scheme.totalWalkDistance));
	}

	/*  根据距离转换显示内容  */
	private String distanceString(int meter) {
		// distanceString traces: 2350 gives km 2, m 350 and "2.3公里"; 2100 gives m 100, which is
		// not above 100, so "2公里"; 800 gives "800" with no unit.
		String str = "";
		int km = meter / 1000;  // 距离多少公里
		if (km > 0) {
			int m = meter - km * 1000;   // 公里之外多少米
			str = (km)  + (m > 100 ? ("." + (m / 100 )) : "") +"公里";
		}
		else {
			str = String.valueOf(meter);
		}
		return str;
	}

	/*  根据时间转换显示内容  */
	private String timeString(int second) {
		String str = "";
		// timeString traces: 3900 gives "1小时5分", 7200 gives "2小时", 600 gives "10分钟", and 45 rounds
		// down to 0 minutes and is shown as "1分钟".
		int hour = second / 3600;  // 多少小时
		if (hour > 0) {
			int min = (second - hour * 3600) / 60;  //多少分钟
			str = hour + "小时" + (min > 0 ? (min + "分") : "");  //非整点
		}
		else {
			int min = second / 60;
			str = (min > 0 ? (min + "分钟") : "1分钟") ;
		}
		return str;
	}

	/*  根据路线名字转换显示内容  */
	private String lineString(BusTransfer.Scheme scheme) {
		// Lines of one path are joined with "|" and paths with "→", e.g. paths [[1路, 2路], [3路]]
		// give "1路|2路→3路"; each path needs at least one line for lines[0].
		String str = "";
		BusTransfer.Path[] paths = scheme.paths;
		for(int j = 0; j < paths.length; ++ j) {
			BusTransfer.Line[] lines = paths[j].lines;
			String linesString = lines[0].name;
			for(int i = 1; i < lines.length; ++i) {
				linesString += "|" + lines[i].name;
			}
			str += (j > 0 ? "→" : "") + String.format("%s", linesString);
		}
		return str;
	}

	/*  此处清除页面  */
	@Override
	protected void onRemove() {
		super.onRemove();
		// The pager is disabled once the page is being removed.
		findViewById(R.id.paper).setEnabled(false);  //使viewPager不可用
	}

	/*  更新item数据 ，将 item集合对应换乘方案的路线依次加入到item集合（记录行走，线路，站点，起点，终点，每个站点等数据）*/
	private void updateItems() {
		// Rows are built in travel order: Start, then for each path an optional Walk, its
		// UpStation, one Line per alternative line, the intermediate stations if expanded, and its
		// DownStation, then an optional final Walk and End.
		mItemList.clear();
		mItemList.add(new StartItem(mTransfer));
		BusTransfer.Path[] paths = mBusTransfer.schemes[mScheme].paths;   //换乘的路段
		for(int j = 0; j < paths.length; ++ j) {
			BusTransfer.Path path = paths[j];   //当前路段
			if(path.walkDistance > 0) {
				mItemList.add(new WalkItem(path.walkDistance));   //走的距离
			}
			mItemList.add(new UpStationItem(path, j));   //添加上车站点的名称和站点数量
			for(BusTransfer.Line line : path.lines) {      //该路段可乘坐的线路
				mItemList.add(new LineItem(line));
			}
			if (mPathStations[j]) {              //展开时添加经过的中间站点
				// Only the stations between boarding and alighting are added, e.g. a path with 5
				// stations adds indices 1 to 3, because UpStation and DownStation already show the
				// ends.
				for(int i = 1; i < path.stations.length - 1; ++i) {
					mItemList.add(new StationItem(path.stations[i]));
				}
			}
			mItemList.add(new DownStationItem(path));  //添加下车站点
		}
		if (mBusTransfer.schemes[mScheme].walkToEndDistance > 0) {
			mItemList.add(new WalkItem(mBusTransfer.schemes[mScheme].walkToEndDistance));    //走到最后的距离
		}
		mItemList.add(new EndItem(mTransfer));
	}

	/*  更新所用item数据  */
	private void updateData(){
		// Called by the expand toggle; the scheme and its flag array stay unchanged.
		updateItems();
		((MultiListAdapter)mListView.getAdapter()).notifyDataSetChanged();   //多行item更新
	}

	/**
	 * The order matters: mScheme must change before reset resizes the flags for the new scheme,
	 * and both before updateItems rebuilds the rows from them.
	 */
	private void onSchemeSelected(int position) {    // 换乘方案选择监听， 第几个换乘方案
		mCircleIndicator.setCurrentPage(position);
		mScheme = position;
		reset();
		updateItems();   //重新定义所需item数
		((MultiListAdapter)mListView.getAdapter()).notifyDataSetChanged();  //更新item 数据
		mContentScrollView.scrollTo(0, 0);  // 滚动到顶部
	}

	/**
	 * A step row of the list: getType picks its layout through MultiListAdapter and updateView
	 * writes its data into a recycled view of that layout.
	 */
	interface Item {
		/**
		 * Each ordinal indexes mPathTypeItemResources, so a new type needs its layout added at the
		 * same position in that array.
		 */
		enum Type {
			Start,
			End,
			Walk,
			UpStation,
			DownStation,
			Line,
			Station,
		}

		Type getType();                                  //用于MultiListAdapter函数中，布局展示item
		void updateView (View convertView);    //用于MultiListAdapter函数中，更新item视图
	}

// 以下为各种item的实现
	/*
	 * 展示起点名称
	 */
	class StartItem implements Item {
		String name;    //起始名称
		StartItem(History.Transfer transfer) {
			this.name = transfer.startLocation.name;    // 用的是 ：公交换乘路线
		}
		@Override
		public Type getType() {
			return Type.Start;
		}
		@Override
		public void updateView(View convertView) {
			TextView textView = convertView.findViewById(R.id.name);   //更改对应布局组件名字
			textView.setText(name);
		}
	}

	/*
	 * 展示终点名称
	 */
	class EndItem implements Item {
		String name;      //终点名称
		EndItem(History.Transfer transfer) {
			this.name = transfer.endLocation.name;
		}
		@Override
		public Type getType() {
			return Type.End;
		}
		@Override
		public void updateView(View convertView) {
			TextView textView = convertView.findViewById(R.id.name);   //更改对应布局组件名字
			textView.setText(name);
		}
	}

	/*
	 * 展示 "步行XXX米"，有需要步行的距离时显示
	 */
	class WalkItem implements Item {
		String name;
		WalkItem(int meter) {
			this.name = "步行" + meter + "米";
		}
		@Override
		public Type getType() {
			return Type.Walk;
		}
		@Override
		public void updateView(View convertView) {
			TextView textView = convertView.findViewById(R.id.name);
			textView.setText(name);
		}
	}

	/*
	 * 展示上车站点名称，右边的经过站点数可展开或收起
	 */
	class UpStationItem implements Item {
		String name;    //起始站点名称
		int stationCount;   //该路线站点数
		int position;   //对应路段的位置
		UpStationItem(BusTransfer.Path path, int position) {
			this.position = position;
			this.name = path.stations[0].name;
			// The count is the number of stops travelled, e.g. 5 stations give 4.
			this.stationCount = path.stations.length - 1;
		}
		@Override
		public Type getType() {
			return Type.UpStation;
		}
		@Override
		public void updateView(View convertView) {
			TextView textView = convertView.findViewById(R.id.name);
			textView.setText(name);
			CheckBox checkBox = convertView.findViewById(R.id.stations);  //设置按钮，设置起始站点 + 站点数
			checkBox.setText(getContext().getString(R.string.station_format, stationCount));
			// Only with more than one stop are there intermediate stations to expand, so only then
			// does the box get an icon and a click handler.
			if(stationCount > 1) {
				Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.bus_transfer_scheme_stations);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());  //getMinimumHeight给出的是图片的高度
				// The box state is taken from mPathStations, so a recycled view shows this path's
				// own expand state.
				checkBox.setChecked(mPathStations[position]);           //经过站点是否可以显示，是处于可展开状态
				checkBox.setCompoundDrawables(null, null, drawable, null);  //右边有个 ” 经过站点 “
				checkBox.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) { //监听经过站点可展开，更新数据
						CheckBox checkBox = (CheckBox) v;
						// The click has already toggled the box; its new state is stored for this
						// path and the rows are rebuilt to add or drop the intermediate stations.
						mPathStations[position] = checkBox.isChecked();
						updateData();
					}
				});
			} else {
				checkBox.setCompoundDrawables(null, null, new ColorDrawable(Color.TRANSPARENT), null);  //无可展开站点时右侧不显示图标
				// A reused view drops the other row's state and listener.
				checkBox.setChecked(false);
				checkBox.setOnClickListener(null);
			}
		}
	}

	/*
	 * 展示下车站点名称
	 */
	class DownStationItem implements Item {
		String name;
		DownStationItem(BusTransfer.Path path) {
			this.name = path.stations[path.stations.length - 1].name;    //获得终点站点名称
		}
		@Override
		public Type getType() {
			return Type.DownStation;
		}
		@Override
		public void updateView(View convertView) {
			TextView textView = convertView.findViewById(R.id.name);
			textView.setText(name);                   // 找到对应的item并更改
		}
	}

	/*
	 * 展示公交线路名称和方向，点击查看线路详情
	 */
	class LineItem implements Item {
		String name;
		String end;
		LineItem(BusTransfer.Line line) {
			this.name = line.name;          //获得公交名字，例如：85路
			this.end = line.end;
		}
		@Override
		public Type getType() {
			return Type.Line;
		}
		@Override
		public void updateView(View convertView) {
			TextView textView = convertView.findViewById(R.id.name);  //公交名称
			// setFlags replaces all paint flags with underline alone, so anti-aliasing is switched
			// back on in the next line.
			textView.getPaint().setFlags(Paint. UNDERLINE_TEXT_FLAG);
			textView.getPaint().setAntiAlias(true);
			textView.setText(name);
			textView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView textView = (TextView)v;          //点击公交线路名称
					// The line name is read back from the clicked view, and the end station
					// captured by this row decides the direction in onClickLine.
					onClickLine(textView.getText().toString(), end);          //获取名称
				}
			});
			TextView directionTextView = convertView.findViewById(R.id.direction);  //公交方向
			// The direction label shows the line's end station through a format string.
			directionTextView.setText(getContext().getString(R.string.line_driection_format, end));  //填写公交方向终点站
		}
	}

	/*
	 *　展示经过的中间站点名称
	 */
	class StationItem implements Item {
		String name;
		StationItem(BusTransfer.Station station) {
			this.name = station.name;                //获取站点name
		}
		@Override
		public Type getType() {
			return Type.Station;
		}
		@Override
		public void updateView(View convertView) {
			TextView textView = convertView.findViewById(R.id.name);
			textView.setText(name);                   // 找到对应的item并更改
		}
	}
}
