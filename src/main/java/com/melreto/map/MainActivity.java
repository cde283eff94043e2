/*
 * Runs a bottom radio-group tab bar whose five tab views share one frame layout, where selecting a
 * tab pauses the old view, resumes the new one, raises it and plays slide animations. onCreate
 * sets up the HTTP client and asks for location permissions. It then starts the version and rline
 * update workers and shows a splash dialog while a Task loads the local data, and only that Task's
 * onFinish builds the tab views. Pause, resume, save and destroy events are passed on to the map
 * view, the two workers and any child of the window's content view that is of the view.layout
 * Layout type. A back press goes first to the topmost such child, and otherwise to a two-step exit
 * confirmation.
 */
package com.melreto.map;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.melreto.map.data.Local;
import com.melreto.map.data.rline.RlsUpdate;
import com.melreto.map.data.server.Version;
import com.melreto.map.tool.Task;
import com.melreto.map.view.main.AroundBus;
import com.melreto.map.view.main.BusTransfer;
import com.melreto.map.view.main.Layout;
import com.melreto.map.view.main.LineQuery;
import com.melreto.map.view.main.More;
import com.melreto.map.view.main.RealTimeBus;
import com.melreto.map.view.other.MapLayout;
import com.melreto.map.view.other.PopupLayout;
import com.melreto.map.view.other.SplashDialog;
import com.melreto.map.view.other.TipLayout;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.cache.DBCacheStore;

public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Maps each radio button id to its tab view; it stays empty until initContent runs after local
     * data has loaded.
     */
    private SparseArray<View> mMainGroupMap = new SparseArray<>();
    private LinearLayout mActivityMain;
    private RadioGroup mMainGroup;
    private FrameLayout mMainContent;
    private ViewGroup mViewGroup;
    /**
     * Id of the tab now shown; onCheckedChanged uses it to find the view to pause before
     * overwriting it with the new id.
     */
    private int mCheckedId;
    private MapLayout mMapLayout;
    private Version mVersion;
    private Local mLocal;
    private RlsUpdate mRlsUpdate;
    private boolean mLock;
    /**
     * While true, dispatchTouchEvent consumes every touch event so no view receives it; only
     * lock() sets it and only unlock() clears it.
     */
    private boolean mTouchLocker;
    /**
     * Non-null exactly while the exit confirmation popup is up, which is how onBackPressed tells a
     * first back press from a second.
     */
    private PopupLayout mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        initialize();
        initializePermission();
        initializeData();
        // initializeView calls start on mVersion and mRlsUpdate, so initializeData must run before
        // it.
        initializeView(savedInstanceState);
    }

    /**
     * Returns true when this call took the lock and false when it was already held; the lock is
     * not counted, so a single unlock frees it however many lock calls came before.
     */
    public boolean lock() {
        if (!mTouchLocker) {
            mTouchLocker = true;
            return true;
        }
        return false;
    }

    public void unlock() {
        mTouchLocker = false;
    }

    /**
     * Runs from the Task's onFinish, so the main layout is made visible and the tabs are built
     * only once mLocal holds its data.
     */
    private void onCompleted() {
        mActivityMain.setVisibility(View.VISIBLE);
        initContent();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 1 matches the request in initializePermission; the tip shows only when two results
        // come back and at least one is denied, so an empty result array shows nothing.
        if (requestCode == 1) {
            if (grantResults.length == 2) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                    TipLayout permissionError = new TipLayout(this, R.string.location_permission, null);
                    permissionError.show(3000L);
                }
            }
        }
    }

    //------------------------------------------------ initialize ------------------------------------------------//

    private void initialize() {
        // Both timeouts are 15 * 1000 = 15000 ms, and the database cache store is created with
        // caching turned off.
        NoHttp.initialize(this, new NoHttp.Config()
                .setConnectTimeout(15 * 1000)
                .setReadTimeout(15 * 1000)
                .setCacheStore(new DBCacheStore(this).setEnable(false)));
    }

    private void initializePermission() {
        boolean fineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Both permissions are requested together whenever either is missing, and the answer
        // arrives in onRequestPermissionsResult under code 1.
        if (!fineLocation || !coarseLocation) {
            String[] permission = new String[2];
            permission[0] = Manifest.permission.ACCESS_FINE_LOCATION;
            permission[1] = Manifest.permission.ACCESS_COARSE_LOCATION;
            ActivityCompat.requestPermissions(this, permission, 1);
        }
    }

    private void initializeData() {
        mVersion = new Version();
        mRlsUpdate = new RlsUpdate();
    }

    private void initializeView(Bundle savedInstanceState) {
        mLock = false;
        mMapLayout = new MapLayout(this, savedInstanceState);
        mLocal = new Local();
        mTouchLocker = false;
        mActivityMain = findViewById(R.id.activity_main);
        mMainGroup = findViewById(R.id.main_group);
        mMainContent = findViewById(R.id.main_content);
        // The window's content view is scanned by the lifecycle and back-key handlers for children
        // of the view.layout Layout type.
        mViewGroup = getWindow().getDecorView().findViewById(android.R.id.content);

        mMainGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                MainActivity.this.onCheckedChanged(group, checkedId);
            }
        });

        // The workers are stopped in onPause and started again in onResume.
        mVersion.start();
        mRlsUpdate.start();

        final SplashDialog splashDialog = new SplashDialog(this);
        splashDialog.show();

        // onExecute fills mLocal, and onFinish then builds the tab views that are given mLocal and
        // closes the splash dialog.
        Task task = new Task(new Task.Callback() {
            @Override
            public void onExecute() {
                mLocal.initialize(MainActivity.this);
            }

            @Override
            public void onFinish() {
                onCompleted();
                splashDialog.dismiss();
            }
        });
        task.execute();
    }

    private void onCheckedChanged(RadioGroup group, int checkedId) {
        group.check(checkedId);

        // Casts and uses the old view without a null check, so this assumes initContent has
        // already filled mMainGroupMap.
        Layout oldLayout = (Layout) mMainGroupMap.get(mCheckedId);
        oldLayout.onPause();

        mCheckedId = checkedId;
        Layout newLayout = (Layout) mMainGroupMap.get(mCheckedId);
        newLayout.onResume();

        // All five tabs stay attached to the frame layout; bringChildToFront changes only their
        // drawing order, and updateViewLayout asks for a layout pass so the raised child shows on
        // top.
        mMainContent.bringChildToFront(newLayout);
        mMainContent.updateViewLayout(newLayout, newLayout.getLayoutParams());

        // The old view slides out to the left while the new one slides in from the right.
        Animation outAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
        oldLayout.startAnimation(outAnimation);

        Animation inAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
        newLayout.startAnimation(inAnimation);
    }

    private void initContent() {
        // The checked button comes from the layout and must be one of the five ids stored below,
        // or the lookup after them returns null.
        mCheckedId = mMainGroup.getCheckedRadioButtonId();

        Layout lineQuery = new LineQuery(this, mLocal, mMapLayout);
        mMainGroupMap.put(R.id.line_query, lineQuery);
        mMainContent.addView(lineQuery);
        Layout busTransfer = new BusTransfer(this, mLocal, mMapLayout);
        mMainGroupMap.put(R.id.bus_transfer, busTransfer);
        mMainContent.addView(busTransfer);
        Layout aroundBus = new AroundBus(this, mLocal, mMapLayout);
        mMainGroupMap.put(R.id.around_bus, aroundBus);
        mMainContent.addView(aroundBus);
        // Unlike the other tabs, More gets the view found by R.id.more and the version worker
        // instead of the local data and map.
        Layout more = new More(this, findViewById(R.id.more), mVersion);
        mMainGroupMap.put(R.id.more, more);
        mMainContent.addView(more);
        Layout realTimeBus = new RealTimeBus(this, mLocal, mMapLayout, mRlsUpdate);
        mMainGroupMap.put(R.id.real_time_bus, realTimeBus);
        mMainContent.addView(realTimeBus);

        // Only the selected tab is resumed here; the others are not resumed until they are chosen.
        View view = mMainGroupMap.get(mCheckedId);
        Layout layout = (Layout) view;
        layout.onResume();
        mMainContent.bringChildToFront(view);
        mMainContent.updateViewLayout(view, view.getLayoutParams());
    }

    /**
     * Syncs mCheckedId with the radio group and resumes that tab again without pausing any other
     * view.
     */
    public void back() {
        mCheckedId = mMainGroup.getCheckedRadioButtonId();
        View view = mMainGroupMap.get(mCheckedId);
        Layout layout = (Layout) view;
        layout.onResume();
    }

    //------------------------------------------------ touch event ------------------------------------------------//

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The keyboard check runs on every down event before the lock is tested, so it still
        // happens while touches are locked.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            hideInput(ev);
        }
        // When locked, true is returned without dispatching, which consumes the event.
        return mTouchLocker || super.dispatchTouchEvent(ev);
    }

    /**
     * Hides the keyboard and clears focus when a touch lands outside the parent of the focused
     * EditText, so touches on the field's own row keep the keyboard open.
     */
    private void hideInput(MotionEvent ev) {
        View v = getCurrentFocus();
        if (v != null && (v instanceof EditText) && (v.getParent() != null) && (v.getParent() instanceof View)) {
            EditText editText = (EditText) v;
            View parent = (View) v.getParent();
            int[] leftTop = {0, 0};
            parent.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + parent.getHeight();
            int right = left + parent.getWidth();
            // Example: a parent at window position (0, 200) with size 1080 x 150 covers y from 200
            // to 350, so a touch at y 400 hides the keyboard and one at y 300 does not.
            if (ev.getX() < left || ev.getX() > right || ev.getY() < top || ev.getY() > bottom) {
                InputMethodManager manager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Focus is cleared only together with hiding, when the input method manager
                // reports it is active.
                if (manager != null && manager.isActive()) {
                    manager.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
                    editText.clearFocus();
                }
            }
        }
    }

    //------------------------------------------------ lifecycle ------------------------------------------------//

    @Override
    protected void onPause() {
        super.onPause();

        // LifeCycle Map
        mMapLayout.onPause();
        mVersion.stop();
        mRlsUpdate.stop();

        // LifeCycle Layout
        View view;
        com.melreto.map.view.layout.Layout layout;
        // The view.layout Layout checked here is a different type from the view.main Layout used
        // for the tabs; only direct children of the content view are paused.
        for (int i = 0; i < mViewGroup.getChildCount(); i++) {
            view = mViewGroup.getChildAt(i);
            if (view instanceof com.melreto.map.view.layout.Layout) {
                layout = (com.melreto.map.view.layout.Layout) view;
                layout.pause();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // LifeCycle Map
        mMapLayout.onResume();
        mVersion.start();
        mRlsUpdate.start();

        // LifeCycle Layout
        View view;
        com.melreto.map.view.layout.Layout layout;
        // Resumes the same kind of children that onPause paused, in child order.
        for (int i = 0; i < mViewGroup.getChildCount(); i++) {
            view = mViewGroup.getChildAt(i);
            if (view instanceof com.melreto.map.view.layout.Layout) {
                layout = (com.melreto.map.view.layout.Layout) view;
                layout.resume();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // LifeCycle Map
        mMapLayout.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // LifeCycle Map
        mMapLayout.onDestroy();

        // Ends the whole process after the map view is destroyed, so a later launch starts in a
        // new process.
        System.exit(0);
    }

    //------------------------------------------------ back pressed ------------------------------------------------//

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press is handled; key repeats from a held key fall
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            com.melreto.map.view.layout.Layout layout;
            int count = mViewGroup.getChildCount();
            if (count > 0) {
                // Only the last child, which is drawn on top, gets the back press; when it is such
                // a Layout, true is returned so the default back handling is skipped.
                View view = mViewGroup.getChildAt(count - 1);
                if (view instanceof com.melreto.map.view.layout.Layout) {
                    layout = (com.melreto.map.view.layout.Layout) view;
                    layout.backPressed();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // First press shows the popup; a second press while it is still up finishes the activity,
        // and cancelling the popup resets mToast so the next press asks again.
        if (mToast != null) {
            finish();
        } else {
            mToast = new PopupLayout(this, R.layout.app_exit_confirm, new PopupLayout.OnCancelListener() {
                @Override
                public void onCancel() {
                    mToast = null;
                }
            });
            mToast.show();
        }
    }
}
