/*
 * "More" tab that compares installed and server versions and opens the announcement, feedback,
 * metro, update and about screens. Construction reads the installed version code and name and sets
 * the badges and the tab button's icon from the Version passed in. The same check runs again each
 * time Version reports a new value. Every row click takes lock(), which is released when the
 * opened layout becomes visible, a dialog is cancelled or a tip is dismissed. The update row
 * downloads an APK and hands it to the system installer through setup.
 */
package com.melreto.map.view.main;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melreto.map.R;
import com.melreto.map.data.server.Announcement;
import com.melreto.map.data.server.Version;
import com.melreto.map.view.layout.more.AboutLayout;
import com.melreto.map.view.layout.more.AnnouncementLayout;
import com.melreto.map.view.layout.more.FeedbackLayout;
import com.melreto.map.view.layout.more.MetroLayout;
import com.melreto.map.view.other.DownloadApkDialog;
import com.melreto.map.view.other.Loading;
import com.melreto.map.view.other.TipLayout;

import java.io.File;

public class More extends Layout {
    /**
     * Locally stored announcements. Its version number is compared with the server's announcement
     * number to decide whether to download before showing.
     */
    private Announcement mAnnouncement;

    /**
     * Main tab button whose top icon switches to the "new" drawable when either badge applies.
     */
    private RadioButton mMainButton;

    /**
     * Latest server version info, replaced whenever the Version callback fires.
     */
    private Version mVersion;

    private TextView mVersionNameTextView;

    private ImageView mAnnouncementNewImageView;
    private ImageView mUpdateNewImageView;

    private Loading mLoading;

    /**
     * Installed version code, left at 0 if the package lookup fails, in which case any positive
     * server android number counts as newer.
     */
    private int mApkVersionCode;
    private String mApkVersionName;

    public More(Context context, RadioButton button, Version version){
        super(context, R.layout.main_more);

        init(context, button, version);
    }

    private void init(Context context, RadioButton button, Version version) {
        mAnnouncement = new Announcement(context);

        mMainButton = button;

        mVersion = version;

        mAnnouncementNewImageView = this.findViewById(R.id.announcement_new);

        mUpdateNewImageView = this.findViewById(R.id.update_new);

        mVersionNameTextView = this.findViewById(R.id.version_name);

        PackageManager manager = getContext().getPackageManager();

        mApkVersionCode = 0;

        try {
            PackageInfo info = manager.getPackageInfo(getContext().getPackageName(), 0);
            mApkVersionCode = info.versionCode;
            mApkVersionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //refresh
        checkVersion();

        // Registers for later version updates, which replace mVersion and recompute the badges.
        version.add(new Version.Callback() {
            @Override
            public void onCallback(Version version) {
                onVersion(version);
            }
        });

        View announcementClick = this.findViewById(R.id.announcement);
        announcementClick.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onAnnouncement();
            }
        });

        View feedbackClick = this.findViewById(R.id.feedback);
        feedbackClick.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onFeedback();
            }
        });

        View metroClick = this.findViewById(R.id.metro);
        metroClick.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onMetro();
            }
        });

        View updateClick = this.findViewById(R.id.update);
        updateClick.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onUpdate();
            }
        });

        View aboutClick = this.findViewById(R.id.about);
        aboutClick.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onAbout();
            }
        });
    }

    /**
     * Feedback, metro and about all follow this pattern: take the lock, open the layout, and
     * release the lock once it is visible.
     */
    private void onAbout() {
        if (lock()) {
            AboutLayout aboutLayout = new AboutLayout(getContext());

            aboutLayout.add(new com.melreto.map.view.layout.Layout.VisibleListener() {
                @Override
                public void onVisible() {
                    More.this.unlock();
                }
            });
        }
    }

    private void onVersion(Version version) {
        mVersion = version;

        checkVersion();
    }

    /**
     * Both comparisons are strict greater-than. For example, server announcement 5 with local 4,
     * and server android 12 with installed 12, shows the announcement badge, hides the update
     * badge, shows the version name and uses the "new" tab icon.
     */
    private void checkVersion() {
        boolean newVersion = mVersion.announcement > mAnnouncement.version
                || mVersion.android > mApkVersionCode;

        mAnnouncementNewImageView.setVisibility(mVersion.announcement > mAnnouncement.version ? VISIBLE : GONE);

        mVersionNameTextView.setText(getContext().getString(R.string.apk_version_name_format, mApkVersionName));

        mUpdateNewImageView.setVisibility(mVersion.android > mApkVersionCode ? VISIBLE : GONE);
        // The version name and the update badge are never visible together: a pending update
        // replaces the version text.
        mVersionNameTextView.setVisibility(mVersion.android > mApkVersionCode ? GONE : VISIBLE);

        Drawable drawable = ContextCompat.getDrawable(getContext(), newVersion ? R.drawable.main_more_new : R.drawable.main_more);

        // setCompoundDrawables draws only within the bounds already set on the drawable, so they
        // are set to its minimum size first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());

        mMainButton.setCompoundDrawables(null, drawable, null, null);
    }

    private void onAnnouncement() {
        if (lock()) {
            // When the server has a newer announcement, it is downloaded first; otherwise the
            // stored one is shown without a network call.
            if (mVersion.announcement > mAnnouncement.version) {
                updateAnnouncement();
            } else {
                showAnnouncement();
            }
        }
    }

    /**
     * Runs with the caller's lock held. On success showAnnouncement releases the lock later; on
     * failure it is released here after the error message.
     */
    private void updateAnnouncement() {
        mLoading = new Loading(getContext());

        mLoading.show();

        mAnnouncement.update(getContext(), new Announcement.Callback() {
            @Override
            public void onSuccess() {
                mLoading.hide();
                mLoading = null;

                showAnnouncement();

                // Rechecks after the update so the announcement badge and tab icon clear once the
                // local version has caught up.
                checkVersion();
            }

            @Override
            public void onFailed() {
                mLoading.hide(getResources().getString(R.string.update_failed));
                mLoading = null;

                unlock();
            }
        });
    }

    private void showAnnouncement() {
        // With no stored contents, a tip is shown instead of an empty layout, and dismissing it
        // releases the lock.
        if (mAnnouncement.contents.length > 0) {
            AnnouncementLayout layout = new AnnouncementLayout(getContext(), mAnnouncement);

            layout.add(new com.melreto.map.view.layout.Layout.VisibleListener() {
                @Override
                public void onVisible() {
                    unlock();
                }
            });
        } else {
            TipLayout tip = new TipLayout(getContext(), R.string.no_announcement, new TipLayout.OnCancelListener() {
                @Override
                public void onCancel() {
                    unlock();
                }
            });

            tip.show();
        }
    }

    private void onFeedback() {
        if (lock()) {
            FeedbackLayout layout = new FeedbackLayout(getContext());

            layout.add(new com.melreto.map.view.layout.Layout.VisibleListener() {
                @Override
                public void onVisible() {
                    unlock();
                }
            });
        }
    }

    private void onMetro() {
        if (lock()) {
            MetroLayout layout = new  MetroLayout(getContext());

            layout.add(new com.melreto.map.view.layout.Layout.VisibleListener() {
                @Override
                public void onVisible() {
                    unlock();
                }
            });
        }
    }

    private void onUpdate() {
        if (lock()) {
            // Only a server android number above the installed code opens the download dialog.
            // Otherwise a "no update needed" tip is shown and dismissing it releases the lock.
            if (mVersion.android > mApkVersionCode) {
                DownloadApkDialog dialog = new DownloadApkDialog(getContext(), mVersion.android, new DownloadApkDialog.Callback() {
                    @Override
                    public void onSuccess(String path) {
                        // The lock is still held here and is released inside setup, whether or not
                        // the installer starts.
                        setup(path);
                    }

                    @Override
                    public void onCancel() {
                        unlock();
                    }
                });

                dialog.show();
            } else {
                TipLayout tip = new TipLayout(getContext(), R.string.apk_not_need_update, new TipLayout.OnCancelListener() {
                    @Override
                    public void onCancel() {
                        unlock();
                    }
                });

                tip.show();
            }
        }
    }

    /**
     * Makes the downloaded APK readable with chmod 604 (owner read-write, others read) and starts
     * the package installer on it. If any step throws, the setup-failed tip is shown instead;
     * after a successful launch the lock is released at once.
     */
    private void setup(String path) {
        boolean result = true;

        try {
            String[] command = {"chmod", "604", path};

            // Waited for, so the file is readable before the installer opens it.
            Runtime.getRuntime().exec(command).waitFor();

            File file = new File(path);

            Intent intent = new Intent();

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.setAction(Intent.ACTION_VIEW);

            // Android 7.0 起须通过 FileProvider 授予文件权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // getUriForFile only accepts an authority that matches a FileProvider declared for
                // this app, and the file must lie in a path that provider exposes.
                Uri uri = FileProvider.getUriForFile(getContext(), "com.melreto.map.fileprovider", file);
                //Granting Temporary Permissions to a URI
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            } else {
                // Older releases get a plain file Uri, so the installer opens the file path
                // directly, and the earlier chmod is what lets it read the file.
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }

            getContext().startActivity(intent);
        } catch (Exception e) {
            result = false;

            e.printStackTrace();
        }

        if (result) {
            unlock();
        } else {
            TipLayout tip = new TipLayout(getContext(), R.string.setup_failed, new TipLayout.OnCancelListener() {
                @Override
                public void onCancel() {
                    unlock();
                }
            });

            tip.show();
        }
    }
}
