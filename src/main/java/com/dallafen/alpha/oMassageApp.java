/*
 * Application subclass that stores itself and its application context in static fields when the
 * platform creates it, so other code can reach both through static getters. It also holds shared
 * static logo and version values and a list of activities passed to addActivity.
 */
package com.dallafen.alpha;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.syvimex.usermanual.ManualDatabase;

import java.util.LinkedList;
import java.util.List;

public class oMassageApp extends Application
{
	public ManualDatabase manual;
	public static Bitmap logo;	
	public static String version;
	public static int versionCode;
	
	private Context context;	
	private List<Activity> activities = new LinkedList<Activity>();
	
	private static Context appContext ;
	private static oMassageApp instance;
	
	public static Context getAppContext() {
		return appContext;
	}		
	public static oMassageApp getInstance() {
		 
		if (instance == null) {
			instance = new oMassageApp();
		}
		return instance;
	}	
    public void addActivity(Activity activity) {  
        activities.add(activity);  
    }
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public Bitmap getLogo(){return logo;}
	public String getVersion(){return version;}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set here so that getInstance and getAppContext return the platform-created object once
		// onCreate has run.
		instance = this;
		appContext = this.getApplicationContext();
	}
	
}
