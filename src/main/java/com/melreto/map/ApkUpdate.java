/*
 * Runs the app-update check and then Modify.GetModify on a background thread, and afterwards waits
 * for a listener to be registered through setOnUpdate. It then notifies that listener through the
 * Handler. The worker polls every 100 ms, so the listener may be registered before or after the
 * background work ends.
 */
package com.melreto.map;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class ApkUpdate {
    static private OnUpdate onUpdate=null;

    static private Handler handler = new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // send posts the message only once onUpdate is non-null, so the listener is set when
            // this runs.
            onUpdate.onUpdate();
        }
    };

    public static void start(Context context)
    {
        onUpdate=null;

        final Context local_context=context;
        new Thread(){
            public void run() {
                AppUpdate.readConfig2(local_context);
                Modify.GetModify();
                send();
            }
        }.start();
    }

    public static void send() {
        while(true)
        {
            synchronized(ApkUpdate.class){
                if( onUpdate!=null )
                    break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Message message = new Message();

        handler.sendMessage(message);

    }

    static synchronized public void setOnUpdate(OnUpdate on)
    {
        onUpdate=on;
    }
}
