/*
 * Holds one announcement's date, title and content as plain strings.
 */
package com.melreto.map;

public class BulletinMsg {
    public String date;
    public String title;
    public String content;
}
