/*
 * Wraps the Google Mobile Ads objects for one banner, one interstitial and one rewarded video,
 * each built by its setup method on the first call and reused after that. The banner follows four
 * fields: a load is running, the view is in the layout, showing is allowed, and a retry timeout in
 * seconds. tickBanner starts a load only when no load is running, no banner is shown, showing is
 * allowed and the timeout has reached zero. The load listener then adds the view with the stored
 * margins and fades it in, and hideBanner fades it out and removes it. Interstitial and video
 * listener events are passed to the manager's response methods.
 */
package com.talrolio.engine.library;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.RewardedVideoAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Owns one banner AdView, one InterstitialAd and one RewardedVideoAd. Banner loads are started by
 * tickBanner, and a loaded banner is added to the layout only after showBanner has allowed it.
 */
public class AdvertProviderAdmob
{

	
	//----------------------------------------------------------------------------------------------
	public AdvertProviderAdmob(Context context, libActivity activity, AdvertManager advertManager)
	{
		// Both fields are static, so every instance shares them and this constructor overwrites
		// them.
		activity_ = activity;
		advertManager_ = advertManager;
		
		bannerAdView_ = null;
		bannerShown_ = false;
		bannerAllowedToShow_ = false;
		bannerAdLoading_ = false;
		// A zero timeout lets the first tick after showBanner start a load at once.
		bannerAdTimeout_ = 0.0f;
		
	}
	
	//----------------------------------------------------------------------------------------------
	public void setBannerArea(float left, float top, float right, float bottom )
	{
		// The values are cast to int when used as layout margins in pixels, so 12.7 becomes 12.
		marginLeft_ = left;
		marginTop_ = top;
		marginRight_ = right;
		marginBottom_ = bottom;
	}
	
	//----------------------------------------------------------------------------------------------
	public void setupBanners(String advertTitleID, boolean largeBanner)
	{

		// Only the first call builds a view; later calls with another ID or size are ignored until
		// stopBanners clears the view.
		if ( bannerAdView_ == null)
		{
			RequestConfiguration configuration =
					new RequestConfiguration.Builder()
							.setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
							.build();
			// The request configuration applies SDK-wide, so the G content rating also covers the
			// interstitial and video requests.
			MobileAds.setRequestConfiguration(configuration);

			MobileAds.initialize(activity_, new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {
					Log.i( TAG, "Mobile ads initialized");
				}
			});
			
			// stopBanners does not reset these flags, so without this a stale bannerShown_ of true
			// would stop tick from ever loading the new view.
			bannerShown_ = false;
			bannerAllowedToShow_ = false;
			bannerAdLoading_ = false;
			bannerAdTimeout_ = 0.0f;

			Log.i( TAG, "admob banner setup: about to create Adview ");
			
			AdSize size;
			
			if (largeBanner)
			{
				// FULL_BANNER is 468x60 dp and BANNER is 320x50 dp.
				size = AdSize.FULL_BANNER;
			}
			else
			{
				size = AdSize.BANNER;
			}

			try
			{
				bannerAdView_ = new AdView(activity_);
				if ( bannerAdView_ != null)
				{
					bannerAdView_.setAdUnitId(advertTitleID);
					bannerAdView_.setAdSize(size);
	
					bannerAdView_.setAdListener(new AdListener() {
	
					   @Override
					   public void onAdLoaded() {
						   super.onAdLoaded();
						   Log.d(TAG, "Banner onAdLoaded");
						   // Clearing the flag lets tick start another load if this one does not
						   // end in the banner being shown, for example when showing is not yet
						   // allowed.
						   bannerAdLoading_ = false;
	
						   if (null != bannerAdView_)
						   {
							   bannerAdView_.setVisibility(View.VISIBLE);
	
							   // Only a load that finishes while hidden and allowed adds the view;
							   // reloads of a banner already shown, such as refreshBanner, just
							   // update it in place.
							   if ((!bannerShown_) && (bannerAllowedToShow_))
							   {
								   Log.d(TAG, "Banner Ad loaded now showing");
								   
								   try
								   {
									   // Removing first avoids addView failing because the view
									   // already has a parent, and it also handles the first add
									   // when there is nothing to remove.
									   activity_.getRelativeParentLayout().removeView(bannerAdView_);
									   // The view fills the parent, and the margins from
									   // setBannerArea shrink it to the banner area.
									   RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
									   rp.setMargins((int)marginLeft_, (int)marginTop_, (int)marginRight_, (int)marginBottom_);
									   activity_.getRelativeParentLayout().addView(bannerAdView_, rp);
								   }
								   catch (Exception e)
								   {
			
								   }
								   // Set even if adding the view threw, so tick stops starting new
								   // loads either way.
								   bannerShown_ = true;
								   // A one-second fade from 0 to full alpha; fillAfter keeps it at
								   // full alpha, and hideBanner reads this animation to fade out
								   // from the current alpha.
								   AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
								   animation.setDuration(1000);
								   animation.setFillAfter(true);
								   animation.setStartTime(SystemClock.uptimeMillis());
								   bannerAdView_.setAnimation(animation);
							   }
						   }
					   }
	
					   @Override
					   public void onAdFailedToLoad(int errorCode) {
						   // Code to be executed when an ad request fails.
						   Log.d(TAG, "banner onAdFailedToLoad");
	
						   bannerAdLoading_ = false;
						   // Waits five seconds before the next tick-driven load; at dtS of 1/60
						   // that is about 300 ticks.
						   bannerAdTimeout_ = 5.0f;
					   }
					});
				}
			}
			catch (Exception e)
			{
				
			}
		}
	}
	
	//----------------------------------------------------------------------------------------------
	public void stopBanners()
	{
		if ( bannerAdView_ != null)
		{
			// Nulling after destroy makes every banner method skip until setupBanners builds a new
			// view.
			bannerAdView_.destroy();
			bannerAdView_ = null;
		}
	}
	
	//----------------------------------------------------------------------------------------------
	public void refreshBanner()
	{
		if ( bannerAdView_ != null)
		{
			Log.i( TAG, "AdvertRequestBanner");
			AdRequest adRequest = new AdRequest.Builder().build();
			// This path does not set bannerAdLoading_, so tick may start its own load while this
			// one is still running.
			bannerAdView_.loadAd(adRequest);
		}
	}
	
	//----------------------------------------------------------------------------------------------
	public void showBanner()
	{
		if ( bannerAdView_  != null)
		{
			// With no view yet, the call is dropped, so showBanner must come after setupBanners.
			bannerAllowedToShow_ = true;
		}
	}
	
	//----------------------------------------------------------------------------------------------
	public void tickBanner(float dtS)
	{
		if (bannerAdView_ != null)
		{
			// Clamped at zero; for example a timeout of 0.01 with dtS 0.016 becomes 0 rather than
			// -0.006.
			bannerAdTimeout_ = Math.max(0.0f, bannerAdTimeout_ - dtS);
			if ((!bannerAdLoading_) && (!bannerShown_) &&  bannerAllowedToShow_ && (bannerAdTimeout_ <= 0.0f))
			{
				bannerAdLoading_ = true;
				AdRequest adRequest = new AdRequest.Builder().build();
				Log.i( TAG, "Start to load banner ad");
				bannerAdView_.loadAd(adRequest);
				
			}
		}
	}
	
	//----------------------------------------------------------------------------------------------
	public void hideBanner()
	{
		// Clearing this flag stops tickBanner from loading again, and a load in flight from
		// showing, until showBanner is called.
		bannerAllowedToShow_ = false;
		if (( bannerAdView_ != null) && bannerShown_)
		{
			bannerShown_ = false;
			
			// Full alpha is used unless the fade-in is still running; for example, hiding 400 ms
			// into the one-second fade-in starts from about 0.4.
			float alpha = 1.0f;
			
			Animation animation = bannerAdView_.getAnimation();
			if (animation != null)
			{
				Transformation transformation = new Transformation();
				if (true == animation.getTransformation(SystemClock.uptimeMillis(), transformation))
				{
					alpha = transformation.getAlpha();
				}
			}
			
			AlphaAnimation hideAnimation = new AlphaAnimation(alpha, 0.0f);
			hideAnimation.setDuration(1000);
			hideAnimation.setFillAfter(true);
			bannerAdView_.startAnimation(hideAnimation);
			
			// The Handler binds to the calling thread's looper, which is the UI thread when the
			// manager posts hideBanner. The one-second delay matches the fade-out.
			new Handler().postDelayed(new Runnable()
			{

				@Override
				public void run() 
				{
					// stopBanners may have destroyed and cleared the view during the delay, and a
					// banner shown again since then stays.
					if ((null != bannerAdView_) && !bannerShown_)
					{
						try
						{
							Log.i( TAG, "Hiding advert");
							bannerAdView_.setVisibility(View.GONE);
							activity_.getRelativeParentLayout().removeView(bannerAdView_);
						}
						catch (Exception e)
						{
	
						}
					}
				}
			}, 1000);			
			
		}
	}
	
	//----------------------------------------------------------------------------------------------
	public void setupInterstitials(String advertTitleID)
	{
		// Built once; later calls, including ones with a different ID, keep the first ad and its
		// unit ID.
		if (interstitialAd_ == null)
		{
			interstitialAd_ = new InterstitialAd(activity_);
			interstitialAd_.setAdUnitId(advertTitleID);

			interstitialAd_.setAdListener(new AdListener() {

			   @Override
			   public void onAdLoaded() {
				   // Code to be executed when an ad finishes loading.
				   Log.i( TAG, "Interstitial  loaded");
				   advertManager_.interstitialLoadResponse(true, AdvertManager.AdvertProviderType.ADVERT_PROVIDER_ADMOB);
			   }

			   @Override
			   public void onAdFailedToLoad(int errorCode) {
				   // Code to be executed when an ad request fails.
				   String reason = "";
				   // Codes are mapped to text only for the log; any other code logs an empty
				   // reason.
				   switch(errorCode)
				   {
					   case 0:
						   reason = "Internal error";
						   break;
					   case 1:
						   reason = "Invalid request";
						   break;
					   case 2:
						   reason = "Network Error";
						   break;
					   case 3:
						   reason = "No fill";
						   break;
				   }
				   
				   Log.i( TAG, "Failed to load interstitial " + reason);

				   advertManager_.interstitialLoadResponse(false, AdvertManager.AdvertProviderType.ADVERT_PROVIDER_ADMOB);
				   
			   }

			   @Override
			   public void onAdOpened() {
				   // Code to be executed when the ad is displayed.
				   Log.i( TAG, "Ad opened");
				   advertManager_.interstitialStartingToDisplayResponse(AdvertManager.AdvertProviderType.ADVERT_PROVIDER_ADMOB);
				   
			   }

			   @Override
			   public void onAdClosed() {
				   // Code to be executed when the interstitial ad is closed.
				   Log.i( TAG, "Ad closed");
				   advertManager_.interstitialClosedResponse(AdvertManager.AdvertProviderType.ADVERT_PROVIDER_ADMOB);
			   }
			});			
		}
	}
	

	//----------------------------------------------------------------------------------------------
	public void requestInterstitial()
	{
		// An ad that is already loaded gets an immediate true response instead of a new request.
		// With no InterstitialAd set up, nothing happens and no response is sent.
		if ( (interstitialAd_ != null) && (!interstitialAd_.isLoaded()))
		{
			Log.i( TAG, "requesting interstitialAd");
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitialAd_.loadAd(adRequest);
		}
		else
		if (interstitialAd_ != null && (interstitialAd_.isLoaded()))
		{
			advertManager_.interstitialLoadResponse(true, AdvertManager.AdvertProviderType.ADVERT_PROVIDER_ADMOB);
		}
	}
	
	//----------------------------------------------------------------------------------------------
	public boolean showInterstitial()
	{
		boolean shown = false;
		
		// Not loaded means no show and a false result, which lets the manager try its secondary
		// slot.
		if ((interstitialAd_ != null) && (interstitialAd_.isLoaded()))
		{
			interstitialAd_.show();
			shown = true;
		}
		
		return shown;
	}
	
	//----------------------------------------------------------------------------------------------
	public boolean isInterstitialLoaded()
	{
		return (interstitialAd_ != null) && interstitialAd_.isLoaded();
	}
	
	//----------------------------------------------------------------------------------------------
	public void setupVideos(String advertTitleID)
	{
		// Created once, like the interstitial. Later calls with a different ID are ignored.
		if (rewardedVideoAd_ == null)
		{
			rewardedVideoAd_ = new RewardedVideoAd(activity_);
			rewardedVideoAd_.setAdUnitId(advertTitleID);
			rewardedVideoAd_.setListener(new RewardedVideoAd.Listener() {

			   @Override
			   public void onLoaded() {
				   advertManager_.videoCachedResponse(AdvertManager.AdvertProviderType.ADVERT_PROVIDER_ADMOB);
			   }

			   @Override
			   public void onStarted() {
				   // Cleared at each start so a reward from an earlier video is not carried over.
				   videoRewarded_ = false;
				   advertManager_.videoStartingResponse(AdvertManager.AdvertProviderType.ADVERT_PROVIDER_ADMOB);
			   }

			   @Override
			   public void onRewarded() {
				   // onClosed reads this to tell a completed reward from an early close.
				   videoRewarded_ = true;
			   }

			   @Override
			   public void onCompleted() {
				   advertManager_.videoCompletedResponse(AdvertManager.AdvertProviderType.ADVERT_PROVIDER_ADMOB);
			   }

			   @Override
			   public void onClosed() {
				   // Closed before the reward means the player cancelled early. The next video is
				   // loaded at once.
				   advertManager_.videoClosedResponse(!videoRewarded_, AdvertManager.AdvertProviderType.ADVERT_PROVIDER_ADMOB);
				   // Reloading on every close keeps a video ready for the next playVideo call.
				   rewardedVideoAd_.loadAd(new AdRequest.Builder().build());
			   }
			});
			// The first load starts at once so a video can be ready before playVideo is called.
			rewardedVideoAd_.loadAd(new AdRequest.Builder().build());
		}
	}
	
	//----------------------------------------------------------------------------------------------
	public void playVideo(boolean playWithSound)
	{
		// If no video has finished loading, the call does nothing and no response reaches the
		// manager.
		if ((rewardedVideoAd_ != null) && rewardedVideoAd_.isLoaded())
		{
			rewardedVideoAd_.show(!playWithSound);
		}
	}
	
	//------------------------------------------------------------------------------
	private static final String TAG = "advertProviderAdmob";
	private static libActivity activity_ = null;
	/**
	 * Static like activity_, so the manager set by the most recent constructor receives the events
	 * of every instance.
	 */
	private static AdvertManager advertManager_;
	private AdView bannerAdView_;
	private boolean bannerShown_;
	private boolean bannerAllowedToShow_;
	private boolean bannerAdLoading_;
	private float bannerAdTimeout_;
	private InterstitialAd interstitialAd_;
	private RewardedVideoAd rewardedVideoAd_;
	private boolean videoRewarded_;
	private float marginLeft_, marginTop_, marginRight_, marginBottom_;
}
