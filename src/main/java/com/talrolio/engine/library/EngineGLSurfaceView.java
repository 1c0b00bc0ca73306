/*
 * Hosts the engine's GL surface and renderer and routes input: touches go to the renderer per
 * pointer, while controller motion and key events go to libActivity.inputManager_ before the
 * default handling. System UI changes are recorded in static flags by setDimUI and
 * changeToFullscreenImmersive and only applied when updateUI is called, so updateUI must follow
 * for them to take effect. disableFullscreenForDuration blocks fullscreen requests, then
 * re-requests fullscreen from a delayed Handler callback. Pause and resume are forwarded to the
 * renderer on the render thread before GLSurfaceView's own handling.
 */
package com.talrolio.engine.library;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

// GL surface view that forwards touch, controller and key input and manages fullscreen UI state
class EngineGLSurfaceView extends GLSurfaceView {
	
    private static final String TAG = "quell_library_gl";
    
    /**
     * These flags are static, so all instances share them; the constructor resets each one.
     */
    private static boolean shouldDimUI_ = false;
    private static boolean shouldChangeUI_ = false;
    private static boolean shouldChangeToFullscreen_ = false;
    private static boolean fullscreenDeniedForDuration_ = false;
    
    private static libActivity activity_;
    
    // The renderer
    private EngineGLRenderer renderer_;

	public EngineGLSurfaceView(Context context, libActivity activity, boolean useGL2) {
		super(context);
		
		activity_ = activity;
		
		shouldDimUI_ = false;
		shouldChangeUI_ = false;
		shouldChangeToFullscreen_ = false;
        fullscreenDeniedForDuration_ = false;
		
		if (nativeShouldBeImmersiveFullscreen())
        {
            setFullscreen();
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// Keeps the EGL context across pause so textures and GL state survive; before
			// Honeycomb the context can be lost.
			setPreserveEGLContextOnPause(true);
		}
		
		if (useGL2)
        {
            // Must come before setRenderer, as GLSurfaceView requires.
            setEGLContextClientVersion(2);
        }

        renderer_ = new EngineGLRenderer(context, activity, useGL2);
        setRenderer(renderer_);
		
		setFocusableInTouchMode(true);
    	requestFocus();
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		
        final int actionCode = event.getActionMasked();
        if (actionCode == MotionEvent.ACTION_MOVE) { // Move events carry every pointer

            int count = event.getPointerCount();
            for (int i = 0; i < count; ++i) {
                // The pointer ID, not the position in the event, follows one finger across events,
                // so it is what becomes the native slot.
                final int index = event.getPointerId(i);
                final float x = event.getX(i);
                final float y = event.getY(i);

                if (renderer_ != null) {
                    renderer_.handleTouchEvent(index, actionCode, x, y);
                }
                
            }
        }
        else 
        {
            // Down and up actions refer to the single pointer at getActionIndex.
            final int index = event.getActionIndex();
            final int id = event.getPointerId(index);
            final float x = event.getX(index);
            final float y = event.getY(index);

            if (renderer_ != null) {
                renderer_.handleTouchEvent(id, actionCode, x, y);
            }
        }
		
        // Always consumes the touch so the rest of the gesture keeps arriving.
        return true;
    }
       
    @Override
    public boolean onGenericMotionEvent(MotionEvent ev) {
        
        if (libActivity.inputManager_ != null) {
            libActivity.inputManager_.handleControllerEvent(ev);
        }
        
        return super.onGenericMotionEvent(ev);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e)
    {
        if (libActivity.inputManager_ != null) {
            libActivity.inputManager_.keyDown(keyCode, e);
        }


        return super.onKeyDown(keyCode, e);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent e)
    {
        if (libActivity.inputManager_ != null) {
            libActivity.inputManager_.keyUp(keyCode, e);
        }
        
        return super.onKeyUp(keyCode, e);
    }
    
	public void setFullscreen() {
		
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Sticky immersive mode lets a swipe show the bars briefly, after which they hide
            // again.
            setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
	}
	
	public void updateUI()
	{
		if (shouldChangeToFullscreen_)
		{
			setFullscreen();		
			shouldChangeToFullscreen_ = false;
		}
		// Dimming applies only from API 14 up to before KitKat; on KitKat and later a pending dim
		// request is discarded.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// Nothing to change before API level 14
		}
		else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			if (shouldChangeUI_) {
				
				if (shouldDimUI_)
				{
					// requires API Level 14
					setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
				} else {
					setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				}
			}
		}

		// Cleared on every path so an old dim request is not applied later.
		shouldChangeUI_ = false;
	}
	
	public void setDimUI(boolean inDimUI)
	{
		if (shouldDimUI_ != inDimUI)
		{
			shouldChangeUI_ = true;
		}
		shouldDimUI_ = inDimUI;
	}
	
	public void changeToFullscreenImmersive()
	{
		// Requests made while denied are dropped, not queued; the delayed callback makes a new
		// one.
		if (!fullscreenDeniedForDuration_) {
			shouldChangeToFullscreen_ = true;
		}
	}

    public void disableFullscreenForDuration(float duration)
    {
        Log.i(TAG, "Disable fullscreen for " + duration);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            fullscreenDeniedForDuration_ = true;
            // Low profile replaces immersive mode, so navigation stays visible during the period.
            setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

            // The Handler binds to the calling thread's looper, so the caller must be a looper
            // thread such as the UI thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Log.i(TAG, "Re-enabling fullscreen");
                    fullscreenDeniedForDuration_ = false;
                    changeToFullscreenImmersive();
                }
            }, ((int) duration) * 1000);
        }
    }

    @Override
    public void onPause()
    {
        if (renderer_ != null)
        {
            // Requested before super.onPause so native pause is issued before GLSurfaceView pauses
            // its thread.
            activity_.runOnRenderThread(new Runnable() {
                public void run() {
                    renderer_.onPause();
                }
            });
        }

        super.onPause();
    }

    @Override
    public void onResume()
    {
        if (renderer_ != null)
        {

            activity_.runOnRenderThread(new Runnable() {
                public void run() {
                    renderer_.onResume();
                }
            });

            // Immersive mode is reapplied on each resume when native code asks for it.
            if (nativeShouldBeImmersiveFullscreen())
                setFullscreen();
        }

        super.onResume();
    }

    public EngineGLRenderer GetRenderer()
    {
        return renderer_;
    }

    private native boolean nativeShouldBeImmersiveFullscreen();
}
