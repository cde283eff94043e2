/*
 * Static fields shared app-wide; version starts at 1 and new_version at 0.
 */
package com.melreto.map;

/**
 * 地图数据更新的版本信息
 */

public class DataUpdate {
    public static int version=1;
    public static int new_version=0;
    public static String url="";
}
