/*
 * Singleton that obtains a single AMap position fix and saves it through the base class. The
 * client and its listener are built once, on the first startLocation. The listener saves latitude
 * and longitude only when the error code is 0, and it stops the client after any non-null result,
 * success or error. Stopping is handed to the shared thread pool.
 */
package com.calvotro.jewel.ui.utils;

import android.app.Activity;
import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

public class LocationHelper extends LocationHelperBase {
	public AMapLocationClient locationClient;
	public AMapLocationListener locationListener;

	@Override
	protected void setupClient(){
		AMapLocationClientOption locationOption = new AMapLocationClientOption();
		locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//设置定位模式为高精度
		// Single-fix mode: each startLocation yields one result and then the listener stops the
		// client.
		locationOption.setOnceLocation(true);

		locationOption.setOnceLocationLatest(true);//设置返回位置最新的定位信息

		locationOption.setNeedAddress(true);//设置返回逆地理地址信息
		locationListener = new AMapLocationListener() {
			@Override
			public void onLocationChanged(AMapLocation aMapLocation) {
				if (aMapLocation != null) {
					if (aMapLocation.getErrorCode() == 0) {
						saveLocation(aMapLocation.getLatitude(), aMapLocation.getLongitude());
					}
					stopLocation();
				}
			}
		};
		locationClient = new AMapLocationClient(context.getApplicationContext());
		locationClient.setLocationOption(locationOption);
		locationClient.setLocationListener(locationListener);
	}

	@Override
	protected void startLocationUpdates(Activity activity) {
		locationClient.startLocation();
	}

	public void stopLocation(){
		ThreadpoolHelper.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				locationClient.stopLocation();
			}
		});
	}

	public static LocationHelper getInstance(Context context) {
		// Only the first caller's context is kept, as its application context; contexts passed
		// later are ignored.
		if (LocationHolder.instance.getContext() == null) {
			LocationHolder.instance.setContext(context.getApplicationContext());
		}
		return LocationHolder.instance;
	}

	private LocationHelper() {
	}

	private static class LocationHolder {
		/**
		 * Created on first access to LocationHolder, which the class loader initializes once.
		 */
		private static final LocationHelper instance = new LocationHelper();
	}
}
