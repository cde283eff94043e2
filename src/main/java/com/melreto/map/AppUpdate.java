/*
 * Fetches a remote XML document, compares its version with the installed versionCode, and records
 * whether a newer version exists and which download address the XML names. readConfig runs the
 * check on a new thread that waitCompleted joins, while readConfig2 runs it on the caller's
 * thread. Both reset the shared static fields first. IsUpdate, getAPK and setOnAppUpdate then read
 * the outcome.
 */
package com.melreto.map;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Xml;

import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;

public class AppUpdate {
    /**
     * Installed versionCode. It stays 0 if the package lookup fails, and that value stops work
     * from ever flagging an update.
     */
    static private int version = 0;
    static private String apk = null;
    static private Thread thread = null;
    /**
     * Becomes true only when the XML had both tags and its version was higher than the installed
     * one.
     */
    static private boolean bUpdate = false;

    static public boolean IsUpdate() {
        return bUpdate;
    }


    static public void readConfig(Context context) {
        version = 0;

        readVersion(context);

        apk = null;
        bUpdate = false;
        
        thread = new Thread(new Runnable() {
            @Override
            public void run() {

                work();
            }
        });
        thread.start();
    }


    static public void readConfig2(Context context) {
        version = 0;

        readVersion(context);

        apk = null;
        bUpdate = false;

        work();
    }


    static public String getAPK()
    {
        return apk;
    }

    /**
     * Calls the listener at once if an update was already found; otherwise it does nothing and
     * does not wait for a pending check.
     */
    static public void setOnAppUpdate(OnUpdate onAppUpdate)
    {
        if( bUpdate )
            onAppUpdate.onUpdate();
    }


    /**
     * 等待结束的读线程
     */
    static public void waitCompleted() {
        try {
            // Needs readConfig to have been called first, because readConfig2 creates no thread.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    static private void work() {
        bUpdate = false;
        HttpURLConnection conn = null;
        try {
            URL url = new URL("http://www.traffic.example/trafficWeb/lbs/shjtmap.xml");
            conn = (HttpURLConnection) url
                    .openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(5 * 1000);
            conn.setRequestMethod("GET");
            int responseCode = conn.getResponseCode();

            if (responseCode == 200) {
                XmlPullParser lxmlPullparser = Xml.newPullParser();
                lxmlPullparser.setInput(conn.getInputStream(), "utf-8");// 为pull解析对象设置解析的内容

                boolean update=false;
                // found must end at exactly 2, one version tag and one apk tag; a repeated tag
                // raises the count and blocks the update flag.
                int found=0;
                int etype=lxmlPullparser.getEventType();
                while( etype != XmlPullParser.END_DOCUMENT ) {
                    if( etype == XmlPullParser.START_TAG ) {
                        String name=lxmlPullparser.getName();
                        if( name.equals("version") ) {
                            int new_version=Integer.parseInt(lxmlPullparser.nextText());
                            // Both values must be positive. For example, installed 12 and remote
                            // 13 sets update, while remote 12, or an installed value of 0 from a
                            // failed lookup, does not.
                            if( new_version>0 && version>0 ) {
                                if( new_version>version )
                                    update=true;
                            }
                            found++;
                        }
                        else if( name.equals("apk") ) {
                            // The address is stored even when no update is flagged.
                            apk=lxmlPullparser.nextText();
                            found++;
                        }
                    }

                    etype=lxmlPullparser.next();
                }

                if( found==2 && update )
                    bUpdate=true;
            }

        } catch (Exception e) {
            // Any network, parse or number error leaves bUpdate false, though apk may already have
            // been set by then.
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    static private void readVersion(Context context)
    {
        version = 0;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
