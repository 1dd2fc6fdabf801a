/*
 * Determines the device's approximate location from its public IP address and reports it through a
 * callback. locateByGeoPlugin and locateByIpApi each run on a new background thread after a
 * one-second pause, and the geo-plugin path falls back to locateByIpApi on a non-200 status or any
 * exception. locateByIpApi first scrapes a city name with fetchCityName and appends it,
 * URL-encoded, to the second service's URL. Both parse methods pull fields out by string search
 * into the shared location object, write an in-China flag and non-zero coordinates to
 * AppPreferences, then call the listener, so setListener must come before either locate call.
 */
package com.syvimex.oha_api.utility;

import android.net.Uri;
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class IpLocator {

    public static String ipLookupUrl = "http://www.cz88.net/ip/viewip778.aspx";
    // Settings like ipLookupUrl: runs and tests point them at a server on this machine.
    public static String geoPluginUrl = "http://www.geoplugin.net/json.gp";
    public static String ipApiUrl = "http://ip-api.com/json/";

    /**
     * Static, so it is shared by every instance; fetchCityName returns it unchanged whenever a
     * lookup fails, giving the last successful city or the empty string.
     */
    static String cityName = "";

    /**
     * Reads the whole page at ipLookupUrl on the calling thread, so it must not run on the main
     * thread. It takes the text from two characters past the IPMessage marker up to the next
     * closing span tag.
     */
    public String fetchCityName() 
    {			
    		try {
				   URL url = new URL(ipLookupUrl);
				   BufferedReader input = new BufferedReader(new InputStreamReader(url.openStream()));
				   String inputLine;
				   StringBuffer sb = new StringBuffer("");
				    while ((inputLine = input.readLine()) != null) {
				    		sb.append(inputLine+"\r\n");
			        }
			        input.close();
			        String stb = sb.toString();
			        // A response shorter than five characters, or one lacking the marker, leaves
			        // the previous city in place.
			        if(stb.length()<5) return cityName;
			        
			        String cityID="IPMessage";
			        if(stb.indexOf(cityID)<0) return cityName;
			        int start_index = stb.indexOf(cityID)+cityID.length()+2;
			        // If no closing tag follows, end_index is -1 and substring throws; the catch
			        // below then leaves the previous city as the result.
			        int end_index = stb.indexOf("</span>", start_index);
			       
			        cityName = stb.substring(start_index,end_index);
    	 			
	                if (ApiConfig.debugLog) 
	                	Log.d("ip", "cityName ip= "+cityName);
	                
				} catch (Exception e) {
					e.printStackTrace();
				}
    	        return cityName;	
    }

    public interface LocationCallback {
        void onLocationResult(LocationInfo location);
    }
    /**
     * Both parse methods invoke this unconditionally at their end, so it must be set before a
     * locate call.
     */
    LocationCallback listener;
    /**
     * One object is reused by every lookup, and a field is overwritten only when its key is found,
     * so values from an earlier lookup survive a later partial response.
     */
    LocationInfo location = new LocationInfo();


    public void setListener(LocationCallback listener){
        this.listener = listener;
    }

    /**
     * Scans the raw response text rather than parsing JSON; the word China appearing anywhere in
     * the text sets the in-China flag.
     */
    void parseIpApiJson(String json_ip_api)
    {

        if(!json_ip_api.contains("China")){
            AppPreferences.setInChina(false);
        }
        else {
            AppPreferences.setInChina(true);
        }

        // When the key is absent, indexOf gives -1 and start_index becomes 5, which the guard
        // rejects. When the key is present, start_index lands on the value's opening quote, hence
        // start_index+1: for "city":"Lyon", the result is Lyon.
        int start_index = json_ip_api.indexOf("city\":")+6;
        int end_index = json_ip_api.indexOf("\",", start_index);
        if((start_index>5)&&(end_index>0))
        {
            location.city = json_ip_api.substring(start_index+1,end_index);
        }

        // Same scheme with a nine-character key: an absent key gives 8, which start_index>8
        // rejects.
        start_index = json_ip_api.indexOf("country\":")+9;
        end_index = json_ip_api.indexOf("\",", start_index);
        if((start_index>8)&&(end_index>0))
        {
            location.country = json_ip_api.substring(start_index+1,end_index);
        }

        // Numeric values are unquoted, so the value runs from just after the key to the next
        // comma; "lat":48.85, gives 48.85.
        start_index = json_ip_api.indexOf("\"lat\":")+6;
        end_index = json_ip_api.indexOf(",", start_index);
        if((start_index>5)&&(end_index>0))
        {
            location.latitude = json_ip_api.substring(start_index,end_index);
        }

        start_index = json_ip_api.indexOf("\"lon\":")+6;
        end_index = json_ip_api.indexOf(",", start_index);
        if((start_index>5)&&(end_index>0))
        {
            location.longitude = json_ip_api.substring(start_index,end_index);
        }

        if (ApiConfig.debugLog) Log.d(ApiConfig.waveformName, "ip address : " + location.city+","+location.country+","+location.latitude+","+location.longitude);

        // "0" is the LocationInfo default, so preferences are written only when neither coordinate
        // is still at that default.
        if ((location.longitude.equals("0") == false)&&(location.latitude.equals("0") == false)) {
            AppPreferences.setLon(location.longitude);
            AppPreferences.setLat(location.latitude);
        }

        listener.onLocationResult(location);
    }

    /**
     * Starts a thread that waits one second, scrapes a city name, then queries ipApiUrl. Only a
     * 200 response reaches parseIpApiJson; any other status or any exception ends without calling
     * the listener.
     */
    public void locateByIpApi()
    {
        //normal thread
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(1000);
                    String cityName= fetchCityName();
                    if (ApiConfig.debugLog) Log.d("ip", "cityName ip= "+cityName);

                    // When the scrape failed, the appended city is the previous one or empty, and
                    // an empty city leaves the bare base URL.
                    String ipUrl = ipApiUrl+Uri.encode(cityName);
                    HttpParams Params = new BasicHttpParams();
                    Params.setParameter("charset", "UTF-8");
                    HttpConnectionParams.setConnectionTimeout(Params, 2 * 1000);// 连接超时
                    HttpConnectionParams.setSoTimeout(Params, 1 * 1000);// 请求超时
                    DefaultHttpClient httpClient1 = new DefaultHttpClient(Params);
                    HttpGet get = new HttpGet(ipUrl);
                    HttpResponse response = httpClient1.execute(get);

                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String strIpData = EntityUtils.toString(response.getEntity());
                        if (ApiConfig.debugLog) Log.d("ip", "strIpData_1 = "+strIpData);
                        parseIpApiJson(strIpData);
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
                .start();
    }

    /**
     * Each key here includes the value's opening quote, so start_index lands on the first
     * character of the value. An absent key yields ipID.length()-1, which the >= guard rejects,
     * and the length check skips values shorter than two characters.
     */
    void parseGeoPluginJson(String json_geo_plugin)
    {
        if(!json_geo_plugin.contains("China")){
            AppPreferences.setInChina(false);
        }
        else {
            AppPreferences.setInChina(true);
        }

        String ipID="\"geoplugin_city\":\"";
        int start_index = json_geo_plugin.indexOf(ipID)+ipID.length();
        int end_index = json_geo_plugin.indexOf("\",", start_index);
        if((start_index>=ipID.length())&&(end_index>0)&&((end_index-start_index)>1))
        {
            location.city = json_geo_plugin.substring(start_index,end_index);
        }

        ipID="\"geoplugin_countryName\":\"";
        start_index = json_geo_plugin.indexOf(ipID)+ipID.length();
        end_index = json_geo_plugin.indexOf("\",", start_index);
        if((start_index>=ipID.length())&&(end_index>0)&&((end_index-start_index)>1))
        {
            location.country = json_geo_plugin.substring(start_index,end_index);
        }

        ipID="\"geoplugin_latitude\":\"";
        start_index = json_geo_plugin.indexOf(ipID)+ipID.length();
        end_index = json_geo_plugin.indexOf(",", start_index);
        if((start_index>=ipID.length())&&(end_index>0)&&((end_index-start_index)>1))
        {
            // Coordinates are quoted in this response, so the substring stops one character before
            // the comma to drop the closing quote; "geoplugin_latitude":"48.85", gives 48.85.
            location.latitude = json_geo_plugin.substring(start_index,end_index-1);
        }

        ipID="\"geoplugin_longitude\":\"";
        start_index = json_geo_plugin.indexOf(ipID)+ipID.length();
        end_index = json_geo_plugin.indexOf(",", start_index);
        if((start_index>=ipID.length())&&(end_index>0)&&((end_index-start_index)>1))
        {
            location.longitude = json_geo_plugin.substring(start_index,end_index-1);
        }

        if (ApiConfig.debugLog) Log.d(ApiConfig.waveformName, "ip address_2 : " + location.city+","+location.country+","+location.latitude+","+location.longitude);
        if (ApiConfig.debugLog) Log.d(ApiConfig.waveformName, "ip address : " + location.city+","+location.country+","+location.latitude+","+location.longitude);

        if ((location.longitude.equals("0") == false)&&(location.latitude.equals("0") == false)) {
            AppPreferences.setLon(location.longitude);
            AppPreferences.setLat(location.latitude);
        }

        listener.onLocationResult(location);

    }

    /**
     * Queries geoPluginUrl on a new thread after a one-second wait. A non-200 status, or any
     * exception including one thrown inside parseGeoPluginJson, hands over to locateByIpApi, which
     * starts its own thread with its own delay.
     */
    public void locateByGeoPlugin()
    {
        new Thread() {
            public void run() {
                try {
                    /* sleep 1 second before check */
                    Thread.sleep(1000);
                    if (ApiConfig.debugLog) Log.d("TAG", "locateCityName_2 Thread start ");
                    HttpGet get=new HttpGet(geoPluginUrl);
                    HttpParams Params = new BasicHttpParams();
                    Params.setParameter("charset", "UTF-8");
                    HttpConnectionParams.setConnectionTimeout(Params, 2 * 1000);// 连接超时
                    HttpConnectionParams.setSoTimeout(Params, 1 * 1000);// 请求超时
                    DefaultHttpClient httpClient1 = new DefaultHttpClient(Params);
                    HttpResponse response = httpClient1.execute(get);
                    int ret_code = response.getStatusLine().getStatusCode();
                    if (ret_code == HttpStatus.SC_OK) {
                        String strIpData = EntityUtils.toString(response.getEntity());
                        if (ApiConfig.debugLog) Log.d("ip", "strIpData_2 = "+strIpData);
                        if (ApiConfig.debugLog) Log.d("TAG", "locateCityName_2 Thread HTTP_OK "+strIpData);
                        parseGeoPluginJson(strIpData);

                    }
                    else
                    {
                        locateByIpApi();
                        if (ApiConfig.debugLog) Log.d("TAG", "locateCityName_2 Thread HTTP_NOKOK: "+ret_code);
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                    //GeoPlugin failed, lookup using IpApi
                    locateByIpApi();
                    if (ApiConfig.debugLog) Log.d("TAG", "locateCityName_2 Thread Exception "+e.toString());
                }
            }
        }
                .start();

    }

    /**
     * Coordinates are kept as strings, with "0" meaning not yet known; the parse methods compare
     * against that default before saving to preferences.
     */
    public static class LocationInfo {
        public String country;
        public String city;
        public String latitude;
        public String longitude;
        public  LocationInfo(){
            country = "";
            city = "";
            latitude = "0";
            longitude = "0";
        };
    }
}
