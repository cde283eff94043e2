/*
 * Runs the real-time bus line search page. On start it lists the saved search history. Each input
 * change filters the known line names through mLines and shows the matches in the same ListView. A
 * tap on either list posts a request for that line; a reply with at least one route saves the name
 * to history and opens a LineLayout built from that reply. History and results share the title,
 * hint and list views, so listHistory and listResult each set every visibility themselves. The
 * fetch and the clear-history dialog both run only when lock() succeeds.
 */
package com.melreto.map.view.layout.realtime;

import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melreto.map.R;
import com.melreto.map.data.Local;
import com.melreto.map.data.rline.History;
import com.melreto.map.data.rline.Lines;
import com.melreto.map.net.Queue;
import com.melreto.map.net.Url;
import com.melreto.map.view.layout.Layout;
import com.melreto.map.view.other.ConfirmDialog;
import com.melreto.map.view.other.InputWrapper;
import com.melreto.map.view.other.Loading;
import com.melreto.map.view.other.MapLayout;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.OnResponseListener;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;

import java.util.ArrayList;

import protoc.Protoc;

/*
 * 实时公交-线路检索页面
 */
public class LineSearch extends Layout {

	/*
	 * 搜索历史
	 */
	private History mHistory;

	/*
	 * 全部公交信息（包括公交名称）
	 */
	private Lines mLines;

	/*
	 * 公交检索结果的名称
	 */
	private ArrayList<String> mSearchResults = new ArrayList<>();

	/*
	 * 搜索结果与搜索历史共用的ListView
	 */
	private ListView mSearchListView, mListView;

	/*
	 * 主页面（整个页面的最大容器），另外属于 "搜索历史" 与 "搜索结果"
	 */
	private ScrollView mContentScrollView;

	/*
	 * "搜索历史" 与 "搜索结果" 标题，提示文字
	 */
	private TextView mTitleTextView, mHintTextView;

	/*
	 * 加载等待
	 */
	private Loading mLoading;

	/*
	 * 提示区域，清除搜索历史按钮
	 */
	private View mHintView, mClearHistoryView;

	private Request<String> mRequest;

	/*
	 * 地图
	 */
	private MapLayout mMapLayout;

	/*
	 * 构造函数
	 */
	public LineSearch(Context context, Local local, MapLayout mapLayout) {
		// The page layout resource goes to Layout first, because init looks up views from it by
		// id.
		super(context, R.layout.real_time_bus_search);
		init(local, mapLayout);
	}

	/*
	 * 进行初始化
	 */
	private void init(Local local, MapLayout mapLayout) {
		// Both come from the rline part of Local: mHistory.lines backs the history list and
		// mLines.search supplies the result names.
		mHistory = local.localOfRline.history;
		mLines = local.localOfRline.lines;
		mMapLayout = mapLayout;
		mMapLayout = mapLayout;
		mSearchListView = findViewById(R.id.search_list);

		/*
		 * 主页面（整个页面的最大容器），另外属于 "搜索历史" 与 "搜索结果"
		 */
		mContentScrollView = findViewById(R.id.content);

		/*
		 * "搜索历史" 与 "搜索结果" 标题
		 */
		mTitleTextView = findViewById(R.id.title);

		/*
		 * "搜索历史" 与 "无搜索结果" hint
		 */
		mHintView = findViewById(R.id.hint);
		mHintTextView  = findViewById(R.id.hint_text);

		/*
		 * "清除搜索历史"，搜索历史的删除会需要进行确认
		 */
		mClearHistoryView = findViewById(R.id.clear_history);
		// Clearing is not done here directly; onClearHistory asks for confirmation first.
		mClearHistoryView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClearHistory();
			}
		});
		mSearchListView.setFocusable(false);

		/*
		 * 对输入框进行一次包装，包装的作用更多是使用更方便
		 */
		new InputWrapper(findViewById(R.id.input), new InputWrapper.Watcher() {
			/*
			 * 检测到用户输入改变
			 */
			@Override
			public void onTextChanged(String text) {
				// Every edit re-runs the name search and replaces the list with the new matches.
				LineSearch.this.onTextChanged(text);
			}

			/*
			 * 输入内容被清除，重置为显示默认内容（搜索历史）
			 */
			@Override
			public void onClear() {
				LineSearch.this.onTextClear();
			}

			/*
			 * 用户触发搜索
			 */
			@Override
			public void onSearch(String text) {
				// Pressing search takes the same path as typing, so it only refreshes the match
				// list; no request is sent until an entry is tapped.
				LineSearch.this.onTextChanged(text);
			}
		});
		// The initial content is the history list, or the no-history hint when it is empty.
		listHistory();
	}

	/*
	 * 根据公交名称全名或部分来搜索公交
	 */
	private void onTextChanged(String text) {
		// The search returns a new list that replaces the field, and listResult then sets a fresh
		// adapter over it.
		mSearchResults = mLines.search(text);
		listResult();
	}

	/*
	 * 输入内容被删除，作用为清除当前搜索结果，并显示历史记录
	 */
	private void onTextClear() {
		// The old matches are dropped, so a later listResult cannot show stale names.
		mSearchResults = new ArrayList<>();
		listHistory();
	}

	/*
	 * 点击历史记录
	 */
	private void onClickHistory(String name) {
		// With history set to true, a successful fetch refreshes the visible history list so the
		// re-added name shows.
		search(name, true);
	}

	/*
	 * 点击搜索结果
	 */
	private void onClickResult(String name) {
		search(name, false);
	}

	/*
	 * 根据公交名称进行获取后台获取公交信息
	 */
	private void search(final String name, final boolean history) {
		// Nothing happens unless lock() succeeds; each failure branch below calls unlock() so the
		// page can search again.
		if(lock()) {
			/*
			 * 显示加载等待
			 */
			mLoading = new Loading(getContext());
			mLoading.show();
			// The line name is serialized with toString() into the "request" form field of a POST
			// to Url.carMonitor(), and the body comes back as raw bytes.
			final com.melreto.map.data.rline.Request request = new com.melreto.map.data.rline.Request();
			request.add(true, name, true, 0);
			Request<byte[]> req = NoHttp.createByteArrayRequest(Url.carMonitor(), RequestMethod.POST);
			req.add("request", request.toString());
			Queue.queue().add(0, req, new OnResponseListener<byte[]>() {
				@Override
				public void onStart(int what) {
				}
				/*
				 * 查询成功，如果有数据，则存入历史记录，如果没有数据，则进行提示
				 */
				@Override
				public void onSucceed(int what, Response<byte[]> response) {
					// The bytes are parsed and the first info is checked; only a non-null info
					// with at least one route counts as found.
					com.melreto.map.data.rline.Response rsp = new com.melreto.map.data.rline.Response(response.get());
					Protoc.Info info = rsp.info(0);
					//成功
					if(info != null && info.getRoutesCount() > 0){
						mLoading.hide();
						// The name is stored in history only when routes were found, so failed
						// lookups never enter the list.
						mHistory.lines.add(getContext(), name);
						// Only a tap from history needs a refresh, because the list on screen is
						// then the history adapter; a result tap leaves the result list unchanged.
						if(history) {
							refresh();
						}
						onCompleted(name, rsp);
					} else {
						// An empty reply shows the failure text on the loading view and releases
						// the lock, just like a network failure.
						mLoading.hide(getResources().getString(R.string.search_failed));
						unlock();
					}
					// Cleared after either branch so the callbacks never reuse a finished loading
					// view.
					mLoading = null;
				}

				@Override
				public void onFailed(int what, Response<byte[]> response) {
					mLoading.hide(getResources().getString(R.string.search_failed));
					mLoading = null;
					unlock();
				}
				@Override
				public void onFinish(int what) {
				}
			});
		}
	}

	/* 	
	 *  完成公交搜索，返回数据解析建立，显示公交信息页面
	 */
	private void onCompleted(String line,  com.melreto.map.data.rline.Response response) {
		// The already parsed response is passed in, so the line page needs no second request for
		// this line.
		LineLayout layout = new LineLayout(getContext(), mHistory, line, true, 0,  response);
		layout.add(null);
	}

	/* 
	 * 刷新当前列表
	 */
	private void refresh() {
		// Only the project's own ListAdapter is notified; any other adapter, or none, is left
		// alone.
		ListAdapter adapter = mSearchListView.getAdapter();
		if(adapter != null && adapter instanceof com.melreto.map.view.list.ListAdapter) {
			((com.melreto.map.view.list.ListAdapter)adapter).notifyDataSetChanged();
		}
		// After a refresh the page scrolls back to the top, where a newly added name would appear.
		if(mContentScrollView.getScrollY() > 0) {
			mContentScrollView.smoothScrollTo(0, 0);
		}
	}

	/* 
	 * 点击清除搜索历史，会对用户进行确认
	 */
	private void onClearHistory() {
		if(lock()) {
			// Both the confirm and the cancel answer call unlock(), so the lock taken before
			// showing the dialog is released whichever button is chosen.
			new ConfirmDialog(getContext(), new ConfirmDialog.OnListener() {
				@Override
				public void onConfirm() {
					// After clearing, listHistory finds zero entries and switches to the
					// no-history hint.
					mHistory.lines.clear(getContext());
					listHistory();
					unlock();
				}
				@Override
				public void onCancel() {
					unlock();
				}
			}).contentText(R.string.confirm_clear_search_history).positiveText(R.string.clear).negativeText(R.string.cancel).show();
		}
	}

	/* 
	 * 列表展示搜索历史，就是个默认内容
	 */
	private void listHistory() {
		// With one or more entries it shows the title, list and clear button; with none only the
		// hint is shown.
		if(mHistory.lines.list.size() > 0) {
			mTitleTextView.setText(getResources().getText(R.string.search_history));
			mTitleTextView.setVisibility(View.VISIBLE);
			mSearchListView.setVisibility(View.VISIBLE);
			mHintView.setVisibility(View.GONE);
			mClearHistoryView.setVisibility(View.VISIBLE);
			// The adapter reads mHistory.lines.list on every getCount and updateView call, so
			// notifyDataSetChanged in refresh is enough to show a new entry.
			mSearchListView.setAdapter(new com.melreto.map.view.list.ListAdapter(getContext(), R.layout.realtime_line_name_item, new com.melreto.map.view.list.ListAdapter.Adapter() {
				@Override
				public int getCount() {
					return mHistory.lines.list.size();
				}
				@Override
				public void updateView(int position, View convertView) {
					String name = mHistory.lines.list.getString(position);
					TextView nameTextView = convertView.findViewById(R.id.name);
					nameTextView.setText(name);
				}
				@Override
				public void onClick(int position) {
					onClickHistory(mHistory.lines.list.getString(position));
				}
			}));
			if(mContentScrollView.getScrollY() > 0) {
				mContentScrollView.smoothScrollTo(0, 0);
			}
		} else {
			mClearHistoryView.setVisibility(View.GONE);
			mHintTextView.setText(getResources().getText(R.string.no_search_history));
			mTitleTextView.setVisibility(View.GONE);
			mSearchListView.setVisibility(View.GONE);
			mHintView.setVisibility(View.VISIBLE);
		}
	}

	/* 
	 * 列表展示搜索结果
	 */
	private void listResult() {
		// The clear button is hidden in both branches, and the title text is set even when the
		// title is then hidden.
		mClearHistoryView.setVisibility(View.GONE);
		mTitleTextView.setText(getResources().getText(R.string.search_result));
		if(mSearchResults.size() > 0) {
			mTitleTextView.setVisibility(View.VISIBLE);
			mSearchListView.setVisibility(View.VISIBLE);
			mHintView.setVisibility(View.GONE);
			mSearchListView.setAdapter(new com.melreto.map.view.list.ListAdapter(getContext(), R.layout.realtime_line_name_item, new com.melreto.map.view.list.ListAdapter.Adapter() {
				@Override
				public int getCount() {
					return mSearchResults.size();
				}
				@Override
				public void updateView(int position, View convertView) {
					TextView nameTextView = convertView.findViewById(R.id.name);
					nameTextView.setText(mSearchResults.get(position));
				}
				@Override
				public void onClick(int position) {
					onClickResult(mSearchResults.get(position));
				}
			}));
		} else {
			// Zero matches replace the list with the no-result hint, e.g. when text matches no
			// line name.
			mTitleTextView.setVisibility(View.GONE);
			mSearchListView.setVisibility(View.GONE);
			mHintTextView.setText(getResources().getText(R.string.no_search_result));
			mHintView.setVisibility(View.VISIBLE);
		}
	}
}
