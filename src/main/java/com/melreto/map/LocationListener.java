/*
 * Forwards each non-null location fix from the location SDK to ShJtMap.locateCompleted and ignores
 * POI callbacks.
 */
package com.melreto.map;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

public class LocationListener implements BDLocationListener
{
	@Override
	public void onReceiveLocation(BDLocation location) 
	{
		if(location != null)
			ShJtMap.locateCompleted(location);
	}
	@Override
	public void onReceivePoi(BDLocation location) {}
}
