/*
 * Forwards advert requests from the game side to one AdMob provider, which the constructor builds,
 * keeping one provider-type slot per advert kind so each call can decide whether to dispatch. A
 * setup call must run first: it fills the banner, video or interstitial slot, and until then the
 * show, hide, play, tick and request calls do nothing. Interstitials have a primary and a
 * secondary slot, and request and show try them in that order. Most calls are posted to the
 * activity's UI thread, but tick, setBannerArea, stopVideos and stopInterstitials run on the
 * caller's thread.
 */
package com.talrolio.engine.library;

import android.content.Context;
import android.util.Log;

/**
 * Routes banner, interstitial and rewarded video calls to a provider chosen by type. Only the AdMob
 * provider is ever created, so every other type does nothing when dispatched. Provider events are
 * passed on to the native static callbacks below.
 */
public class AdvertManager
{
	//------------------------------------------------------------------------------
	public enum AdvertProviderType
	{
		ADVERT_PROVIDER_NONE,
		ADVERT_PROVIDER_ADMOB,
		ADVERT_PROVIDER_AMAZON,
		ADVERT_PROVIDER_VUNGLE,
		ADVERT_PROVIDER_CHARTBOOST,
	};
	
	//----------------------------------------------------------------------------------------------
	public AdvertManager(Context context, libActivity activity)
	{
		// activity_ is a static field, so each new manager replaces the activity that every
		// instance posts its UI work to.
		activity_ = activity;
		
		// The provider gets this reference and calls the response methods below on it when its
		// adverts load, open or close.
		advertManager_ = this;

		// Every slot starts at NONE, so tick and the banner, interstitial and video calls do
		// nothing until a setup call picks a provider.
		bannerProviderType_ = AdvertProviderType.ADVERT_PROVIDER_NONE;
		interstitialPrimaryProviderType_ = AdvertProviderType.ADVERT_PROVIDER_NONE;
		interstitialSecondaryProviderType_ = AdvertProviderType.ADVERT_PROVIDER_NONE;
		videoProviderType_ = AdvertProviderType.ADVERT_PROVIDER_NONE;
		
		// Only the wrapper is built here; the banner view, interstitial and rewarded video are
		// created later by the provider's setup methods.
		providerAdmob_ = new AdvertProviderAdmob(context, activity, advertManager_);
	}
	
	//----------------------------------------------------------------------------------------------
	public void pause()
	{
		
	}
	
	//----------------------------------------------------------------------------------------------
	public void resume()
	{
		
	}	
	
	//----------------------------------------------------------------------------------------------
	public void tick(float dtS)
	{
		// Each tick lets the provider count down its banner retry timer and start a load when one
		// is due, but only while the banner slot holds AdMob.
		if (bannerProviderType_ == AdvertProviderType.ADVERT_PROVIDER_ADMOB)
		{ 
			if (providerAdmob_ != null)
			{
				providerAdmob_.tickBanner(dtS);
			}
		}
	}
	
	//----------------------------------------------------------------------------------------------
	public boolean onBackPressed()
	{
		// Always false, so adverts never take the back press from the rest of the activity.
		return false;

	}
	
	//----------------------------------------------------------------------------------------------
	public void setupBanners(final String providerID, final  String advertTitleID, final boolean largeBanner)
	{
		// run on the UI thread
		activity_.runOnUiThread(new Runnable()
		{
			public void run()
			{
				
				// String.matches tests the whole string as a regex, so only exactly "admob" picks
				// the provider; for example "Admob" or "admob1" leaves the slot unchanged. A null
				// providerID throws a NullPointerException inside the posted runnable.
				if (providerID.matches("admob") && (providerAdmob_ != null))
				{
					bannerProviderType_ = AdvertProviderType.ADVERT_PROVIDER_ADMOB;
					providerAdmob_.setupBanners(advertTitleID, largeBanner);
				}
			}
		}
		);	
		
	}
	
	//----------------------------------------------------------------------------------------------
	public void stopBanners()
	{
		// run on the UI thread
		activity_.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The slot is reset even when no provider call was made, so later show, hide and
				// refresh calls do nothing until setupBanners runs again.
				if (bannerProviderType_ == AdvertProviderType.ADVERT_PROVIDER_ADMOB)
				{
					if (providerAdmob_ != null)
					{
						providerAdmob_.stopBanners();
					}
				}
				
				bannerProviderType_ = AdvertProviderType.ADVERT_PROVIDER_NONE;
			}
		}
		);

	}
	
	//----------------------------------------------------------------------------------------------
	public void setBannerArea(float left, float top, float right, float bottom )
	{
		// Neither posted nor gated by the banner slot, so margins can be stored before
		// setupBanners; they are applied the next time a loaded banner is added to the layout.
		if (providerAdmob_ != null)
		{
			providerAdmob_.setBannerArea(left, top, right, bottom);
		}
	}
	
	//----------------------------------------------------------------------------------------------
	public void refreshBanner()
	{
		// run on the UI thread
		activity_.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Log.i( TAG, "AdvertRefreshBanner");
				// Refresh goes straight to a load request and skips the allowed-to-show and
				// retry-timeout checks that tick applies.
				if (bannerProviderType_ == AdvertProviderType.ADVERT_PROVIDER_ADMOB)
				{
					if (null != providerAdmob_)
						providerAdmob_.refreshBanner();
				}
			}
		}
		);	
		
	}
	
	//----------------------------------------------------------------------------------------------
	public void showBanner()
	{
		// run on the UI thread
		activity_.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// This only lets the banner appear; the view is added to the layout when a load
				// finishes, which tick starts on a later frame.
				if (bannerProviderType_ == AdvertProviderType.ADVERT_PROVIDER_ADMOB)
				{
					if (null != providerAdmob_)
					{
						providerAdmob_.showBanner();
					}
				}
			}
		}
		);	
		
	}
	
	//----------------------------------------------------------------------------------------------
	public void hideBanner()
	{
		// run on the UI thread
		activity_.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (bannerProviderType_ == AdvertProviderType.ADVERT_PROVIDER_ADMOB)
				{
					if (null != providerAdmob_)
					{
						providerAdmob_.hideBanner();
					}
				}
			}
		}
		);	
		

	}
	
	//----------------------------------------------------------------------------------------------
	public void setupVideos(final String providerID, final String advertTitleID)
	{
		// run on the UI thread
		activity_.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The same exact-match rule as setupBanners: any other ID leaves the video slot
				// unchanged.
				if (providerID.matches("admob") && (providerAdmob_ != null))
				{
					videoProviderType_ = AdvertProviderType.ADVERT_PROVIDER_ADMOB;
					providerAdmob_.setupVideos(advertTitleID);
				}
			}
		}
		);
	}
	
	//----------------------------------------------------------------------------------------------
	public void stopVideos()
	{
		// Only the slot is cleared; the provider keeps its rewarded video, so playVideo is ignored
		// until setupVideos sets the slot again.
		videoProviderType_ = AdvertProviderType.ADVERT_PROVIDER_NONE;
	}
	
	//----------------------------------------------------------------------------------------------
	public void playVideo(final boolean playWithSound)
	{
		// run on the UI thread
		activity_.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if ((videoProviderType_ == AdvertProviderType.ADVERT_PROVIDER_ADMOB) && (providerAdmob_ != null))
				{
					providerAdmob_.playVideo(playWithSound);
				}
			}
		}
		);
	}
	
	//----------------------------------------------------------------------------------------------
	public void setInterstitialProvider(AdvertProviderType providerType)
	{
		// Fills the primary slot first, then the secondary, and ignores the type once both are
		// set. For example, two setupInterstitials calls with "admob" put AdMob in both slots, so
		// the fallback below asks the same provider twice.
		if (interstitialPrimaryProviderType_ == AdvertProviderType.ADVERT_PROVIDER_NONE)
		{
			interstitialPrimaryProviderType_ = providerType;
		}
		else
		if (interstitialSecondaryProviderType_ == AdvertProviderType.ADVERT_PROVIDER_NONE)
		{
			interstitialSecondaryProviderType_ = providerType;
		}
	}
	

	
	//----------------------------------------------------------------------------------------------
	public void setupInterstitials(String providerID, String advertTitleID, String appsFlyerAppID)
	{
		// run on the UI thread
		activity_.runOnUiThread(new Runnable()
			{
				public void run()
				{
	
					// A non-matching providerID leaves both slots unchanged, but a matching one
					// fills a slot on every call, even when the provider already exists.
					if (providerID.matches("admob") && (providerAdmob_ != null))
					{
						setInterstitialProvider(AdvertProviderType.ADVERT_PROVIDER_ADMOB);
						providerAdmob_.setupInterstitials(advertTitleID);
					}

				}
			}
		 );
	}
	
	//----------------------------------------------------------------------------------------------
	public void stopInterstitials()
	{
		// Only the slots are cleared; the provider keeps its InterstitialAd, so the next setup
		// call fills the primary slot again.
		interstitialPrimaryProviderType_ = AdvertProviderType.ADVERT_PROVIDER_NONE;
		interstitialSecondaryProviderType_ = AdvertProviderType.ADVERT_PROVIDER_NONE;
	}
	
	//----------------------------------------------------------------------------------------------
	public boolean isInterstitialLoaded()
	{
		// AdMob is the only provider, so either slot holding it answers from its interstitial.
		if (((interstitialPrimaryProviderType_ == AdvertProviderType.ADVERT_PROVIDER_ADMOB) || (interstitialSecondaryProviderType_ == AdvertProviderType.ADVERT_PROVIDER_ADMOB)) && (providerAdmob_ != null))
		{
			return providerAdmob_.isInterstitialLoaded();
		}
		return false;
	}
	
	//----------------------------------------------------------------------------------------------
	public boolean requestInterstitialFromProvider(AdvertProviderType providerType)
	{
		// True whenever the type is AdMob and the provider exists, even if the provider has no
		// interstitial to load. So the caller's fallback runs only when the primary slot holds
		// another type or NONE.
		boolean requested = false;
		
		if (providerType == AdvertProviderType.ADVERT_PROVIDER_ADMOB)
		{
			if (providerAdmob_ != null)
			{
				providerAdmob_.requestInterstitial();
				requested = true;
			}
		}
		
		return requested;
	}
	
	//----------------------------------------------------------------------------------------------
	public void requestInterstitial()
	{
		// run on the UI thread
		activity_.runOnUiThread(new Runnable()
			{
				public void run()
				{
					Log.d( TAG, "advertRequestInterstitial");
					// Example: primary NONE and secondary AdMob gives false from the primary, so
					// the secondary is asked; primary AdMob returns true and the secondary is
					// never tried.
					boolean requested = requestInterstitialFromProvider(interstitialPrimaryProviderType_);
					
					if (!requested)
					{
						if (interstitialSecondaryProviderType_ != AdvertProviderType.ADVERT_PROVIDER_NONE)
						{
							requestInterstitialFromProvider(interstitialSecondaryProviderType_);
						}				
					}
				}
			}
		 );

	}
	
	//----------------------------------------------------------------------------------------------
	public boolean showInterstitialFromProvider(AdvertProviderType providerType)
	{
		// Unlike the request path, this is true only when a loaded ad was actually shown.
		boolean shown = false;
		
		if (providerType == AdvertProviderType.ADVERT_PROVIDER_ADMOB)
		{
			if (providerAdmob_ != null)
			{
				shown = providerAdmob_.showInterstitial();
			}
		}
		
		return shown;
	}
	
	//----------------------------------------------------------------------------------------------
	public void showInterstitial()
	{
		// run on the UI thread
		activity_.runOnUiThread(new Runnable()
			{
				public void run()
				{
					Log.d( TAG, "advertShowInterstitial");
					// Example: both slots hold AdMob and no ad is loaded, so the primary returns
					// false and the secondary asks the same provider, which also returns false.
					// Nothing is shown, and no response goes back to native code.
					boolean shown = showInterstitialFromProvider(interstitialPrimaryProviderType_);
					
					if (!shown)
					{
						if (interstitialSecondaryProviderType_ != AdvertProviderType.ADVERT_PROVIDER_NONE)
						{
							showInterstitialFromProvider(interstitialSecondaryProviderType_);
						}		
					}
				}
			}
		 );
	}
	
	//----------------------------------------------------------------------------------------------
	public void interstitialStartingToDisplayResponse(AdvertProviderType providerType)
	{
		// The provider type is dropped here and in each response below, so the native side cannot
		// tell providers apart.
		nativeInterstitialStartingToDisplayResponse();
	}
	
	//----------------------------------------------------------------------------------------------
	public void interstitialClosedResponse(AdvertProviderType providerType)
	{
		nativeInterstitialClosedResponse();
	}
	
	//----------------------------------------------------------------------------------------------
	public void interstitialLoadResponse(boolean result, AdvertProviderType providerType)
	{
		// result is true both when a new ad loads and when requestInterstitial finds one already
		// loaded.
		nativeInterstitialLoadResponse(result);
	}
	
	//----------------------------------------------------------------------------------------------
	public void videoCachedResponse(AdvertProviderType providerType)
	{
		nativeVideoCachedResponse();
	}
	
	//----------------------------------------------------------------------------------------------
	public void videoStartingResponse(AdvertProviderType providerType)
	{
		nativeVideoStartingResponse();
	}
	
	//----------------------------------------------------------------------------------------------
	public void videoClosedResponse(boolean cancelledEarly, AdvertProviderType providerType)
	{
		// cancelledEarly comes from the provider and is true when the video closed before a reward
		// was given.
		nativeVideoClosedResponse(cancelledEarly);
	}
	
	//----------------------------------------------------------------------------------------------
	public void videoCompletedResponse(AdvertProviderType providerType)
	{
		nativeVideoCompletedResponse();
	}
		
	//----------------------------------------------------------------------------------------------
	public static native void nativeInterstitialStartingToDisplayResponse();
	/**
	 * Bound through JNI to native code, so calling any of these before the native library is
	 * loaded throws UnsatisfiedLinkError.
	 */
	public static native void nativeInterstitialClosedResponse();
	public static native void nativeInterstitialLoadResponse(boolean result);
	
	public static native void nativeVideoCachedResponse();
	public static native void nativeVideoStartingResponse();
	public static native void nativeVideoClosedResponse(boolean cancelledEarly);
	public static native void nativeVideoCompletedResponse();	
	
	//------------------------------------------------------------------------------
	private static final String TAG = "advertManager";
	/**
	 * Static, so it is shared by all instances and set by the most recent constructor.
	 */
	private static libActivity activity_ = null;
	private AdvertManager advertManager_;
	/**
	 * Package-private slots; NONE means the matching calls do nothing.
	 */
	AdvertProviderType bannerProviderType_;
	AdvertProviderType interstitialPrimaryProviderType_;
	AdvertProviderType interstitialSecondaryProviderType_;
	AdvertProviderType videoProviderType_;
	AdvertProviderAdmob providerAdmob_;
}
