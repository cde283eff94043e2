/*
 * Packs a fixed, ordered list of asset files into one byte stream and returns an index giving each
 * file's offset and size in it. read walks namesStrings in order and calls readStream for each
 * entry with one shared 20 KB buffer. A file that fails to open or has no bytes aborts the whole
 * index.
 */
package com.melreto.map;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileStream {
	/**
	 * The 24 constants match the 24 namesStrings entries one-to-one and in the same order.
	 */
	private enum Type {
		Layer_District, // 行政区
		Layer_River, // 河流
		Layer_Park, // 公园
		Layer_MStationPlan, // 地铁线站规划
		Layer_TrunkRoad, // 主干道
		Layer_SubRoad, // 次干道
		Layer_BranchRoad, // 支路
		Layer_Tunnel, // 隧道路
		Layer_Layer_ElevatedRoad, // 高架路
		Layer_ExpressWay, // 高速公路
		Layer_Ramp, // 匝道
		Layer_Metro, // 地铁
		Layer_MetroGate, // 地铁入口
		Layer_MetroStation, // 地铁站
		Layer_DistrictTag, // 行政区标注

		IMAGE_District, // 行政区图标
		IMAGE_End, // 终点
		IMAGE_Metro, // 地铁
		IMAGE_Pos, // 当前位置
		IMAGE_Start, // 起点
		IMAGE_Station, // 线路站点
		IMAGE_StationLoc, // 定位选点
		IMAGE_AroundStation, // 附近地铁站点
		IMAGE_AroundStationInLine, // 所处地铁站点
	};

	private static String[] namesStrings = { 
		"data/001.dat",
		"data/002.dat",
		"data/003.dat",
		"data/004.dat",
		"data/005.dat",
		"data/006.dat",
		"data/007.dat",
		"data/008.dat",
		"data/009.dat",
		"data/010.dat",
		"data/011.dat",
		"data/012.dat",
		"data/013.dat", 
		"data/014.dat",
		"data/015.dat", 
		"img/district.png",
		"img/end.png",
		"img/metro.png", 
		"img/pos.png",
		"img/start.png", 
		"img/station.png",
		"img/station_loc.png", 
		"img/around_station.png",
		"img/around_station_in_line.png", 
	};

	/**
	 * Returns pairs of (offset, size) per file; sizes 1000 and 500 for the first two files give
	 * flags 0, 1000, 1000, 500.
	 */
	public static int[] read(Context context, ByteArrayOutputStream outputStream) {
		int[] flags = new int[namesStrings.length * 2];
		int pos = 0;
		int i;
		byte buf[] = new byte[20480];
		for (i = 0; i < namesStrings.length; ++i) {
			int size = readStream(context, namesStrings[i], outputStream, buf);
			// Zero means an IOException or an empty asset; either ends the loop, and the null
			// below replaces a partial index.
			if (size == 0) {
				break;
			}
			flags[i * 2] = pos;
			flags[i * 2 + 1] = size;
			pos += size;
		}
		if (i != namesStrings.length) {
			flags = null;
		}
		return flags;
	}

	/**
	 * Appends one asset to outputStream and returns its byte count; an IOException yields 0 even
	 * if some bytes were already written.
	 */
	private static int readStream(Context context, String nameString,
			ByteArrayOutputStream outputStream, byte[] buf) {
		int size = 0;
		try {
			InputStream is = context.getAssets().open(nameString);
			try {
				for (;;) {
					int len;
					len = is.read(buf);
					if (len == -1)
						break;
					size += len;
					outputStream.write(buf, 0, len);
				}
			} finally {
				is.close();
			}
		} catch (IOException e) {
			size = 0;
			e.printStackTrace();
		}
		return size;
	}

}
