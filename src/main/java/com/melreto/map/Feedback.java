/*
 * Submits the static contact and message text through native code in the shjtmap library, which is
 * loaded when the class initialises.
 */
package com.melreto.map;

/**
 * 意见反馈
 */
public class Feedback {
    static public String contact=new String();
    static public String context=new String();

    static native private boolean submit(String contact,String context);

    static public boolean submit()
    {
        return submit(contact,context);
    }

    static public native void cancel();

    static {
        System.loadLibrary("shjtmap");
    }
}
