/*
 * Connects GLSurfaceView's render callbacks to native engine code: surface creation clears native
 * state, size changes pass pixel size and screen dpi, and each frame renders natively, applies the
 * activity's frame cap, then queues the activity's update on the UI thread. Touch input arrives
 * split per pointer and is turned into native slot and event codes. Pause and resume are forwarded
 * from EngineGLSurfaceView through activity_.runOnRenderThread. Every native call is wrapped so a
 * thrown exception is logged and the callback continues.
 */
package com.talrolio.engine.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// Forwards GL surface callbacks and touch input to native code
class EngineGLRenderer implements GLSurfaceView.Renderer {

    /**
     * Chooses between GLES20 calls and the stored GL10 context when uploading textures.
     */
    public boolean useGL2_                            = false;

    private static final String TAG = "EngineGLRenderer";

    private libActivity activity_;

    public static GL10 GL10context_;    // Last GL10 context passed to the renderer callbacks

    public EngineGLRenderer(Context context, libActivity activity, boolean useGL2) {

        activity_ = activity;
        useGL2_ = useGL2;
    }

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        // Stored so convertBitmapToGLTexture can use the GL10 path outside the callbacks.
        GL10context_ = gl;
		nativeClear();

    }
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {

		Log.i(TAG, "OnSurfaceChanged " + width + " " + height);

        GL10context_ = gl;

        // used by native
        DisplayMetrics metrics = new DisplayMetrics();
        // Physical dpi lets native code size things in real units rather than pixels.
        activity_.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float xdpi      = metrics.xdpi;                   // horizontal dpi
        float ydpi      = metrics.ydpi;                   // vertical dpi

        try {
            // Only the dpi values reach native code.
            nativeResize(width, height, xdpi, ydpi);
        }
        catch (Exception ex)
        {
            Log.i(TAG, "NativeResize failed");
        }
		
		Log.i(TAG, "OnSurfaceChangedFinished");
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {

        try {
            nativeRender();
        }					
        catch (Exception ex)
        {
            Log.i(TAG, "NativeRender failed");
        }
        // Runs after rendering and before update is queued, so any delay lengthens the frame.
        activity_.sleepIfFrameCapped();

        // Update runs on the UI thread
        activity_.runOnUiThread(new Runnable() {               
            public void run() {
                activity_.update();
            }
        });
    }

    // Expose control to Activity events for EGL context
    public void onPause()
    {
        try {
            nativePause();
        }
        catch (Exception ex)
        {
            Log.i(TAG, "NativePause failed");
        }
    }
    
    public void onResume()
    {
        try {
            nativeResume();
        }					
        catch (Exception ex)
        {
            Log.i(TAG, "NativeResume failed");
        }
    }
    
    public int convertBitmapToGLTexture(Bitmap bm)
    {
        int textureID = 0;
        int textures[] = new int[1];

        // Both branches issue GL calls and upload through GLUtils.texImage2D, which needs a
        // current context, so this must run on the render thread.
        if (useGL2_)
        {
            GLES20.glGenTextures(1, textures, 0);
            textureID   = textures[0];

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

            // Mipmap level 0 with no border; format and type come from the bitmap.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bm, 0);
        }
        else
        {
            GL10context_.glGenTextures(1, textures, 0);
            textureID   = textures[0];

            GL10context_.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
            GL10context_.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GL10context_.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bm, 0);
        }

        return textureID;
    }

	public void handleTouchEvent(final int index, final int eventType, final float x, final float y)
	{
        // Native slots start at 1: pointer ID 0 becomes slot 1.
        final int indexSlot = index + 1;
		// Native event codes are 0 for down, 1 for up and 2 for move; other actions such as cancel
		// are dropped.
		switch (eventType) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            	try {
            		nativeOnTouch(indexSlot, 0, x, y);
            	}					
            	catch (Exception ex)
            	{
            		Log.i(TAG, "NativeOnTouch failed");
            	}
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                try {
            		nativeOnTouch(indexSlot, 1, x, y);
            	}					
            	catch (Exception ex)
            	{
            		Log.i(TAG, "NativeOnTouch failed");
            	}
            	break;
            case MotionEvent.ACTION_MOVE:
                try {
            		nativeOnTouch(indexSlot, 2, x, y);
            	}					
            	catch (Exception ex)
            	{
            		Log.i(TAG, "NativeOnTouch failed");
            	}
            	break;
            default:
                break;
        }
	}
	
	// Native Functions
    
	private native void nativeClear();    
	private native void nativePause();
	private native void nativeResume();
    private native void nativeOnTouch(int slot, int event, float x, float y);
    private native void nativeResize(int width, int height, float xdpi, float ydpi);
    private native void nativeRender();
    
}
