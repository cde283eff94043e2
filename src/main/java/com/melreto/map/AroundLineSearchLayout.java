/*
 * Screen for finding bus lines near a chosen point. A search runs ShJtMap.line.aroundSearch on a
 * worker thread behind a WaitDialog, and the result returns to handler as TASK_COMP and fills the
 * list. Tapping an entry stores its position in ShJtMap.line_fetch and starts a second worker
 * task, fetch, whose success opens the line result screen. The task field tells the handler which
 * finish method to run, and b_cancel, set on USER_CANCEL, makes it drop a late result. The search
 * centre and radius come from static fields on ShJtMap.
 */
package com.melreto.map;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 *  周边公交查询界面
 */
public class AroundLineSearchLayout extends LayoutView {
    private enum Task
    {
        SEARCH, //周边搜索
        FETCH //公交详细信息获取
    }

    /**
     * Reset to false at the start of each task. While true, a finished result is ignored, but the
     * dialog is still dismissed.
     */
    private boolean b_cancel = false;
    private WaitDialog waitDialog = null;
    /**
     * Only one task is tracked at a time; starting a new one overwrites the kind the handler
     * dispatches on.
     */
    private Task task = Task.SEARCH;

    public AroundLineSearchLayout(Context context) {
        super(context, LayoutView.LayoutType.AroundLineSearch, false, true);

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.around_line_search, this, true);

        findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });

        findViewById(R.id.btn_search).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                startSearch();
            }
        });

        findViewById(R.id.loc_select).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                new LocModeSelector(getContext(), new OnLocModeChanged() {
                    @Override
                    public void onModeChanged(LocModeSelector.Mode mode) {
                        if( mode== LocModeSelector.Mode.MAP_SELECT_POINT ) {
                            // Only the map point-pick mode leads anywhere from this callback;
                            // other modes cause no action here.
                            intent(LayoutType.LocSelector, LocSelectorLayout.Type.Around);
                        }
                    }
                }).show();
            }
        });

        findViewById(R.id.loc_name).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                intent(LayoutType.PoiSearch, PoiSearchLayout.Type.Around);
            }
        });

        RadioGroup rg = findViewById(R.id.distance_group);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch( checkedId )
                {
                    case R.id.m500:
                        // The 500 and 1000 buttons map to 0.005 and 0.01. Any other checked id,
                        // including -1 when the group is cleared, falls through to 0.003.
                        ShJtMap.setAroundRadius(0.005f);
                        break;
                    case R.id.m1000:
                        ShJtMap.setAroundRadius(0.01f);
                        break;
                    default:
                        ShJtMap.setAroundRadius(0.003f);
                        break;
                }
            }
        });
    }

    private Handler handler=new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // msg.what must hold a TaskMessage ordinal, so every sender uses
            // TaskMessage.X.ordinal(). The WaitDialog is also given this handler.
            switch( TaskMessage.values()[msg.what] ) {
                case USER_CANCEL:
                    b_cancel = true;
                    // Asks the running line query to stop. The worker thread still posts TASK_COMP
                    // once its call returns, and because b_cancel is now set, that message only
                    // dismisses the dialog.
                    ShJtMap.line.cancel();
                    break;
                case TASK_COMP:
                    if( !b_cancel ) {
                        if( task == Task.SEARCH )
                            finishSearch((Boolean) msg.obj);
                        else if( task == Task.FETCH )
                            finishFetch((Boolean) msg.obj);
                    }

                    // Runs whether or not the result was used, so the dialog closes both after
                    // success and after a cancel.
                    waitDialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 启动公交详细信息的获取
     */
    private void startFetch() {
        b_cancel = false;
        task = Task.FETCH;
        waitDialog = new WaitDialog(getContext(), handler);
        waitDialog.show();

        new Thread() {
            public void run() {
                // line_fetch holds the list position tapped in showLineList.
                boolean complete = ShJtMap.line.fetch(ShJtMap.line_fetch);

                Message message = new Message();

                message.what = TaskMessage.TASK_COMP.ordinal();
                message.obj = complete;

                handler.sendMessage(message);
            }
        }.start();
    }

    /**
     * 完成了周边公交的搜索
     * 显示列表
     * @param complete 搜索是否成功
     */
    private void finishSearch(boolean complete) {
        if( complete ) {
            // An empty result shows the toast and still goes on to draw stations and show an empty
            // list.
            if( ShJtMap.line.name_arr.length<=0 )
                showToast(R.string.search_line_no_result);

            ShJtMap.line.showAroundStation(ShJtMap.id);

            showLineList(ShJtMap.line.name_arr, ShJtMap.line.type_arr);
        }
        else
            showToast(R.string.search_line_failed);
    }

    /**
     * 完成了公交详细信息的获取
     * 显示详细界面
     * @param complete 是否成功
     */
    private void finishFetch(boolean complete) {
        if( complete ) {
            intent(LayoutType.LineResult);
        }
        else
            showToast(R.string.search_line_failed);
    }

    /**
     * 在列表中显示周边公交结果
     * @param nameArr 公交名数组
     * @param typeArr 公交类型数组
     */
    private void showLineList(String[] nameArr, int[] typeArr) {
        List<String> datas = new ArrayList<String>();

        // Names go into a List for the adapter; typeArr is passed alongside and stays parallel to
        // it by index.
        for( int i=0; i<nameArr.length; i++ )
            datas.add(nameArr[i]);

        ListView listView = findViewById(R.id.line_list);
        LineAdapter myAdapter = new LineAdapter(getContext(), datas, typeArr);
        listView.setAdapter(myAdapter);
        myAdapter.setOnItemClick(new OnItemClick() {
            @Override
            public void onClick(int position) {
                // position indexes name_arr and type_arr, and the fetch worker passes it to
                // line.fetch.
                ShJtMap.line_fetch = position;
                startFetch();
            }
        });

        findViewById(R.id.line_list_layout).setVisibility(VISIBLE);
    }

    /**
     * 更新状态文本
     */
    private void updateState() {
        TextView textView = findViewById(R.id.loc_name);
        textView.setText(ShJtMap.str_around);
    }

    /**
     * 隐藏结果列表
     */
    private void hideLineList() {
        findViewById(R.id.line_list_layout).setVisibility(GONE);
    }

    /**
     * 启动周边公交的搜索
     */
    private void startSearch() {
        // Hides the previous list so its stale entries cannot be tapped during the new search.
        hideLineList();

        b_cancel = false;
        task = Task.SEARCH;
        waitDialog = new WaitDialog(getContext(), handler);
        waitDialog.show();

        new Thread() {
            public void run() {
                // The centre is read when the worker starts, so it uses whatever location was set
                // before search was tapped.
                float x = ShJtMap.x_around;
                float y = ShJtMap.y_around;
                boolean complete = ShJtMap.line.aroundSearch(x, y, ShJtMap.r_around);

                Message message = new Message();

                message.what = TaskMessage.TASK_COMP.ordinal();
                message.obj = complete;

                handler.sendMessage(message);
            }
        }.start();
    }

    /**
     * 显示界面，赋初始的定位为当前位置
     * @param preType 前一个界面
     */
    @Override
    public void show(LayoutView.LayoutType preType) {
        super.show(preType);

        // Entering from another screen resets the search centre each time, while the no-argument
        // show below only refreshes the label and so keeps a point picked on a sub-screen.
        ShJtMap.locateAround();
        hideLineList();
        updateState();
    }

    /**
     * 简单的界面显示时调用函数
     */
    @Override
    public void show() {
        super.show();

        updateState();
    }
}
