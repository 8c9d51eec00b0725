/*
 * Keeps the device's latest known position in static fields. init gets the location service,
 * builds one shared listener and seeds the fields from the last known fix. startMonitor registers
 * that listener with both the network and GPS providers, and stopMonitor or stop removes it. The
 * getters read the fields, which stay 0 until a fix arrives; helpers format coordinates as
 * "lon_lat_alt" strings, parse them back and compute great-circle distances. init must run first,
 * because getCurrLocation and the monitor calls use the manager it stores.
 */
package com.brabevia.kmlib.kmcommon.common;

import com.prilania.common.KMString;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.text.DecimalFormat;

public class Cloc {
	private static Context m_cntxt = null;
	private static LocationManager m_locmng = null;
	private static LocationListener m_locListener;

	/**
	 * Unregisters the listener and drops it, so the next init builds a new one; once the listener
	 * is null, a second call does nothing.
	 */
	public static void stop() {
		if (m_locListener != null) {
			m_locmng.removeUpdates(m_locListener);
			m_locListener = null;
		}
	}

	public static void init(Context cntxt) {
		m_cntxt = cntxt;
		// A null manager only produces a toast here; startMonitor and stopMonitor check for it and
		// then do nothing.
		m_locmng = (LocationManager) m_cntxt.getSystemService(Context.LOCATION_SERVICE);
		if (m_locmng == null) {
			KMToast.show("系统无定位服务");
		}
		// Keeps one listener across repeated init calls, so stopMonitor removes the same object
		// that startMonitor registered.
		if (m_locListener == null) {
			m_locListener = new LocationListener() {
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
					Clog.v(provider + "状态=" + status);
				}

				@Override
				public void onProviderEnabled(String provider) {
					Clog.v(provider + "启动了");
				}

				@Override
				public void onProviderDisabled(String provider) {
					Clog.v(provider + "关闭了");
				}

				@Override
				public void onLocationChanged(Location location) {
					if (location != null) {
						m_latitude = location.getLatitude();// 纬度
						m_longitude = location.getLongitude();// 经度
						m_altitude = location.getAltitude();// 高度
						m_speed = location.getSpeed();// 速度
						m_gps_time = KMString.getNormalTime(location.getTime()); // 时间

						Clog.v("gps:" + m_gps_time + ":" + location.getLatitude() + " : "
								+ location.getLongitude() + " :" + location.getAltitude());
					}
				}
			};
		}

		getCurrLocation(); // 初始设置
	}

	public static void startMonitor() {
		if (m_locmng != null) {
			try {
				// Both providers feed the same listener, so the fields hold whichever fix arrived
				// last; each provider reports with a minimum interval of 60000 ms and a minimum
				// distance of 200 m.
				m_locmng.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 200, m_locListener);
				m_locmng.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 200, m_locListener);
			} catch (SecurityException e) {
				KMToast.show("GPS 无法启动" + e.getMessage(), 1);
			}
		}
	}

	public static void stopMonitor() {
		if (m_locmng != null) {
			m_locmng.removeUpdates(m_locListener);
		}
	}

	/**
	 * Uses GPS's last fix only when GPS is enabled, and otherwise or if that is null falls back to
	 * the network fix; with no fix at all the fields keep their earlier values.
	 */
	public static void getCurrLocation() {
		Location loc = null;
		try {
			if (m_locmng.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// 优先取GPS的最后位置，否则取网络定位的最后位置
				loc = m_locmng.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (loc == null) {
				loc = m_locmng.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} catch (SecurityException e) {
			// On a permission failure, loc stays null, so the fields are left unchanged.
			Clog.v(e.getMessage());
		}

		if (loc != null) {
			// 取得纬度
			m_latitude = loc.getLatitude();
			// 取得经度
			m_longitude = loc.getLongitude();
			m_altitude = loc.getAltitude();// 高度
			m_speed = loc.getSpeed();// 速度
		}
	}

	/**
	 * These hold the latest fix and start at 0, with an empty time, so a reading of 0,0 cannot be
	 * told apart from having no fix.
	 */
	private static double m_latitude = 0;
	private static double m_longitude = 0;
	private static double m_altitude = 0;
	private static double m_speed = 0;;
	private static String m_gps_time = "";

	public static double getLatitude() {
		return m_latitude;
	}

	public static double getlongitude() {
		return m_longitude;
	}

	public static double getaltitude() {
		return m_altitude;
	}

	public static double getspeed() {
		return m_speed;
	}

	/**
	 * Orders the fields longitude, latitude, altitude, each with four decimals; 116.4, 39.9, 50
	 * becomes "116.4000_39.9000_50.0000", and 0.5 becomes ".5000" because the pattern has no
	 * forced integer digit.
	 */
	public static String getxyz() {
		DecimalFormat df = new DecimalFormat("####.0000");

		return df.format(m_longitude) + "_" + df.format(m_latitude) + "_" + df.format(m_altitude);
	}

	/**
	 * Same order as getxyz, but with full double precision from String.valueOf.
	 */
	public static String getlongxyz() {

		return String.valueOf(m_longitude) + "_" + String.valueOf(m_latitude) + "_" + String.valueOf(m_altitude);
	}

	public static String getxyz(double x, double y, double z) {
		DecimalFormat df = new DecimalFormat("####.0000");
		return df.format(x) + "_" + df.format(y) + "_" + df.format(z);
	}

	/**
	 * Splits on "_" when present, otherwise on ","; returns the first field, or 0 when it is
	 * missing or does not parse; "116.4000_39.9000_50.0000" gives 116.4.
	 */
	public static double getX(String xyz) {
		String[] ss;
		if (xyz.contains("_")) {
			ss = xyz.split("_");
		} else {
			ss = xyz.split(",");
		}
		double X = 0;
		try {
			X = Double.valueOf(ss[0]);
		} catch (Exception e) {
		}
		return X;
	}

	/**
	 * Second field, which is latitude in getxyz output; "116.4" alone gives 0 because index 1 is
	 * out of range and the exception is swallowed.
	 */
	public static double getY(String xyz) {
		String[] ss;
		if (xyz.contains("_")) {
			ss = xyz.split("_");
		} else {
			ss = xyz.split(",");
		}
		double Y = 0;
		try {
			Y = Double.valueOf(ss[1]);
		} catch (Exception e) {
		}
		return Y;
	}

	/**
	 * @key 根据经纬度计算两个地点距离（米）
	 * @param loc1 起点
	 * @param loc2 终点
	 * @return 距离（米）
	 */
	public static double getDistance(Location loc1, Location loc2) {
		return getDistance(loc1.getLongitude(), loc1.getLatitude(), loc2.getLongitude(), loc2.getLatitude());
	}

	/**
	 * Uses the spherical law of cosines with R = 6371 km; the clamp to [-1, 1] stops rounding from
	 * pushing acos out of range into NaN for equal points. Two equator points 1° apart give
	 * acos(cos 1°) = 0.017453 rad × 6371 ≈ 111.19 km, returned as about 111195 m.
	 */
	public static double getDistance(double start_lon, double start_lat, double end_lon, double end_lat) {

		double lon1 = (Math.PI / 180) * start_lon;
		double lon2 = (Math.PI / 180) * end_lon;
		double lat1 = (Math.PI / 180) * start_lat;
		double lat2 = (Math.PI / 180) * end_lat;

		// 地球半径
		double R = 6371d;

		// 两点间距离km
		double d = Math.acos(Math.min(1d, Math.max(-1d, Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1))))
				* R;

		return d * 1000;// 上述得到的是以km为单位的，换成米
	}

}
