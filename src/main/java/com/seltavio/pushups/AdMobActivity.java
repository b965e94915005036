/*
 * Acts as a launch step that sets up crash reporting and shared initialization, creates the static
 * banner ad view and starts loading an interstitial ad, then finishes. Normally it first opens
 * MainActivity with a backup-restore flag. When started with the "restart" extra, it only re-runs
 * setup. The constructor stores itself in a static field that getAdView uses as its context, so an
 * instance must exist before that method runs.
 */
package com.seltavio.pushups;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.seltavio.ads.AdUnitIds;
import com.seltavio.common.CommonInitializer;
import com.seltavio.common.ErrorLogger;
import com.seltavio.pushups.util.ActivityHelper;

public final class AdMobActivity extends Activity {
	
	/**
	 * Shared by all instances and created once; each getInterstitialAd call sends a new load
	 * request on the same object.
	 */
	private static InterstitialAd interstitialAd; 
	
	public static AdView adView;
	public static AdMobActivity instance;
	
	public AdMobActivity() {
		Log.e("AdmobActivity", "init");
		// Each new instance replaces the previous one here, and getAdView builds its banner with
		// whichever instance is current.
		instance = this;
	}
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("AdmobActivity", "onCreate");
		try {
			Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		ActivityHelper.installCrashHandler(this);
		// Both ads are set up here while this activity is still alive, since each uses it as its
		// context.
		getAdView();
		getInterstitialAd();
		try {
	        CommonInitializer.init(this);
		} catch (ExceptionInInitializerError ex) {
			// Common initialization failed; run the fallback setup steps
			ErrorLogger.logError(ex);
			ActivityHelper.storeAppContext(this);
			ActivityHelper.applyStoredLanguage(this);
			ActivityHelper.startCrashReporting(this);
			ActivityHelper.installCrashHandler(this);
		} catch (Throwable e) {
			ErrorLogger.logError(e);
		}
        Intent intent = getIntent();
        // A restart launch re-runs the setup above and then closes without opening MainActivity.
        if(intent != null && intent.getBooleanExtra("restart", false)) {
        	Log.e("AdmobActivity", "restart");
        	finish();
        } else {
        	boolean shouldBackup = true;
        	Intent i = new Intent(AdMobActivity.this, MainActivity.class);
			i.putExtra("ShouldBackupRestore", shouldBackup);
			startActivity(i);
			finish();
        }
	}

	public static AdView getAdView() {  
	    // Below API 9 nothing is created, and the current adView is returned as it is, which may
	    // be null.
	    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD){  
	        try{     
	            if(adView == null ) {
	                Log.e("AdmobActivity", "create adView");
	            	adView = new AdView(instance);  
	            	adView.setAdSize(AdSize.SMART_BANNER);
	            	adView.setAdUnitId(AdUnitIds.admobBannerUnitId);
	            }  
	        }catch(VerifyError e){  
	            e.printStackTrace();
	        } catch (Exception e) {
	        	e.printStackTrace();
			}
	    }  
	    return adView;
	}

	public final InterstitialAd getInterstitialAd() {
	    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD){  
	        try{    
	            if (interstitialAd == null) {
	    	    	interstitialAd = new InterstitialAd(this);
	    	    	interstitialAd.setAdUnitId(AdUnitIds.admobInterstitialUnitId);
	    	    	interstitialAd.setAdListener(new InterstitialAdListener(this));
	            }
	    	    // A load is requested even when the ad already existed, so repeated calls reload
	    	    // it.
	    	    AdRequest adRequest = new AdRequest.Builder().build(); 
	    	    interstitialAd.loadAd(adRequest);
	        }catch(Exception e){  
	            e.printStackTrace();
	        }catch(Error e){  
	            e.printStackTrace();
	        } 
	    }  
    	return interstitialAd;
	}
	
	/**
	 * Relaunches this activity with the "restart" extra set, so its onCreate repeats
	 * initialization and then finishes.
	 */
	public static final void restartFromActivity(Activity activity) {
		Log.e("AdmobActivity", "restart by orther activity");
		 final Intent intent = new Intent();
		 intent.putExtra("restart", true);
		 intent.setComponent(new ComponentName(activity.getApplicationContext(), AdMobActivity.class));
		 activity.startActivity(intent);
	}


}
