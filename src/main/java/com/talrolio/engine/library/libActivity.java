/*
 * Bridges a native game engine library and the Android activity lifecycle, keeping one activity
 * instance and its helpers in static fields so native code can reach platform services through
 * static methods. onCreate starts the native side, passes it flag strings and asks which
 * orientation it prefers, then creates the audio, input, purchase, online and advert managers. The
 * GL surface view and an overlay layout are made lazily when the game first resumes. Lifecycle and
 * window focus callbacks pause and resume the GL view, the managers and a 500 ms UI timer. Most
 * static helpers forward to one manager and return a neutral value when it is null, while file,
 * texture and telemetry helpers move bytes between Android storage and native streams.
 */
package com.talrolio.engine.library;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.OrientationEventListener;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * All managers and views sit in static fields so the static entry points used by native code can
 * reach them without holding an instance.
 */
public class libActivity extends Activity {
	private static final String TAG = "engine_library";
	/**
	 * Set in onCreate. Every static helper that dereferences it needs onCreate to have run first.
	 */
	private static libActivity activity_;
	/**
	 * Wall-clock milliseconds of the last update() call. Both update() and sleepIfFrameCapped()
	 * measure elapsed time from this value.
	 */
	private long lastTimeCount_;
	/**
	 * Target frames per second. onCreate sets it to 0, which turns the limiter in
	 * sleepIfFrameCapped off until setFrameRateLock is called.
	 */
	private static int frameRateLock_;
	/**
	 * When true, several helpers return an empty string, false or 0 without calling platform APIs.
	 * It starts false.
	 */
	private static boolean minimizeJavaCalls_;
	/**
	 * Seconds between the last two update() calls, passed on to the advert manager's tick.
	 */
	protected float timePassed_;
	public static PurchaseManager purchaseManager_;
	static OnlineManager onlineManager_;
    /**
     * At most one web view overlay is kept here: startWebView replaces it and endWebView destroys
     * and clears it.
     */
    static WebView webView_;
	static InputManager inputManager_;
	static AudioSystem audioSystem_;
	/**
	 * Full-size overlay added above the GL view by createGLViewIfNeeded. It is null until then, so
	 * the web view and progress wheel helpers do nothing before the first resume.
	 */
	static RelativeLayout matchParentLayout_;
	private static ProgressBar progressBar_ = null;
	/**
	 * Set only in onCreate, from the device model name.
	 */
	private static boolean amazonStreambox_ = false;
	private static EngineGLSurfaceView GLView_;
	private static BitmapFactory.Options bitmapOptionsNonPremult_;
	private static AdvertManager advertManager_;
	/**
	 * Becomes portrait or landscape in onCreate. The -1 it starts with makes every orientation
	 * check below skip setRequestedOrientation.
	 */
	private static int requiredScreenOrientation_ = -1;

	static {
		// Runs once when the class loads, before any native method on this class can be called. A
		// missing library throws UnsatisfiedLinkError and the class fails to load.
		System.loadLibrary("ogg");
		System.loadLibrary("vorbis");
		System.loadLibrary("game_ndk_library");
	}

	//return the layout that is positioned over the gl view
	RelativeLayout getRelativeParentLayout() {
        return matchParentLayout_;
	}

	boolean isAmazonStreambox() {
		return amazonStreambox_;
	}
	
	/**
	 * Native state is set up first, because the flag passing and the orientation query below call
	 * into it. The managers are then built in a fixed order. The GL view is not made here;
	 * resumeGameInternal creates it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate " + getIntent() + " this=" + this);
		super.onCreate(savedInstanceState);

		activity_ = this;
		// Installs a process-wide handler for uncaught exceptions on any thread.
		Thread.setDefaultUncaughtExceptionHandler(new DefaultUncaughtExceptionHandler());
		// These flags are static and can keep values from an earlier instance, so they are reset
		// here.
		userRequestedQuit_ = false;
		windowHasFocus_ = true;
		
		GLView_ = null;
        lastTimeCount_ = System.currentTimeMillis();
        frameRateLock_ = 0;

        Log.i(TAG, "NativeInit");
        nativeInit ();
        Log.i(TAG, "NativeInitDone");
		
		Bundle b = getIntent().getExtras();

		//give native code an empty string to start with
		nativePassFlags("");
		
		//are we running on an amazon streambox
		Log.v(TAG, "Model = " + android.os.Build.MODEL);
		Log.v(TAG, "SDK_INT = " + android.os.Build.VERSION.SDK_INT);
		// A model name containing "bueller" or "AFT" sets the streambox flag. In that case the
		// intent's ANDROID_FLAGS extra is never read.
		if (android.os.Build.MODEL.contains("bueller") || android.os.Build.MODEL.contains("AFT")) {
			nativePassFlags("AMAZONSTREAMBOX_VERSION");
			amazonStreambox_ = true;
		} else if(b != null) {
			//add flags to native code
			String flags = b.getString("ANDROID_FLAGS");

			if(flags != null) nativePassFlags(flags);
		}

		// Portrait unless native code prefers landscape. This value is applied again in onRestart,
		// onPause, onResume and whenever window focus returns.
		requiredScreenOrientation_ = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		if(nativeDoesPreferLandscape())
			requiredScreenOrientation_ = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

		// The test is always true at this point, so the activity starts with an unspecified
		// orientation and takes the required one only in the later lifecycle callbacks.
		if(requiredScreenOrientation_ >= 0)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		
		//turn full screen mode on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		bitmapOptionsNonPremult_ = new BitmapFactory.Options();

		audioSystem_ = new AudioSystem(this, this);
        Log.i(TAG, "audioSystem created");

		//create and setup the input manager
		inputManager_ = new InputManager(this, this);
        Log.i(TAG, "inputManager created");

		// Setup runs right after construction, before the purchase, online and advert managers
		// exist.
		inputManager_.setup();
		
		//setup external purchases
		purchaseManager_ = new PurchaseManager(this, this);
		Log.i(TAG, "purchaseManager created");
		
		//create the setup online manager
		onlineManager_ = new OnlineManager(this, this);
		Log.i(TAG, "onlineManager created");

		//create the ads manager
		advertManager_ = new AdvertManager(this, this);

		// Starts passing device rotation angles to native code.
		setupOrientationCheck();

		Log.i(TAG, "onCreate complete");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	/**
	 * Stores the new intent so later getIntent() calls return it instead of the launching one.
	 */
	@Override
	public void onNewIntent(Intent i) {
		super.onNewIntent(i);
		setIntent(i);
	}
	
	EngineGLSurfaceView getSurfaceView() { return GLView_; }

	/**
	 * A Handler made without a looper argument binds to the thread that builds the activity, so
	 * the update task runs on the UI thread.
	 */
	private Handler updateTimeHandler_ = new Handler();
	
    /**
     * Pending posts are removed first, so repeated calls from the resume paths leave a single
     * chain whose first run comes 500 ms later.
     */
    public void startTimer() {
        updateTimeHandler_.removeCallbacks(mUpdateTimeTask);
        updateTimeHandler_.postDelayed(mUpdateTimeTask, 500);
    }

    public void stopTimer() {  
        updateTimeHandler_.removeCallbacks(mUpdateTimeTask);
    }
    
    /**
     * Posts itself again every 500 ms until stopTimer removes it, and keeps running even while
     * GLView_ is null.
     */
    private Runnable mUpdateTimeTask = new Runnable() {  
        public void run() {
        	//call a ui update on the gl view(NOTE:only the UI thread can do these calls on the gl view)
        	if(GLView_ != null) {
        		GLView_.updateUI();
        	}
        	updateTimeHandler_.postDelayed(this, 500);
        }  
    };
    
    /**
     * Called from onDestroy before the managers are closed.
     */
    public native void nativeDone();
	private native void nativeInit();
	private native boolean nativeDoesPreferLandscape();
	private static native void nativeHandleAlertOption(int optionIndex);
	private native boolean  nativeHandleMenu();
	private native boolean nativeHandleBack();
	private native void nativeSetOrientationDegrees(int orientation);
	private native void nativePassFlags(String flags);
	/**
	 * Hands native code a whole buffer as its input file stream; openAsset and openPlayerDataAsset
	 * both use it.
	 */
	public static native void nativeIFStream(byte [] buffer, int bytes);
	/**
	 * Size first, then read: savePlayerDataAsset asks for the size and passes nativeOFStreamRead a
	 * buffer of exactly that length.
	 */
	public static native int  nativeOFStreamSize();
	public static native void nativeOFStreamRead(byte [] buffer);
	public static native void nativeTextureData(int [] buffer, int width, int height, int components);
	public static native boolean nativeTextureFromStringCallback(byte [] buffer, int textWidth, int textHeight, int bitmapWidth, int bitmapHeight);
	
	/**
	 * A cap of 0 or less turns the frame limiter off.
	 */
	public static void setFrameRateLock(int frameCap) {
		frameRateLock_ = frameCap;
	}

    /**
     * Meant to be called after a frame's work, since it measures from the time update() stored.
     * With a cap of 30 the budget is 1000/30 = 33 ms; if 10 ms have passed it sleeps 33 - 10 - 3 =
     * 20 ms in 1 ms steps, reading the clock after each one. With 31 ms passed the 3 ms margin
     * leaves -1, so it returns at once. An interrupt ends the wait early.
     */
    public void sleepIfFrameCapped() {
    	if(frameRateLock_ > 0) {
			long thisTimeCount = System.currentTimeMillis();
			long timeSinceStarted = thisTimeCount - lastTimeCount_;
			int timeToSleep = 1000/frameRateLock_;

			//subtract the time taken to render a frame
			if(timeSinceStarted < timeToSleep) {
				timeToSleep -= (int)timeSinceStarted;
				//leave a little time spare
				timeToSleep -= 3;

				if(timeToSleep > 0) {
					long curTime = thisTimeCount;
					long endTime = thisTimeCount + timeToSleep;
					while(curTime < endTime) {
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							return;
						}
						curTime = System.currentTimeMillis();
					}
				}
			}
    	}
    }
    
	/**
	 * Called at the start of each frame. It computes timePassed_ in seconds (16 ms gives 0.016)
	 * and resets the time base. A quit asked for through exitGame is carried out here, before
	 * input polling and advert ticks.
	 */
	public void update() {
		long thisTimeCount = System.currentTimeMillis();
    	timePassed_ = (float)(thisTimeCount - lastTimeCount_)/1000.0f;
    	lastTimeCount_ = thisTimeCount;

		if(userRequestedQuit_) {
			//user requested quit and we have our event, so now we call the regular quit
			Log.i(TAG, "Finish");
			// With the view reference gone, runOnRenderThread and the view helpers become no-ops.
			GLView_ = null;
			finish();
			return;
		}

		//check for gamepad input
		if(inputManager_ != null)
    		inputManager_.poll();

    	//tick adverts manager
    	if(advertManager_ != null) {
    		advertManager_.tick(timePassed_);
    	}
	}
	
	/**
	 * API level 11 and up use GLES 2. canPreserveGLcontext applies the same test.
	 */
	public static boolean isUsingGL2() {
		if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.HONEYCOMB)
			return true;
		return false;
	}

	public static boolean canPreserveGLcontext() {
		if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.HONEYCOMB)
			return true;
		return false;
	}

	//only use SoundPool for sound effects on OS versions before Lollipop
	public static boolean shouldUseSoundPoolForSounds() {
		if(Build.VERSION.SDK_INT  < Build.VERSION_CODES.LOLLIPOP)
			return true;
		return false;
	}

    /**
     * Runs on every resume. The null check keeps it to a single view, and a pending quit blocks
     * creation. The overlay layout is added after setContentView so it sits above the GL view.
     */
    void createGLViewIfNeeded() {
		if((GLView_ == null) && (!userRequestedQuit_)) {
	        Log.i(TAG, "creating engingGLSurfaceView");

			//create the GL view that the engine will render to
	        GLView_ = new EngineGLSurfaceView(this, this, isUsingGL2());
	        GLView_.setZOrderOnTop(false);
			setContentView(GLView_); 

			//create a layer that is match parent and no flags, it is good for adding view below GL view or overlays on top of it
			matchParentLayout_ = new RelativeLayout(activity_);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			matchParentLayout_.setLayoutParams(layoutParams);
			activity_.getWindow().addContentView(matchParentLayout_, layoutParams);

	        Log.i(TAG, "createGLViewIfNeeded completed");
		}
	}
    
    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();

		//restore the correct orientation
		if(requiredScreenOrientation_ >= 0)
			setRequestedOrientation(requiredScreenOrientation_);
    }

	/**
	 * Shared by onPause and focus loss. The timer stops first, so no further updateUI calls are
	 * posted while the view is paused.
	 */
	protected void pauseGameInternal() {

		Log.i(TAG, "pauseGameInternal");
		 	
		stopTimer();
		
		//pause the gl view
		if(GLView_ != null) {
			GLView_.onPause();
		}

		Log.i(TAG, "Finished pauseGameInternal");
	}
	
	/**
	 * Shared by onResume and focus gain. It creates the view on first use, resumes it, then
	 * restarts the UI timer.
	 */
	protected void resumeGameInternal() {

		Log.i(TAG, "resumeGameInternal");

		createGLViewIfNeeded();

		//resume the gl view
		if(GLView_ != null) {
			GLView_.onResume();
		}
		
		startTimer();
	}
    
	/**
	 * Pauses input, online and advert managers before the GL view, and calls super.onPause last.
	 */
	@Override
	protected void onPause() {

		Log.i(TAG, "onPause");

		//restore the correct orientation
		if(requiredScreenOrientation_ >= 0) {
			Log.i(TAG, "setRequestedOrientation");

			setRequestedOrientation(requiredScreenOrientation_);
			
			Log.i(TAG, "after setRequestedOrientation");
		}
		
    	if(inputManager_ != null)
    		inputManager_.pause();

    	//pause online manager
    	if(onlineManager_ != null)
    		onlineManager_.pause();

    	//pause adverts
    	if(advertManager_ != null) {
    		advertManager_.pause();
    	}

		Log.i(TAG, "pausing from onPause");

		//pause
		pauseGameInternal();

		super.onPause();
	}
	
	/**
	 * Starts true so the first onResume resumes the game without waiting for a focus event.
	 */
	private boolean windowHasFocus_ = true;
	/**
	 * Losing focus pauses only the GL view and the timer, not the managers that onPause handles.
	 * Gaining focus resumes the game even if onResume already did; the view is not made twice and
	 * the timer still runs as one chain.
	 */
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {	

		Log.i(TAG, "onWindowFocusChanged " + hasFocus);			

		super.onWindowFocusChanged(hasFocus);
		
		if(hasFocus) {
			//restore the correct orientation
			if(requiredScreenOrientation_ >= 0) {
				setRequestedOrientation(requiredScreenOrientation_);
			}
			resumeGameInternal();

		} else {
			//pause the game as we could be being interupted
			Log.i(TAG, "pausing game from windowFocusChanged");
			pauseGameInternal();
		}
		windowHasFocus_ = hasFocus;
	}
	
	@Override
    protected void onResume() {

		Log.i(TAG, "onResume ");
		super.onResume();

		//restore the correct orientation
		if(requiredScreenOrientation_ >= 0)
			setRequestedOrientation(requiredScreenOrientation_);

		// Without focus, resuming waits for onWindowFocusChanged(true).
		if (windowHasFocus_)
			resumeGameInternal();

    	if(inputManager_ != null)
    		inputManager_.resume();
    	
    	//resume adverts
    	if(advertManager_ != null) {
    		advertManager_.resume();
    	}
	}
   
	/**
	 * Created in setupOrientationCheck and disabled in onDestroy.
	 */
	OrientationEventListener orientationListener_ = null;
   
	/**
	 * Native teardown runs before the purchase, online and input managers are closed.
	 */
	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");

		//turn off the orientation check
		if(orientationListener_ != null)
			orientationListener_.disable();

		nativeDone();
		
		GLView_ = null;

		if(purchaseManager_ != null)
			purchaseManager_.close();
		if(onlineManager_ != null)
			onlineManager_.close();
		if(inputManager_ != null)
			inputManager_.close();

	    super.onDestroy();
	}

	/**
	 * Queues the runnable on the GL thread through the view. With no view the runnable is dropped
	 * and never runs.
	 */
	public void runOnRenderThread(Runnable runnable) {
		if(GLView_ != null)
			GLView_.queueEvent(runnable);
	}

	/**
	 * If the purchase manager consumes the result, the base class never sees it. The online
	 * manager receives every result either way.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//let the purchase manager handle the result first
		if(purchaseManager_ == null || !purchaseManager_.onActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);

		if(onlineManager_ != null)
			onlineManager_.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Back presses go to adverts first, then native code; the default back action, which finishes
	 * the activity, runs only if both decline.
	 */
	@Override
	public void onBackPressed() {
		//adverts get the first chance to handle back
		if(advertManager_ != null && advertManager_.onBackPressed())
			return;

		if(!nativeHandleBack())
			super.onBackPressed();
	}
	
	private static boolean userRequestedQuit_;
	/**
	 * Only sets a flag; update() finishes the activity on its next call.
	 */
	public static void exitGame() {
		//request we do a quit
		userRequestedQuit_ = true;
	}
	
	/**
	 * Returns true, so a menu is shown, only when native code did not handle the menu key.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		return !nativeHandleMenu(); 
	}

	/**
	 * Does nothing until the GL view exists.
	 */
	public static void systemUILowProfile(boolean dim) {
		if(GLView_ != null)
			GLView_.setDimUI(dim);
	}

	public static void systemChangeToFullscreenImmersive() {
		if(GLView_ != null)
			GLView_.changeToFullscreenImmersive();
	}

	/**
	 * The audio wrappers return false or 0 when there is no audio system, the same result a caller
	 * gets from a failed play or load.
	 */
	public static boolean musicPlay(String name, boolean looping) {
		if(audioSystem_ != null)
			return audioSystem_.musicPlay(name, looping);
		return false;
	}

	public static void musicPause() {
		if(audioSystem_ != null)
			audioSystem_.musicPause();
	}

	public static void musicResume() {
		if(audioSystem_ != null)
			audioSystem_.musicResume();
	}

	public static void musicStop() {
		if(audioSystem_ != null)
			audioSystem_.musicStop();
	}

	public static void musicVolume(float volume) {
		if(audioSystem_ != null)
			audioSystem_.musicVolume(volume);
	}

	public static int soundLoad(String name, int priority) {
		if(audioSystem_ != null)
			return audioSystem_.soundLoad(name, priority);
		return 0;
	}

	public static void soundUnload(int soundId) {
		if(audioSystem_ != null)
			audioSystem_.soundUnload(soundId);
	}

	public static int soundPlay(int soundId, float volume, float pitch) {
		if(audioSystem_ != null)
			return audioSystem_.soundPlay(soundId, volume, pitch);
		return 0;
	}

	public static void soundStop(int streamId) {
		if(audioSystem_ != null)
			audioSystem_.soundStop(streamId);
	}

	public static void soundVolume(int streamId, float volume) {
		if(audioSystem_ != null)
			audioSystem_.soundVolume(streamId, volume);
	}

	public static boolean voicePlay(String name, boolean looping) {
		if(audioSystem_ != null)
			return audioSystem_.voicePlay(name, looping);
		return false;
	}

	public static void voiceStop() {
		if(audioSystem_ != null)
			audioSystem_.voiceStop();
	}

	public static void voicePause() {
		if(audioSystem_ != null)
			audioSystem_.voicePause();
	}

	public static void voiceResume() {
		if(audioSystem_ != null)
			audioSystem_.voiceResume();
	}

	public static void voiceVolume(float volume) {
		if(audioSystem_ != null)
			audioSystem_.voiceVolume(volume);
	}

	public static boolean videoPlay(String name) {
		if(audioSystem_ != null)
			return audioSystem_.videoPlay(name);
		return false;
	}

	public static boolean enableVisualizer(boolean enable) {
		if(audioSystem_ != null)
			return audioSystem_.enableVisualizer(enable);
		return false;
	}

	/**
	 * Reads the whole asset into memory, sized by available(), and passes it to native code. An
	 * asset that cannot be opened gives false and a log line.
	 */
	public static boolean openAsset (String name) {
		AssetManager assetManager = activity_.getAssets();
		try {
			InputStream input = assetManager.open (name);
			int size = input.available ();
			byte[] buffer = new byte[size];
			input.read(buffer);
			input.close ();
					
			nativeIFStream (buffer, size);
			return true;
		} catch (IOException e) {
			Log.v(TAG, "openAsset fail " + name);
			return false;
		}
    }
	
	/**
	 * Works like openAsset but reads from the app's private files folder; a missing file gives
	 * false without logging.
	 */
	public static boolean openPlayerDataAsset (String name) {
		try {
			FileInputStream input = activity_.openFileInput(name);
			int size = input.available ();
			byte[] buffer = new byte[size];
			input.read(buffer);
			input.close ();
					
			nativeIFStream (buffer, size);
			return true;
		} catch (IOException e) {
			return false;
		}
    }
	
	/**
	 * Reports whether the file is absent afterwards, so a name that never existed also gives true.
	 */
	static public boolean deletePlayerDataAsset(String name) {
		activity_.deleteFile(name);
		return !activity_.getFileStreamPath(name).exists();
	}
	
	/**
	 * Copies native output into a private file, replacing earlier content (mode 0 is
	 * MODE_PRIVATE). A size of 0 writes nothing and still returns true; only an IOException gives
	 * false.
	 */
	public static boolean savePlayerDataAsset (String name) {
		try
		{
			int size = nativeOFStreamSize ();
			if(size > 0)
			{
				byte[] buffer = new byte[size];
				nativeOFStreamRead(buffer);
				FileOutputStream output = activity_.openFileOutput(name, 0);
				try {
					output.write(buffer);
					output.flush();
				} finally {
					output.close ();
				}
			}
		}
        catch (IOException e) { Log.v(TAG, "savePlayerDataAsset fail"); return false;}
        
        return true;
	}
	
	/**
	 * Both names are resolved under the app files folder; the result is File.renameTo's.
	 */
	public static boolean renamePlayerDataAsset(String oldName, String newName) {
		if(minimizeJavaCalls_) return false;
		
		Log.v(TAG, "renamePlayerDataAsset " + oldName + " " + newName);
		File file = new File(activity_.getFilesDir(), oldName);
		file.setWritable(true);
		File file2 = new File(activity_.getFilesDir(), newName);
		file2.setWritable(true);
		return file.renameTo(file2);
	}
	
	//convert loaded data into raw pixel values
	public static boolean convertLoadedTextureToPixels( byte[] fileData) {
			// Decodes with default options. getPixels fills packed ARGB ints with a row stride
			// equal to the width, and the component count passed on is 4 when the bitmap has
			// alpha, else 3.
			Bitmap bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);

			//get the bitmap size
			int bitmapW = bitmap.getWidth();
			int bitmapH = bitmap.getHeight();
			
			//process the bitmap
			if(bitmapW > 0 && bitmapH > 0) {
				// A 256 by 128 image gives 32768 ints.
				int imageData[] = new int[bitmapW*bitmapH];

				bitmap.getPixels(imageData, 0, bitmapW, 0, 0, bitmapW, bitmapH);

				int bytesPerPixel = bitmap.hasAlpha() ? 4 : 3;
				nativeTextureData(imageData, bitmapW, bitmapH, bytesPerPixel);
				return true;
			}
		return false;
	}

	/**
	 * sizes must hold at least two entries, width then height. The conversion goes through the GL
	 * view's renderer, so GLView_ must already exist.
	 */
	public static int convertLoadedTextureToGLTexture(int textureSlot, byte[] fileData, int [] sizes) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
		sizes[0] = bitmap.getWidth();
        sizes[1] = bitmap.getHeight();
		return GLView_.GetRenderer().convertBitmapToGLTexture(bitmap);
	}

	/**
	 * The VIEW intent is started on the UI thread; nothing happens when minimizeJavaCalls_ is set.
	 */
	public static void openURL(final String url) {
		if(minimizeJavaCalls_) return;
		
        activity_.runOnUiThread(new Runnable() {
            public void run() {
                Log.i(TAG, "Opening URL " + url);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity_.startActivity(browserIntent);
            }
        });
	}
	
	/**
	 * Returns the three-letter ISO 639-2 language code of the default locale.
	 */
	public static String getLanguageString() {
		String language = "";
		if(minimizeJavaCalls_) return language;

		Log.v(TAG, "User Language = " + Locale.getDefault().getISO3Language());
		language = Locale.getDefault().getISO3Language();
		return language;
	}
	
	/**
	 * Returns the default locale's country code, which can be empty.
	 */
	public static String getCountryString() {
		String country = "";
		if(minimizeJavaCalls_) return country;

		Log.v(TAG, "User country = " + Locale.getDefault().getCountry());
		country = Locale.getDefault().getCountry();
		return country;
	}
	
	public static boolean isXperia() {
		if(minimizeJavaCalls_) return false;
		return InputManager.isXperia();
	}
	
	public static boolean xperiaAreXOkeysSwapped() {
		if(minimizeJavaCalls_) return false;
		return InputManager.xperiaAreXOkeysSwapped();
	}
	
	/**
	 * Float margins are cut to whole pixels inside the overlay. Nothing happens when the overlay
	 * does not exist yet.
	 */
	public static void startWebView(final String url, final float leftMargin, final float topMargin, final float rightMargin, final float bottomMargin) {
		activity_.runOnUiThread(new Runnable() {
            public void run() {
            	if(matchParentLayout_ != null) {
    	            // A web view that is still shown is removed first.
    	            endWebView();
    	            webView_ = new WebView(activity_);
    	            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    	            
    	            layoutParams.setMargins((int)leftMargin, (int)topMargin, (int)rightMargin, (int)bottomMargin);
    	            matchParentLayout_.addView(webView_, layoutParams);
    	            // The page starts at 85 percent scale.
    	            webView_.setInitialScale(85);
		            webView_.loadUrl(url);
            
		            // Returning false keeps followed links inside this view instead of handing
		            // them to a browser.
		            webView_.setWebViewClient(new WebViewClient() {
		                @Override
		                public boolean shouldOverrideUrlLoading(WebView view, String url) {
		                    view.loadUrl(url);
		                    return false;
		                }
		            });
	            }
            }
        });
	}
	
	/**
	 * runOnUiThread runs the action at once when already on the UI thread, so the call inside
	 * startWebView removes the old view before the new one is added.
	 */
	public static void endWebView() {
		activity_.runOnUiThread(new Runnable() {
            public void run() {
            	if(webView_ != null) {
            		if(matchParentLayout_ != null) {
    	            	matchParentLayout_.removeView(webView_);
            		}
    	            webView_.destroy();
    	            webView_ = null;
            	}
            }
        });
	}

	/**
	 * The purchase wrappers forward to the purchase manager; without one they do nothing, return
	 * false or return an empty price.
	 */
	public static boolean purchaseIsSupported() {
		if(purchaseManager_ != null) {
			return purchaseManager_.isPurchaseSupported();
		}
		return false;
	}

	public static void purchaseStart(String serviceName, String publicKey) {
		if(purchaseManager_ != null)
			purchaseManager_.start(serviceName, publicKey);
	}
	
	public static void purchaseItem(String skuName) {
		if(purchaseManager_ != null)
			purchaseManager_.purchase(skuName);
	}

	public static void purchaseRestoreMissingPurchases() {
		if(purchaseManager_ != null)
			purchaseManager_.restoreMissingPurchases();

	}
	
	public static void purchaseConsumeItem(String itemName) {
		if(purchaseManager_ != null)
			purchaseManager_.consumeItem(itemName);
	}
	
	public static void purchaseClearItemList() {
		if(purchaseManager_ != null)
			purchaseManager_.clearItemList();
	}

	public static void purchaseAddItemToList(String itemName) {
		if(purchaseManager_ != null)
			purchaseManager_.addItemToList(itemName);
	}

	public static boolean purchaseQueryItemListDetails() {
		if(purchaseManager_ != null)
			return purchaseManager_.queryItemListDetails();
		return false;
	}
	
	public static String purchaseGetItemPrice(String itemName) {
		if(purchaseManager_ != null)
			return purchaseManager_.getItemPrice(itemName);
		return "";
	}
	
	public static void onlineSetupLeaderboardsAchievements(String networkName) {
		if(onlineManager_ != null)
			onlineManager_.start(networkName);
	}

	/**
	 * Returns the string "null", not a null reference, when there is no online manager.
	 */
	public static String onlineGetCurrentLeaderboardsAchievementsProvider() {
		if(onlineManager_ != null)
			return onlineManager_.getCurrentLeaderboardsAchievementsProvider();
		else
			return "null";
	}

	public static boolean onlineAreLeaderboardsAchievementsSupported() {
		if(onlineManager_ != null)
			return onlineManager_.areLeaderboardsAchievementsSupported();
		return false;
	}

	public static boolean onlineHasUserAcceptedProviderTerms() {
		if(onlineManager_ != null)
			return onlineManager_.hasUserAcceptedProviderTerms();
		return false;
	}

	public static void onlineAskUserToAcceptProviderTerms() {
		if(onlineManager_ != null)
			onlineManager_.askUserToAcceptProviderTerms();
	}

	public static void onlineShowLeaderboards() {
		if(onlineManager_ != null)
			onlineManager_.showLeaderboards();
	}

	public static void onlineShowLeaderboard(String leaderBoardId) {
		if(onlineManager_ != null)
			onlineManager_.showLeaderboard(leaderBoardId);
	}

	public static void onlineSetLeaderboardScore(String leaderBoardId, int score) {
		if(onlineManager_ != null)
			onlineManager_.setLeaderboardScore(leaderBoardId, score);
	}

	public static void onlineShowAchievements() {
		if(onlineManager_ != null)
			onlineManager_.showAchievements();
	}

	public static void onlineUnlockAchievement(String achievementId) {
		if(onlineManager_ != null)
			onlineManager_.unlockAchievement(achievementId);
	}

	public static void onlineRetrieveLeaderboardTopScores(String leaderboardId, int numberWanted, boolean socialWanted, boolean asPercentage, int timeIndex) {
		if(onlineManager_ != null)
			onlineManager_.retrieveLeaderboardTopScores(leaderboardId, numberWanted, socialWanted, asPercentage, timeIndex);
	}

	public static void onlineRetrieveLeaderboardScoresAroundPlayer(String leaderboardId, int numberAboveAndBelowWanted, boolean socialWanted, boolean asPercentage, int timeIndex) {
		if(onlineManager_ != null)
			onlineManager_.retrieveLeaderboardScoresAroundPlayer(leaderboardId, numberAboveAndBelowWanted, socialWanted, asPercentage, timeIndex);
	}
	
	public static void onlineSetSignInMessages(String signInMessage, String signInFailedMessage, String signOutMessage) {
		if(onlineManager_ != null)
			onlineManager_.setSignInMessages(signInMessage, signInFailedMessage, signOutMessage);
	}

	public static boolean onlineIsSignedIn() {
		if(onlineManager_ != null) {
			return onlineManager_.isSignedIn();
		}
		return false;
	}

	public static void onlineSignIn(boolean connectToServices) {
		if(onlineManager_ != null) {
			onlineManager_.signIn(connectToServices);
		}
	}

	public static void onlineSignOut() {
		if(onlineManager_ != null) {
			onlineManager_.signOut();
		}
	}

	/**
	 * Like the provider query, gives the string "null" when there is no online manager.
	 */
	public static String onlineGetSignedInUsername() {
		if(onlineManager_ != null) {
			return onlineManager_.getSignedInUsername();
		}
		return "null";
	}

	/**
	 * The second argument passed on is always true; saving below does the same.
	 */
	public static boolean onlineLoadFromCloud( String key ) {
		if(onlineManager_ != null) {
			return onlineManager_.loadFromCloud(key, true);
		}
		return false;
	}

	public static void onlineSaveToCloud(String key, String dataString, String description) {
		if(onlineManager_ != null) {
			onlineManager_.saveToCloud(key, dataString, description, true);
		}
	}

	public static boolean onlineAnyExternalCloudChanges() {
		if(onlineManager_ != null) {
			return onlineManager_.anyExternalCloudChanges();
		}
		return false;
	}

	public static void onlinePreferAchievementNotificationsAtTop() {
		if(onlineManager_ != null) {
			onlineManager_.preferAchievementNotificationsAtTop();
		}
	}
	public static void onlinePreferAchievementNotificationsAtBottom() {
		if(onlineManager_ != null) {
			onlineManager_.preferAchievementNotificationsAtBottom();
		}
	}
	
	/**
	 * Append writer, or null while telemetry is off or after the file failed to open.
	 */
	private static FileWriter telemetryWriter_ = null;

	public static void telemetryStart(String filePathName) {
		// A name without a folder is in the app's files folder. Events are dropped until the file
		// is open.
		File file = new File(filePathName);
		// "events.txt" has no parent folder, so it lands in the files folder, while
		// "/data/tmp/events.txt" is used as given. Append mode keeps lines from earlier runs.
		if(file.getParent() == null)
			file = new File(activity_.getFilesDir(), filePathName);
		try {
			telemetryWriter_ = new FileWriter(file, true);
		} catch (IOException e) {
			telemetryWriter_ = null;
		}
	}

	/**
	 * Each line is a seconds timestamp, a tab, the text and a newline. It is flushed per line; a
	 * write error is logged and that event is lost.
	 */
	private static void telemetryLine(String text) {
		if(telemetryWriter_ == null) return;
		try {
			telemetryWriter_.write(getTimeStamp() + "\t" + text + "\n");
			telemetryWriter_.flush();
		} catch (IOException e) {
			Log.v(TAG, "telemetry write fail");
		}
	}
	
	/**
	 * Sends plain text through the system chooser titled "Share", started on the UI thread.
	 */
	public static void shareText(final String subject, final String extraText) {
		activity_.runOnUiThread(new Runnable() {
            public void run() {
                Log.i(TAG, "Sharing " + extraText);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                sendIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                activity_.startActivity(Intent.createChooser(sendIntent, "Share"));
            }
        });
	}
	
	/**
	 * Both branches post to the UI thread. Showing adds one 150 by 150 pixel indeterminate spinner
	 * centred in the overlay, skipped if one is already shown or there is no overlay; hiding
	 * removes it.
	 */
	public static void showProgressWheel(boolean show) {
		if(show) {
			activity_.runOnUiThread(new Runnable() {
	            public void run() {
	            	if(progressBar_ == null && matchParentLayout_ != null) {
		            	progressBar_ = new ProgressBar(activity_,null,android.R.attr.progressBarStyleLarge);
						progressBar_.setIndeterminate(true);
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(150, 150);
						layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
						matchParentLayout_.addView(progressBar_, layoutParams);
	            	}
	            }
	        });
		}
		else { //hide
			activity_.runOnUiThread(new Runnable() {
	            public void run() {
	            	if(progressBar_ != null) {
	            		if(matchParentLayout_ != null) {
	            			matchParentLayout_.removeView(progressBar_);
	            		}
	            		progressBar_ = null;
	            	}
	            }
	        });
		}
	}

	/**
	 * Shows a modal dialog with one OK button that is its only way out. Unlike the static helpers
	 * it does not post to the UI thread, so the caller must already be on a thread that can build
	 * dialogs.
	 */
	public void launchToast(String i_text_message){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(i_text_message)
				.setCancelable(false)
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();

					}
				});

		builder.show();
	}
	
	/**
	 * The dialog is built on the UI thread and the choice is sent to native code on the render
	 * thread. Buttons map by position: button1 (negative) is 0, button2 (neutral) is 1, button3
	 * (positive) is 2.
	 */
	public static void launchAlertWithThreeOptions(final String title, final String description, 
			final String button1, final String button2, final String button3) {
		activity_.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity_);
				builder.setTitle(title);
				builder.setMessage(description);
				
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int which) {
						dialog.cancel();
						activity_.runOnRenderThread(new Runnable() {
							public void run() {
								if(which == DialogInterface.BUTTON_NEGATIVE)
									nativeHandleAlertOption(0);
								else if(which == DialogInterface.BUTTON_NEUTRAL)
									nativeHandleAlertOption(1);
								else if(which == DialogInterface.BUTTON_POSITIVE)
									nativeHandleAlertOption(2);
							}
						});
					}
				};
				builder.setNegativeButton(button1, onClick);
				builder.setNeutralButton(button2, onClick);
				builder.setPositiveButton(button3, onClick);

				builder.show();
			}
		});
	}
	
	/**
	 * Each callback passes 0 to 359 degrees, or ORIENTATION_UNKNOWN (-1) when the device lies
	 * flat. Without a usable sensor the listener stays disabled.
	 */
	public void setupOrientationCheck() {
		orientationListener_ = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int orientation) {
				nativeSetOrientationDegrees(orientation);
			}
		};
		if(orientationListener_.canDetectOrientation())
			orientationListener_.enable();
	}
	
	/**
	 * Returns available memory in MiB: 3221225472 bytes / 1048576 gives 3072. The clamp keeps huge
	 * values from wrapping when cast to int.
	 */
	public static int getAvailableMemory() {
		if(minimizeJavaCalls_) return 0;

	    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	    ActivityManager activityManager = (ActivityManager) activity_.getApplicationContext().getSystemService(ACTIVITY_SERVICE);
	    activityManager.getMemoryInfo(mi);
	    long availableMegs = mi.availMem / 1048576L;
	    return (int)Math.min(Integer.MAX_VALUE, availableMegs);
	}
	
	/**
	 * The argument is a package name; it gives true whenever PackageManager finds it.
	 */
	public static boolean isAppInstalled(String uri) {
	    PackageManager pm = activity_.getPackageManager();
	    boolean app_installed = false;
	    try {
	        pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e) {
	        app_installed = false;
	    }
	    return app_installed ;
	}

	/**
	 * Assumes a network is present when no online manager exists.
	 */
	public static boolean isNetworkAvailable() {
		if(onlineManager_ != null)
			return onlineManager_.isNetworkAvailable();
		return true;
	}
	
	/**
	 * Draws white text on a transparent power-of-two ARGB bitmap and passes its raw bytes, with
	 * text and bitmap sizes, to native code. Font names "bold" and "serif" pick those typefaces;
	 * any other name gets the default. Any exception, including from a null argument, returns
	 * false.
	 */
	static public boolean createTextureFromString(String stringToDraw, String fontName, float fontSize) {
	    try
	    {
	        Paint textPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	        Typeface font = Typeface.DEFAULT;
	        if(fontName.compareTo("bold") == 0) font = Typeface.DEFAULT_BOLD;
	        else if(fontName.compareTo("serif") == 0) font = Typeface.SERIF;
	        textPaint.setTypeface(font);

	        textPaint.setTextSize(fontSize);
	        textPaint.setAntiAlias(true);
	        textPaint.setFilterBitmap(true);
	        textPaint.setDither(true);
	        textPaint.setTextAlign(Paint.Align.LEFT);
	        textPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);

	        Rect bounds = new Rect();
	        textPaint.getTextBounds(stringToDraw, 0, stringToDraw.length(), bounds);
	        // The width is bounds.right, so it includes any left offset of the first glyph; the
	        // height spans top to bottom.
	        int realTextWidth = bounds.right;
	        int realTextHeight = bounds.height();
	        
	        // Sizes start at 8 and double until they cover the text. A width of 100 goes 8, 16,
	        // 32, 64, 128 and a height of 20 goes to 32, so the buffer holds 128 * 32 * 4 = 16384
	        // bytes.
	        int textureWidth = 8;
	        int textureHeight = 8;
	        while(textureWidth < realTextWidth) {
	        	textureWidth *= 2;
	        }
	        while(textureHeight < realTextHeight) {
	        	textureHeight *= 2;
	        }

	        Bitmap image = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(image);
	        // Drawing at y = -bounds.top places the baseline so the tallest glyph touches row 0.
	        canvas.drawText(stringToDraw, 0, -bounds.top, textPaint);

	        ByteBuffer buf = ByteBuffer.allocate(textureWidth*textureHeight*4);
	        // ARGB_8888 uses 4 bytes per pixel, which matches the buffer size above.
	        image.copyPixelsToBuffer(buf);
	        // The bitmap is freed once its bytes are copied.
	        image.recycle();

	        return nativeTextureFromStringCallback(buf.array(), realTextWidth, realTextHeight, textureWidth, textureHeight);
	    }
	    catch (Exception e) {
	        Log.e(TAG, "getStringTexture failed.\n" + e.toString());
	        return false;
	    }
	}

	public static void telemetryEvent(String eventName) {
		telemetryLine(eventName);
	}
	
	/**
	 * Event, pairs and description become tab-separated fields after the timestamp.
	 */
	public static void telemetryEventKeyValue(String eventName, String keyValuePairs, String description) {
		telemetryLine(eventName + "\t" + keyValuePairs + "\t" + description);
	}

	static public boolean canUseMipmaps() {
		return true;
	}

	static public boolean canOpenFileAtURL(String urlname) {

		// Without the INTERNET permission it returns false without connecting.
		if(activity_.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}

		URL url;
		try {
			url = new URL(urlname);
			// The connection is opened and its input stream fetched and closed on the calling
			// thread. Any IOException means false.
			URLConnection connection = url.openConnection();
			connection.connect();
			connection.getInputStream().close();
			return true;
		} catch (IOException e) {
		}
		return false;
	}

	/**
	 * Adds a space after every line, so "a" then "b" becomes "a b ". An IOException ends reading
	 * and returns what was gathered, which is empty if nothing arrived.
	 */
	static public String readStringFromFileAtURL(String url_string)  {

		String result = new String();
		try {
			// Create a URL for the desired page
			URL url = new URL(url_string);

			// Read all the text returned by the server
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			String str;
			try {

				while ((str = in.readLine()) != null) {
					result += str;
					result += " ";
				}
			}
			finally {
				in.close();
			}
		} catch (IOException e){

		}
		return result;
	}

	/**
	 * The advert wrappers forward to the advert manager; without one they do nothing or return
	 * false.
	 */
	static void advertSetupBanners(String providerID, String advertTitleID, boolean largeBanner) {
		if(advertManager_ != null)  {
			Log.i(TAG, "AdvertSetupBanners");
			advertManager_.setupBanners(providerID, advertTitleID, largeBanner);
		}
	}

	static void advertStopBanners() {
		if(advertManager_ != null)  {
			advertManager_.stopBanners();
		}
	}

	static void advertSetBannerArea(float left, float top, float right, float bottom) {
		if(advertManager_ != null)  {
			Log.i(TAG, "AdvertSetBannerArea");
			advertManager_.setBannerArea(left, top, right, bottom);
		}

	}

	static void advertShowBanner() {
		if(advertManager_ != null)  {
			advertManager_.showBanner();
		}
	}

	static void advertHideBanner() {
		if(advertManager_ != null)  {
			advertManager_.hideBanner();
		}
	}
	static void advertRefreshBanner() {
		if(advertManager_ != null)  {
			advertManager_.refreshBanner();
		}
	}

	static void advertSetupInterstitials(String providerID, String advertTitleID, String appsFlyerAppID) {
		if(advertManager_ != null)  {
			advertManager_.setupInterstitials(providerID, advertTitleID, appsFlyerAppID);
		}
	}

	static void advertStopInterstitials() {
		if(advertManager_ != null)  {
			advertManager_.stopInterstitials();
		}
	}

	static void advertRequestInterstitial() {
		if(advertManager_ != null)  {
			advertManager_.requestInterstitial();
		}
	}

	static boolean advertIsInterstitialLoaded() {
		if(advertManager_ != null)  {
			return advertManager_.isInterstitialLoaded();
		}
		return false;
	}


	static void advertShowInterstitial() {
		if(advertManager_ != null)  {
			advertManager_.showInterstitial();
		}
	}

	static void advertSetupVideos(String providerID, String advertTitleID) {
		if(advertManager_ != null)  {
			advertManager_.setupVideos(providerID, advertTitleID);
		}
	}

	static void advertStopVideos() {
		if(advertManager_ != null)  {
			advertManager_.stopVideos();
		}
	}

	static void advertPlayVideo(boolean playWithSound) {
		if(advertManager_ != null)  {
			advertManager_.playVideo(playWithSound);
		}
	}

	/**
	 * Whole seconds since the Unix epoch, the unit readableDateFromTimeStamp expects.
	 */
	static long getTimeStamp()  {
		return System.currentTimeMillis() / 1000L;
	}

	static String readableDateFromTimeStamp(long timeStamp)  {

		if(minimizeJavaCalls_) return "";

		String result;
		try {
			Calendar mydate = Calendar.getInstance();
			TimeZone timeZone = TimeZone.getDefault();
			// The timestamp is in seconds, like getTimeStamp(). The zone offset for that instant
			// is added to the time, which is then formatted in UTC, giving the local time.
			mydate.setTimeInMillis(timeStamp * 1000L);
			int timeZoneOffset = timeZone.getOffset(mydate.getTimeInMillis());
			mydate.add(Calendar.MILLISECOND, timeZoneOffset);
			SimpleDateFormat df = new SimpleDateFormat("MMM d, yyyy, HH:mm:ss");
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			result = df.format(mydate.getTime());
		} catch (Exception e){
			result = "";
		}
		return result;
	}

	/**
	 * Returns the year minus 1900, following the C tm_year convention.
	 */
	static int getCurrentYear() {
		if(minimizeJavaCalls_) return 0;
		return Calendar.getInstance().get(Calendar.YEAR) - 1900;
	}

	/**
	 * Calendar months count from 0, so January is 0; the day of month below counts from 1.
	 */
	static int getCurrentMonth() {
		if(minimizeJavaCalls_) return 0;
		return Calendar.getInstance().get(Calendar.MONTH);
	}

	static int getCurrentDayOfMonth() {
		if(minimizeJavaCalls_) return 0;
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	static String readableCurrentDate() {
		if(minimizeJavaCalls_) return "";
		// Formatted in the default locale's date-time style.
		return DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
	}
}
