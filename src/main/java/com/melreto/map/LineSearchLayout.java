/*
 * Searches lines by a typed or remembered term, and fetches one picked result before opening the
 * line result screen. Each search or fetch calls ShJtMap.line on a worker thread behind a
 * WaitDialog. The worker posts TASK_COMP to the handler, which calls finishSearch or finishFetch
 * according to task. canSearch keeps a second task from starting while one is pending. Terms that
 * found lines are kept newest first, at most 50. They are stored in SharedPreferences under the
 * keys "0", "1" and so on, and read back when the screen is built.
 */
package com.melreto.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LineSearchLayout extends LayoutView {

	//全功能搜索历史
	private final int maxHistory = 50;
	/**
	 * False from the moment a search or fetch starts until the handler gets a message other than a
	 * cancel. The search button, history items and the result list all check it.
	 */
	private boolean canSearch = true;
	private final String perferName = "line_history";
	private List<String> listHistory = new ArrayList<String>();;
	/**
	 * Written on the UI thread before the worker starts; the worker searches for it and
	 * finishSearch saves it to history.
	 */
	private String strSearch = null;
	/**
	 * Tells the handler which finish method to run when TASK_COMP arrives.
	 */
	private Task task = Task.SEARCH;
	private boolean b_cancel = false;
	private WaitDialog waitDialog = null;

	private enum Task {
		SEARCH, FETCH;
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// msg.what holds a TaskMessage ordinal; the workers set it with TASK_COMP.ordinal().
			switch (TaskMessage.values()[msg.what]) {
			case USER_CANCEL:
				// The worker thread keeps running after a cancel. This flag makes its later
				// TASK_COMP be ignored, apart from closing the dialog. No new task may start
				// until then, so two workers never share ShJtMap.line.
				b_cancel = true;
				ShJtMap.line.cancel();
				return;
			case TASK_COMP:
				if (!b_cancel) {
					if (task == Task.SEARCH) {
						finishSearch((Boolean)msg.obj);
					} else if (task == Task.FETCH) {
						finishFetch((Boolean)msg.obj);
					}
				}
				waitDialog.dismiss();
				break;
			}
			// Any message but a cancel lets a new search or fetch start.
			canSearch = true;
		}
	};

	public LineSearchLayout(Context context) {
		super(context, LayoutType.LineSearch, false, true);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.line_search, this, true);

		readHistoryOfSystem();
		showHistory();

		findViewById(R.id.btn_search_back).setOnClickListener(
			new OnClickListener() {

				@Override
				public void onClick(View v) {
					back();
				}
			});

		findViewById(R.id.search_clear).setOnClickListener(
			new OnClickListener() {

				@Override
				public void onClick(View v) {
					EditText editText = findViewById(R.id.search_text);
					editText.setText("");
				}
			});

		findViewById(R.id.clean_history).setOnClickListener(
			new OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText editText = findViewById(R.id.search_text);
					hideKeyboard(editText);
					ConfirmDialog dlg = new ConfirmDialog(getContext(),
						R.string.confirm_del_histroy,
						new ConfirmDialog.OnConfirmClick() {
						@Override
						public void onConfirm() {
							clearHistory();
						}
					});
					dlg.show();
				}
			});

		findViewById(R.id.btn_search).setOnClickListener(
			new OnClickListener() {

				@Override
				public void onClick(View v) {
					EditText editText = findViewById(R.id.search_text);
					// The text is copied into the field here, on the UI thread, because the worker
					// reads strSearch rather than the view.
					strSearch = editText.getText().toString();
					hideKeyboard(editText);

					// With no network no task starts and canSearch keeps its value.
					if (NetworkDetector.check(getContext())) {
						if (canSearch) {
							canSearch = false;
							startSearch();
						}
					} else {
						showToast(R.string.no_network);
					}
				}
			});

		//EditText
		EditText editText = findViewById(R.id.search_text);
		editText.addTextChangedListener(
			new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
				int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					updateInputState();
				}
			});

	}

	/**
	 * Searches a given term, as history items do. It makes the same network and canSearch checks
	 * as the search button, but takes the term from the argument instead of the text box.
	 */
	public void startSearch(String str) {
		EditText editText = findViewById(R.id.search_text);
		hideKeyboard(editText);

		if (NetworkDetector.check(getContext())) {
			if (canSearch) {
				canSearch = false;
				strSearch = str;
				startSearch();
			}
		} else {
			showToast(R.string.no_network);
		}
	}

	private void startSearch() {
		// Reset for each task, so a cancel of an earlier task does not suppress this task's
		// result.
		b_cancel = false;
		task = Task.SEARCH;
		// A new dialog for each task; the handler dismisses whichever dialog is current when
		// TASK_COMP arrives.
		waitDialog = new WaitDialog(getContext(), handler);
		waitDialog.show();

		new Thread() {
			@Override
			public void run() {
				Log.i("shjtmap", "run");
				boolean complete = ShJtMap.line.search(strSearch);
				Message msg = new Message();
				msg.what = TaskMessage.TASK_COMP.ordinal();
				// Autoboxed here and unboxed by the handler's (Boolean) cast.
				msg.obj = complete;
				handler.sendMessage(msg);
			}
		}.start();
	}

	private void finishSearch(boolean complete) {
		if (complete) {
			// A completed search with an empty name_arr is reported as no result and is not saved,
			// so history only holds terms that found lines.
			if (ShJtMap.line.name_arr.length == 0) {
				showToast(R.string.no_line_result);
			} else {
				insertHistoryOfSystem(strSearch);
				
				showHistoryLayout(false);
				// The names and types go in side by side; LineAdapter gets the types indexed like
				// the names.
				showLineList(ShJtMap.line.name_arr, ShJtMap.line.type_arr);
			}
		} else {
			showToast(R.string.search_line_failed);
		}
	}

	private void startFetch() {
		b_cancel = false;
		task = Task.FETCH;
		waitDialog = new WaitDialog(getContext(), handler);
		waitDialog.show();

		new Thread() {
			@Override
			public void run() {
				// line_fetch was set to the clicked row in showLineList just before this task
				// started.
				boolean complete = ShJtMap.line.fetch(ShJtMap.line_fetch);
				Message msg = new Message();
				msg.what = TaskMessage.TASK_COMP.ordinal();
				msg.obj = complete;
				handler.sendMessage(msg);
			}
		}.start();
	}

	private void finishFetch(boolean complete) {
		if (complete) {
			// LineResultLayout then reads ShJtMap.line and line_fetch to show the picked line.
			intent(LayoutType.LineResult);
		} else {
			showToast(R.string.search_line_failed);
		}
	}

	private void showHistory() {
		showLineLayout(false);

		// With no history both panels end up hidden until a search succeeds.
		if (listHistory.size() == 0) {
			showHistoryLayout(false);
		} else {
			showHistoryLayout(true);

			ListView list = findViewById(R.id.his_list);
			LineHisAdapter adapter = new LineHisAdapter(getContext(), listHistory);
			list.setAdapter(adapter);
			adapter.setOnItemClick(new OnItemClick() {
				@Override
				public void onClick(int item) {
					// Runs the stored term again; on success insertHistoryOfSystem moves it to the
					// front.
					startSearch(listHistory.get(item));
				}
			});
		}
	}

	private void showLineList(String[] line, int[] type) {
		showLineLayout(true);
		
		List<String> listItems = new ArrayList<String>();
		// The list position equals the index into name_arr, which the click handler stores in
		// line_fetch.
		for (int i = 0; i < line.length; i++) {
			listItems.add(line[i]);
		}
		
		ListView list = findViewById(R.id.line_list);
		LineAdapter adapter = new LineAdapter(getContext(), listItems, type);
		list.setAdapter(adapter);
		adapter.setOnItemClick(new OnItemClick() {
			@Override
			public void onClick(int item) {
				// Shares the canSearch gate with searching, so a fetch cannot start while a search
				// is pending, or the reverse.
				if (canSearch) {
					canSearch = false;
					ShJtMap.line_fetch = item;
					startFetch();
				}
			}
		});
	}

	private void showHistoryLayout(boolean bShow) {
		View view = findViewById(R.id.his_list_layout);
		view.setVisibility(bShow ? View.VISIBLE : View.GONE);
	}

	private void showLineLayout(boolean bShow) {
		View view = findViewById(R.id.line_list_layout);
		view.setVisibility(bShow ? View.VISIBLE : View.GONE);
	}

	private void updateInputState() {
		EditText editText = findViewById(R.id.search_text);
		View viewClear = findViewById(R.id.search_clear);
		View viewSearch = findViewById(R.id.btn_search);

		String strSearch = editText.getText().toString();
		// Example: typing "5" shows the clear button and enables search. Deleting the text hides
		// the clear button and disables search, so the button cannot send an empty term.
		if (strSearch.length() > 0) {
			viewClear.setVisibility(View.VISIBLE);
			viewSearch.setEnabled(true);
		} else {
			viewClear.setVisibility(View.GONE);
			viewSearch.setEnabled(false);
		}
	}

	private void clearInput() {
		EditText editText = findViewById(R.id.search_text);
		editText.setText("");
	}

	private void readHistoryOfSystem() {
		SharedPreferences sp = getContext().getSharedPreferences(perferName, Context.MODE_PRIVATE);
		Map<String, ?> map = sp.getAll();
		int size = map.size();
		// Reads keys "0" to size - 1 in order, matching how insertHistoryOfSystem writes them, so
		// the newest-first order survives a restart.
		for (int i = 0; i < size; i++) {
			listHistory.add((String)map.get(Integer.toString(i)));
		}
	}

	private void clearHistory() {
		List<String> list = new ArrayList<String>();
		ListView his_list = findViewById(R.id.his_list);
		// The view gets an empty adapter first, so it stops showing entries before listHistory is
		// cleared.
		LineHisAdapter adapter = new LineHisAdapter(getContext(), list);
		his_list.setAdapter(adapter);

		listHistory.clear();
		SharedPreferences sp = getContext().getSharedPreferences(perferName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		// commit writes synchronously, so the stored history is gone before the panel hides.
		editor.commit();

		showHistoryLayout(false);
	}

	private void insertHistoryOfSystem(String line) {
		// A repeated term is removed first, so it appears once, at the front.
		if (listHistory.contains(line)) {
			listHistory.remove(line);
		}

		// Example: with 50 entries and a new term, index 49 (the oldest) is dropped and the term
		// goes to index 0, keeping 50. A repeated term has already shrunk the list to 49, so it is
		// just inserted.
		if (listHistory.size() < maxHistory) {
			listHistory.add(0, line);
		} else {
			listHistory.remove(maxHistory - 1);
			listHistory.add(0, line);
		}
		
		SharedPreferences sp = getContext().getSharedPreferences(perferName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Clearing before rewriting keeps the keys contiguous from "0" after entries shift.
		editor.clear();
		for (int i = 0; i < listHistory.size(); i++) {
			editor.putString(Integer.toString(i), listHistory.get(i));
		}
		editor.commit();
	}

	@Override
	public void show(LayoutType preType) {
		super.show(preType);
		// Setting empty text also fires afterTextChanged, so the clear and search buttons reset
		// too.
		clearInput();
		showHistory();
	}

	@Override
	protected void onLayout() {
		EditText editText = findViewById(R.id.search_text);
		showKeyboard(editText);
	}
}
