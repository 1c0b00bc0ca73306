/*
 * Launcher activity that immediately starts the engine's libActivity, both when it is first
 * created and each time it receives a new intent. Every launch sends an empty "ANDROID_FLAGS"
 * string in the intent extras. The other lifecycle overrides only call through to the superclass.
 */
package com.talrolio.quellfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.talrolio.engine.library.libActivity;

/**
 * The launcher start Activity
 */

public class QuellFree extends Activity
{
    private static final String TAG = "quellLauncher";

    // ------------------------------------------------------------------------
    // -----------------------------[ MANAGEMENT ]-----------------------------
    // ------------------------------------------------------------------------

    //Launch the main engine activity
    void launchLibActivity()
    {
        Intent intent = new Intent(this, libActivity.class); //starts the engine activity
        // setFlags replaces any flags the Intent already had rather than adding to them, so
        // FLAG_ACTIVITY_NEW_TASK is the only flag set.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();

        //flags passed to the engine; currently none
        bundle.putString("ANDROID_FLAGS","");
        intent.putExtras(bundle);
        startActivity(intent);
    }

    //Creation and launcher
    // ---------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreate " + getIntent());
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, which Android requires to be called before the activity does
        // its own work.
        launchLibActivity();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        Log.i(TAG, "OnNewIntent " + intent);
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls return it instead of the intent that
        // created this activity.
        setIntent(intent);
        launchLibActivity();
    }

    // ---------------------------------------------------------------
    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    // ---------------------------------------------------------------
}
