/*
 * Bridges a Unity game to the Tapdaq Android SDK through static methods that the Unity side calls.
 * InitiateTapdaq turns a comma-separated type string into the static enabledCreativeTypes list and
 * then initializes the SDK on the UI thread. FetchNativeAd maps integer codes to an aspect ratio
 * and size, fetches a native ad, and writes its two images to storage through saveToFile. It hands
 * the ad's fields back as one "<>"-joined string. Each fetched ad is kept in nativeAdList, and the
 * index sent back with it is what SendNativeImpression and SendNativeClick later take to find that
 * ad.
 */
package com.landanex.TapdaqUnityPlugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.NativeAd;
import com.tapdaq.sdk.NativeAspectRatio;
import com.tapdaq.sdk.NativeSize;
import com.tapdaq.sdk.Tapdaq;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class TapdaqUnity extends UnityPlayerActivity {
	
	/**
	 * Read only by getActivity, which falls back to UnityPlayer.currentActivity while this is
	 * null.
	 */
	public static Activity _activity = null;
	/**
	 * Both this and sizeToFetch are set by FetchNativeAd's switches; because they are static, an
	 * unmatched unit or size code keeps the previous call's value, or null before any match.
	 */
	static NativeAspectRatio aspectRatioToFetch;
	static NativeSize sizeToFetch;
	/**
	 * LogCenter writes to the log only while this is true.
	 */
	static boolean debugging = false;
	static String TAG = "Tapdaq Unity Android";	
	/**
	 * Index the next stored native ad will take in nativeAdList; FetchNativeAd sends it as the
	 * last field and then increments it, so the two stay equal while only that method changes
	 * them.
	 */
	public static int nativePointer = 0;
	/**
	 * Holds every successfully fetched native ad in fetch order; the pointer handed to Unity
	 * indexes into it.
	 */
	private static List<NativeAd> nativeAdList = new ArrayList<NativeAd>();
	public static String applicationSavePath = "";

	/**
	 * Filled by SetEnabledTypes and copied to an array at initialization; it is only appended to,
	 * so repeated calls add more entries, duplicates included.
	 */
	static List<CreativeType> enabledCreativeTypes = new ArrayList<CreativeType>();
	
	/**
	 * Receives either the "<>"-joined ad string or "_FAILED" from FetchNativeAd.
	 */
	public interface NativeAdFetchListener{
		void onFetchFinished(String content);
	}
	
	public static Callbacks m_Callback;
	 
    /**
     * Delivers msg to the FetchFailed method of the Unity object named TapdaqV1.
     */
    public static void SendUnityMessage(String msg) {
   	    UnityPlayer.UnitySendMessage("TapdaqV1", "FetchFailed", msg);
	    }

	 public static void SetDataPath(Context ctx, String path){
		 LogCenter("setting data path");
		 applicationSavePath = path;
	 }

	 /**
	  * The enabled types are copied into an array before posting, so the Runnable sees the list as
	  * it stood at this call; the configuration caps cached adverts at 4.
	  */
	 public static void InitiateTapdaq(final Activity act, final String app_id, final String client_key, String _types,
										final int freq, final int duration, final boolean testModeEnabled){
		 LogCenter("Initializing Tapdaq");
		 SetEnabledTypes(_types);
		 LogCenter("Enabled types set");
		 final CreativeType[] convertedList = new CreativeType[enabledCreativeTypes.size()];
		 LogCenter("convert list init");
		 enabledCreativeTypes.toArray(convertedList);
		 LogCenter("enabled array created");

		 // Initialization is posted rather than run here, so it happens later on act's UI thread
		 // and this method returns before the SDK is set up.
		 act.runOnUiThread(new Runnable(){
			 public void run() {
				 Tapdaq.tapdaq().initializeWithConfiguration()
						 .withTestAdvertsEnabled(testModeEnabled)
						 .withFrequencyCapping(freq, duration)
						 .withMaxNumberOfCachedAdverts(4)
						 .withCreativeTypesSupport(convertedList)
						 .initialize(app_id, client_key, act, new Callbacks(UnityPlayer.currentActivity.getApplicationContext()));
			 }
		 });
		 
		 
	 }
	 
	 /**
	  * Each comma-separated token is matched exactly, case included; empty tokens and unknown
	  * names are skipped, so "interstitialPortrait,,foo" adds only INTERSTITIAL_PORTRAIT.
	  */
	 public static void SetEnabledTypes(String types){
		 LogCenter("Setting enabled types");		 
		  String[] splitTypes = types.split(",");
		  for(String s: splitTypes) {
			  if(!s.equals("")) {
        // Newsfeed and strip names map portrait to WIDE and landscape to TALL constants, while
        // fullscreen names map portrait to TALL and landscape to WIDE.
        if (s.equals("interstitialLandscape")) {
          		enabledCreativeTypes.add(CreativeType.INTERSTITIAL_LANDSCAPE);
        } else if (s.equals("interstitialPortrait")) {
          		enabledCreativeTypes.add(CreativeType.INTERSTITIAL_PORTRAIT);
        } else if (s.equals("nativeSquareLarge")) {
          		enabledCreativeTypes.add(CreativeType.SQUARE_LARGE);
        } else if (s.equals("nativeSquareMedium")) {
          		enabledCreativeTypes.add(CreativeType.SQUARE_MEDIUM);
        } else if (s.equals("nativeSquareSmall")) {
          		enabledCreativeTypes.add(CreativeType.SQUARE_SMALL);
        } else if (s.equals("nativeNewsfeedPortraitLarge")) {
          		enabledCreativeTypes.add(CreativeType.NEWSFEED_WIDE_LARGE);
        } else if (s.equals("nativeNewsfeedPortraitMedium")) {
          		enabledCreativeTypes.add(CreativeType.NEWSFEED_WIDE_MEDIUM);
        } else if (s.equals("nativeNewsfeedPortraitSmall")) {
          		enabledCreativeTypes.add(CreativeType.NEWSFEED_WIDE_SMALL);
        } else if (s.equals("nativeNewsfeedLandscapeLarge")) {
          		enabledCreativeTypes.add(CreativeType.NEWSFEED_TALL_LARGE);
        } else if (s.equals("nativeNewsfeedLandscapeMedium")) {
          		enabledCreativeTypes.add(CreativeType.NEWSFEED_TALL_MEDIUM);
        } else if (s.equals("nativeNewsfeedLandscapeSmall")) {
          		enabledCreativeTypes.add(CreativeType.NEWSFEED_TALL_SMALL);
        } else if (s.equals("nativeFullscreenPortraitLarge")) {
          		enabledCreativeTypes.add(CreativeType.FULLSCREEN_TALL_LARGE);
        } else if (s.equals("nativeFullscreenPortraitMedium")) {
          		enabledCreativeTypes.add(CreativeType.FULLSCREEN_TALL_MEDIUM);
        } else if (s.equals("nativeFullscreenPortraitSmall")) {
          		enabledCreativeTypes.add(CreativeType.FULLSCREEN_TALL_SMALL);
        } else if (s.equals("nativeFullscreenLandscapeLarge")) {
          		enabledCreativeTypes.add(CreativeType.FULLSCREEN_WIDE_LARGE);
        } else if (s.equals("nativeFullscreenLandscapeMedium")) {
          		enabledCreativeTypes.add(CreativeType.FULLSCREEN_WIDE_MEDIUM);
        } else if (s.equals("nativeFullscreenLandscapeSmall")) {
          		enabledCreativeTypes.add(CreativeType.FULLSCREEN_WIDE_SMALL);
        } else if (s.equals("nativeStripPortraitLarge")) {
          		enabledCreativeTypes.add(CreativeType.STRIP_WIDE_LARGE);
        } else if (s.equals("nativeStripPortraitMedium")) {
          		enabledCreativeTypes.add(CreativeType.STRIP_WIDE_MEDIUM);
        } else if (s.equals("nativeStripPortraitSmall")) {
          		enabledCreativeTypes.add(CreativeType.STRIP_WIDE_SMALL);
        } else if (s.equals("nativeStripLandscapeLarge")) {
          		enabledCreativeTypes.add(CreativeType.STRIP_TALL_LARGE);
        } else if (s.equals("nativeStripLandscapeMedium")) {
          		enabledCreativeTypes.add(CreativeType.STRIP_TALL_MEDIUM);
        } else if (s.equals("nativeStripLandscapeSmall")) {
          		enabledCreativeTypes.add(CreativeType.STRIP_TALL_SMALL);
        }
			}
		  }

	 }
	 
	 
	 /**
	  * Display is left entirely to the SDK, with act as the host activity.
	  */
	 public static void ShowInterstitial(final Activity act){
		 LogCenter("Native android show interstitial");
		 Tapdaq.tapdaq().displayInterstitial(act);
	 }
	 
	 private Activity getActivity() {  
		 if (_activity != null) {  
			 return _activity;  
		 }  
		 return UnityPlayer.currentActivity;  
	 }	 
	 
	 public static void LogCenter(String msg){
		 if(debugging){
			Log.i(TAG, msg); 
		 }
	 }
	 
	 public static void GetAspectRatio(CreativeType type){
		 type.toString().split("_");
	 }
	 
		/**
		 * unit picks the aspect ratio, orientation 0 taking the first form and any other value the
		 * transposed one: unit 1 gives 2X1 with orientation 0 and 1X2 with orientation 1, while
		 * unit 0 is 1X1 either way.
		 */
		public static void FetchNativeAd(int unit, int size, int orientation, NativeAdFetchListener listener){
			               
			    switch(unit){
			    case 0:
			    	aspectRatioToFetch = NativeAspectRatio._1X1;
			    	break;
			    case 1:
			    	if(orientation == 0)
			    		aspectRatioToFetch = NativeAspectRatio._2X1;
			    	else
			    		aspectRatioToFetch = NativeAspectRatio._1X2;
			    	break;
			    case 2:
			    	if(orientation == 0)
			    		aspectRatioToFetch = NativeAspectRatio._2X3;
			    	else
			    		aspectRatioToFetch = NativeAspectRatio._3X2;
			    	break;
			    case 3:
			    	if(orientation == 0)
			    		aspectRatioToFetch = NativeAspectRatio._5X1;
			    	else
			    		aspectRatioToFetch = NativeAspectRatio._1X5;
			    	break;	    
			    }

			    
				// size codes 0, 1 and 2 map to SMALL, MEDIUM and LARGE.
				switch(size){
				case 0:
					sizeToFetch = NativeSize.SMALL;
					break;
				case 1:
					sizeToFetch = NativeSize.MEDIUM;
					break;
				case 2:
					sizeToFetch = NativeSize.LARGE;
					break;
				}
				
				LogCenter("Fetching Native ad");
				// The returned ad is used immediately; a null result takes the failure branch
				// below.
				NativeAd nativeAd = Tapdaq.tapdaq().fetchNativeAd(UnityPlayer.currentActivity.getApplicationContext(), aspectRatioToFetch, sizeToFetch, new Callbacks(UnityPlayer.currentActivity.getApplicationContext()));
				LogCenter("Finished fetch");
				if(nativeAd != null){
					// Both images go to fixed file names, so each fetch overwrites the previous
					// ad's files; a failed write puts an empty path into the string.
					String iconSavePath = saveToFile(applicationSavePath, nativeAd.getIconImage(), "tdIcon.png");
					String savePath = saveToFile(applicationSavePath, nativeAd.getImage(), "tdImage.png");
					// The string that follows carries 27 fields: the 15 ad properties, then unit,
					// size, icon path, orientation and image path mixed with fixed placeholder
					// text, and last the index this ad will occupy in nativeAdList.
					LogCenter("Saved images to file");
					// Ad fields joined with "<>" so the Unity side can split them back apart
					String nativeAdObject = String.format("%s<>%s<>%s<>%s<>%s<>%s<>%s<>%s<>%s<>%s<>%s<>%s<>%s<>%s<>%s<>%s<>%s<>%s<>%s<>%s<>%s<>%s<>%s<>%s<>%s<>%s<>%s",
							nativeAd.getApplicationId(), nativeAd.getTargetingId(), nativeAd.getSubscriptionId(), nativeAd.getAppName(), nativeAd.getDescription(), nativeAd.getButtonText(), nativeAd.getDeveloperName(), nativeAd.getAgeRating(), nativeAd.getAppSize(), nativeAd.getAverageReview(), nativeAd.getTotalReviews(), nativeAd.getCategory(), nativeAd.getAppVersion(), nativeAd.getPrice(), nativeAd.getCurrency(), String.valueOf(unit), String.valueOf(size), "Url undefined", iconSavePath, "Tapdaq", String.valueOf(orientation), "creativeResolution", "1", "1", "Url undefined", savePath, String.valueOf(nativePointer));
					LogCenter("Returning Native Ad");
					if(listener != null)
						listener.onFetchFinished(nativeAdObject);
			    
					// The ad is stored only after the listener returns, and nativePointer advances
					// with it, so the first ad's string ends in 0 and the ad sits at index 0.
					nativeAdList.add(nativeAd);
					nativePointer += 1;
				} else {
					// On a null ad the listener gets "_FAILED" and Unity's TapdaqV1 object also
					// receives an _UnexpectedErrorHandler message.
					if(listener != null)
						listener.onFetchFinished("_FAILED");
					UnityPlayer.UnitySendMessage("TapdaqV1", "_UnexpectedErrorHandler",
							"Unable to fetch Native ad (Null)");
				}
			}


	    /**
	     * pointer is the last field of the string FetchNativeAd produced; the size check only
	     * tells whether any ad has been stored.
	     */
	    public static void SendNativeImpression(int pointer, Context ctx){
	    	if (nativeAdList.size() > 0){
	    	NativeAd _nAd = nativeAdList.get(pointer);
	    	_nAd.triggerDisplay(ctx);
	    	}
	    	else
	    		Log.i(TAG, "Error: This native ad has not been prepared, no impressions or clicks will be sent");
	    }

	    public static void SendNativeClick(int pointer, Context ctx){
	    	if (nativeAdList.size() > 0){
	    	LogCenter("SendingClick");
	    	NativeAd _nAd = nativeAdList.get(pointer);	    	
	    	LogCenter(String.valueOf(pointer));
	    	LogCenter(_nAd.getDescription());
	    	// The click is triggered with Unity's current activity rather than ctx.
	    	_nAd.triggerClick(UnityPlayer.currentActivity);
	    	}
	    	else
	    		Log.i(TAG, "Error: This native ad has not been prepared, no impressions or clicks will be sent");

	    }
	 
	    /**
	     * Prefers the external storage root when it is mounted, otherwise the device data
	     * directory.
	     */
	    public static String getSavePath(){
	    	String sdCard = "";
	    	LogCenter("Fetching Save Path");
	    	if(hasSDCard()){
	    		sdCard = getSDCardPath();
	    	} else {
	    		sdCard = Environment.getDataDirectory().getAbsolutePath();
	    	}
	    	return sdCard;
	    }
	 
		public static boolean hasSDCard(){
			String status = Environment.getExternalStorageState();
			// Only MEDIA_MOUNTED counts; a read-only mount returns false.
			if(status.equals(Environment.MEDIA_MOUNTED)){
				return true;
			}
			return false;
		}
	 
		public static String getSDCardPath(){
			File path = Environment.getExternalStorageDirectory();
			return path.getAbsolutePath();
		}
	 
	    /**
	     * The filepath argument is replaced by getSavePath(). When writing fails, an empty path is
	     * returned, so a caller never receives a path to a file that was not written.
	     */
	    public static String saveToFile(String filepath, Bitmap bmp, String name) {
	        // A null bmp throws inside this try and is caught like an I/O failure, so the result
	        // is an empty path.
	        try {
	            filepath = getSavePath();
	            File file = new File(filepath, name);
	            // try-with-resources closes the stream whether or not compress succeeds.
	            try (FileOutputStream fOut = new FileOutputStream(file)) {
	                // PNG is lossless, so the quality value 95 has no effect.
	                bmp.compress(Bitmap.CompressFormat.PNG, 95, fOut);
	                fOut.flush();
	            }
	        } catch (Exception e) {
	        	LogCenter("An Error occured with image saving");
	        	StringWriter sw = new StringWriter();
	        	e.printStackTrace(new PrintWriter(sw));
	        	LogCenter(sw.toString());
	        	return "";
	        } 
	        LogCenter("Saved To File");
	        // For example, external storage at /storage/emulated/0 and name tdIcon.png give
	        // /storage/emulated/0/tdIcon.png.
	        return filepath + File.separator + name;
	    }	

    
}
