// Stand-in server (stubs/server), no part of the app: the three servers of net/Url.java.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Stand-in server (stubs/server), no part of the app: writes answers in the layout the app's
 * tool/Reader reads: little-endian ints and floats, strings as a count of UTF-16 units and then
 * UTF-16LE.
 */
class Out {
	private final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();

	Out writeByte(int v) {
		mBytes.write(v);
		return this;
	}

	Out writeInt(int v) {
		for (int k = 0; k < 32; k += 8)
			mBytes.write(v >> k);
		return this;
	}

	Out writeFloat(double v) {
		return writeInt(Float.floatToIntBits((float) v));
	}

	Out writeString(String v) {
		writeInt(v.length());
		for (char c : v.toCharArray()) {
			mBytes.write(c);
			mBytes.write(c >> 8);
		}
		return this;
	}

	// a station of data/Station: name, id, coordinate
	Out station(Data.Stop stop) {
		return writeString(stop.name).writeInt(stop.id).writeFloat(stop.lon).writeFloat(stop.lat);
	}

	// a data/Section: a count, then the coordinates
	Out section(List<double[]> points) {
		writeInt(points.size());
		for (double[] p : points)
			writeFloat(p[0]).writeFloat(p[1]);
		return this;
	}

	byte[] bytes() {
		return mBytes.toByteArray();
	}
}
