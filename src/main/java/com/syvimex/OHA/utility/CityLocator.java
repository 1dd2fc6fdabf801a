/*
 * Finds the device's approximate location through public web lookups on background threads and
 * hands it to a registered callback. locateViaGeoplugin queries geoplugin.net and, on a non-200
 * reply or any exception, falls back to locateViaIpApi. locateViaIpApi first scrapes a text value
 * from ipLookupUrl through fetchPublicIp and appends it to the ip-api.com request. Each parser
 * scans the response with plain string searches, writes into the instance's single LocationInfo,
 * sets the in-China preference from whether the text contains "China", then calls the listener, so
 * setListener must come first.
 */
package com.syvimex.OHA.utility;

import android.util.Log;

import com.syvimex.oha_api.API.ApiConfig;
import com.syvimex.oha_api.bluetooth.AppPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Utility class to handle city lookup for IP
 *
 */
public class CityLocator {
	
	
	/**
	 * Coordinates stay as the text taken from the response; "0" marks a value never parsed, which
	 * parseIpApiJson checks before storing them.
	 */
	public static class LocationInfo {
		public String country = "";
		public String city = "";
		public String latitude = "0";
		public String longitude = "0";
	};
	
	
	public interface LocationCallback {
		public void onLocationResult(LocationInfo info);
	}
	
	/**
	 * Public and static, so it can be pointed elsewhere before a lookup; fetchPublicIp reads it on
	 * each call.
	 */
	public static String ipLookupUrl = "http://www.cz88.net/ip/viewip778.aspx";
	/**
	 * Shared by all instances: the last text extracted, returned again whenever a fetch fails or
	 * yields fewer than 5 characters.
	 */
	static String lastCityName = "";
	LocationCallback listener; 
	/**
	 * One object reused for every result, so fields missing from a later response keep earlier
	 * values, and the listener gets the same instance each time.
	 */
	LocationInfo location = new LocationInfo();
	
	
	/**
	 * This is to fetch Public IP of the device which is accessing the Web
	 * 
	 * @return  String of the IP address
	 */
	public String fetchPublicIp() {
		// A network error or a missing "</span>" after the start (indexOf gives -1, so substring
		// throws) is caught below and leaves lastCityName unchanged.
		try {
			URL aURL = new URL(ipLookupUrl);
			BufferedReader in = new BufferedReader(new InputStreamReader(aURL.openStream()));
			String s ="";
			StringBuffer aBuff = new StringBuffer("");
			while ((s = in.readLine()) != null) {
				aBuff.append(s + "\r\n");
			}

			in.close();
			String cityName = aBuff.toString();
			if (cityName.length() < 5)
				return lastCityName;
			int cityStartPos = cityName.indexOf("IPMessage")+"IPMessage".length()+2; // +2 skips the two characters after IPMessage
			int cityEndPos = cityName.indexOf("</span>", cityStartPos);
			lastCityName = cityName.substring(cityStartPos, cityEndPos);

			if ( ApiConfig.debugLog ) Log.d("ip", "cityName ip= "+ lastCityName);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return lastCityName;
	}
	
	
	public void setListener(LocationCallback l){
		this.listener = l;
	}

	// Parses ip-api.com JSON with the keys "city", "country", "lat" and "lon"
	void parseIpApiJson(String strIpJson) {
		// Region setting
		if (!strIpJson.contains("China")) {
			AppPreferences.setInChina(false);
		} else AppPreferences.setInChina(true);



		// Tips: country instead of "country"
		// Only 1st instance
		int cityNameStart=0;
		int cityNameEnd=0;
		// Worked case: in {"city":"Paris","country":"France"} the key city": is 6 characters, so
		// start lands on the opening quote, the +1 below skips it and end is the first ", after
		// it, giving Paris; a missing key gives -1 + 6 = 5, which fails the >= 6 check and keeps
		// the old value.
		cityNameStart = strIpJson.indexOf("city\":") + "city\":".length();
		cityNameEnd = strIpJson.indexOf("\",", cityNameStart);
		if ( cityNameStart >= "city\":".length() && cityNameEnd > 0 )
			location.city = strIpJson.substring((cityNameStart + 1), cityNameEnd);

		cityNameStart = strIpJson.indexOf("country\":") + "country\":".length();
		cityNameEnd = strIpJson.indexOf("\",", cityNameStart);
		if ( cityNameStart >= "country\":".length() && cityNameEnd > 0 )
			location.country = strIpJson.substring((cityNameStart + 1), cityNameEnd);

		// numeric values up to the next comma
		cityNameStart = strIpJson.indexOf("\"lat\":") + "\"lat\":".length();
		// Numbers carry no quotes, so there is no +1 skip: "lat":48.85, yields 48.85, and with no
		// comma after it end is -1 and latitude stays as it was.
		cityNameEnd = strIpJson.indexOf(",", cityNameStart);
		if ( cityNameStart >= "\"lat\":".length() && cityNameEnd > 0 )
			location.latitude = strIpJson.substring(cityNameStart, cityNameEnd);


		cityNameStart = strIpJson.indexOf("\"lon\":") + "\"lon\":".length();
		cityNameEnd = strIpJson.indexOf(",", cityNameStart);
		if ( cityNameStart >= "\"lon\":".length() && cityNameEnd > 0 )
			location.longitude = strIpJson.substring(cityNameStart, cityNameEnd);

		if (ApiConfig.debugLog )
			Log.d(ApiConfig.waveformName, "ip address : " + location.city + "," + location.country + "," + location.latitude + "," + location.longitude );

		// Store Lon/Lat in AppPreferences
		if ( !location.longitude.equals("0") &&	!location.latitude.equals("0") ) {
			// Reached only when both coordinates differ from the "0" default, so a response
			// missing either key stores nothing.
			AppPreferences.setLon(location.longitude);
			AppPreferences.setLat(location.latitude);
		}
		
		// Called on the request's background thread, not the main thread, and with no null check
		// on listener.
		listener.onLocationResult(location);

	}
	
	public void locateViaIpApi() {
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
					String cityName = fetchPublicIp(); 
					if ( ApiConfig.debugLog ) Log.d("ip", "cityName ip= "+ cityName);
					HttpParams httpParameters = new BasicHttpParams();
					httpParameters.setParameter("charset", "UTF-8");
					HttpConnectionParams.setConnectionTimeout(httpParameters, 2000);
					// Connecting is cut off after 2000 ms and a read that waits more than 1000 ms
					// fails, landing in the catch blocks below with no callback.
					HttpConnectionParams.setSoTimeout(httpParameters, 1000);
					HttpClient mHttpClient = new DefaultHttpClient(httpParameters);
					// lastCityName starts empty, so if the first scrape fails the path ends at the
					// slash.
					String getIpUrl = "http://ip-api.com/json/" + cityName;
					HttpGet mHttpGet = new HttpGet(getIpUrl );
					HttpResponse response = mHttpClient.execute(mHttpGet);
					int responseStatusCode = response.getStatusLine().getStatusCode();
					// Any other status code ends the thread without calling the listener.
					if (responseStatusCode == HttpStatus.SC_OK) {
						String strIpData_1 = EntityUtils.toString(response.getEntity());
						if ( ApiConfig.debugLog ) Log.d("ip", "strIpData_1 = "+strIpData_1);
						parseIpApiJson(strIpData_1);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	
	void parseGeoPluginJson(String strIpJson) {
		// Region setting
		if (!strIpJson.contains("China")) {
			AppPreferences.setInChina(false);
		} else AppPreferences.setInChina(true);

		//"geoplugin_city":"..."
		int cityNameStart=0;
		int cityNameEnd=0;
		// The search pattern includes the value's opening quote, so start already points at the
		// value's first character.
		cityNameStart = strIpJson.indexOf("\"geoplugin_city\":\"") + "\"geoplugin_city\":\"".length();
		cityNameEnd = strIpJson.indexOf("\",", cityNameStart);

		// The length check also skips values of 0 or 1 characters, so "geoplugin_city":"", keeps
		// the earlier city.
		if ( cityNameStart > 0 && cityNameEnd > 0 && (cityNameEnd-cityNameStart)>1 )
			location.city = strIpJson.substring(cityNameStart, cityNameEnd);

		// Tips: countryName instead of "country"
		cityNameStart = strIpJson.indexOf("\"geoplugin_countryName\":\"") + "\"geoplugin_countryName\":\"".length();
		cityNameEnd = strIpJson.indexOf("\",", cityNameStart);
		if ( cityNameStart > 0 && cityNameEnd > 0 && (cityNameEnd-cityNameStart)>1 )
			location.country = strIpJson.substring(cityNameStart, cityNameEnd);

		// quoted values: the closing quote before the comma is dropped
		cityNameStart = strIpJson.indexOf("\"geoplugin_latitude\":\"") + "\"geoplugin_latitude\":\"".length();
		// Quoted numbers end in a quote before the comma, hence the -1:
		// "geoplugin_latitude":"48.85", gives end - start = 6 and the value 48.85.
		cityNameEnd = strIpJson.indexOf(",", cityNameStart);
		if ( cityNameStart > 0 && cityNameEnd > 0 && (cityNameEnd-cityNameStart)>1 )
			location.latitude =  strIpJson.substring(cityNameStart, (cityNameEnd-1));


		cityNameStart = strIpJson.indexOf("\"geoplugin_longitude\":\"") + "\"geoplugin_longitude\":\"".length();
		cityNameEnd = strIpJson.indexOf(",", cityNameStart);
		if ( cityNameStart > 0 && cityNameEnd > 0 && (cityNameEnd-cityNameStart)>1 )
			location.longitude = strIpJson.substring(cityNameStart, (cityNameEnd -1));


		if (ApiConfig.debugLog )
			Log.d(ApiConfig.waveformName, "ip address_2 : " + location.city + "," + location.country + "," + location.latitude + "," + location.longitude );
		// Coordinates go only into location here; unlike the ip-api parser, this one does not
		// write the AppPreferences lat and lon.
		listener.onLocationResult(location);
	}
	

	
	/**
	 * Looks up the location via geoplugin.net and falls back to ip-api.com on failure.
	 */
	public void locateViaGeoplugin() {
		new Thread() {
			public void run() {
				try {
					sleep(1000);
					if ( ApiConfig.debugLog )  { Log.d("TAG", "locateCityName_2 Thread start "); }
					if ( ApiConfig.debugLog ) return;
					HttpGet mHttpGet = new HttpGet("http://www.geoplugin.net/json.gp");
					HttpParams httpParameters = new BasicHttpParams();
					httpParameters.setParameter("charset", "UTF-8");
					HttpConnectionParams.setConnectionTimeout(httpParameters, 2000);
					HttpConnectionParams.setSoTimeout(httpParameters, 1000);
					HttpClient mHttpClient = new DefaultHttpClient(httpParameters);
					HttpResponse response = mHttpClient.execute(mHttpGet);
					int responseStatusCode = response.getStatusLine().getStatusCode();
					if (responseStatusCode == HttpStatus.SC_OK) {
						String strIpData_2 = EntityUtils.toString(response.getEntity());
						if ( ApiConfig.debugLog )  Log.d("ip", "strIpData_2 = "+strIpData_2);
						if ( ApiConfig.debugLog )  { Log.d("TAG", "locateCityName_2 Thread HTTP_OK " + strIpData_2); }
						parseGeoPluginJson(strIpData_2);
					} else {
						// Fallback: starts a second thread running the ip-api route, which waits
						// its own second before making its requests.
						locateViaIpApi();
						if ( ApiConfig.debugLog )  { Log.d("TAG","locateCityName_2 Thread HTTP_NOKOK: "+responseStatusCode ); }
					}

				} catch (Exception e) {
					e.printStackTrace();
					// A timeout or an exception thrown inside the parser or the listener also
					// lands here and triggers the fallback.
					locateViaIpApi();
					if ( ApiConfig.debugLog )  { Log.d("TAG", "locateCityName_2 Thread Exception " + e.toString()); }
				}
			}
		}.start();
	}
}
