/*
 * Plays audio from app assets through three channels: one MediaPlayer for music, one for voice,
 * and an optional SoundPool for short effects addressed by sample and stream IDs. Music and voice
 * each keep started and paused flags that gate pause, resume and stop, and each play call stops
 * and releases the old player before building a new one from an asset descriptor. When the sound
 * meter is enabled, the music player's audio session feeds a SamplingSoundMeter, whose levels come
 * back through setSoundValue and go to native code. The activity reference is static, so the most
 * recently constructed instance's activity supplies assets to all instances.
 */
package com.talrolio.engine.library;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;

public class AudioSystem implements SoundLevelUpdateable {

    /**
     * Owned by musicPlay, which releases and replaces it when a new track is loaded; musicStop
     * only stops it.
     */
    public MediaPlayer mediaPlayer_                   = null;
    public MediaPlayer voicePlayer_                   = null;
    /**
     * Compared with each new request so the same path resumes instead of reloading.
     */
    public String currentMusic_;
    public boolean musicStarted_                      = false;
    public boolean musicPaused_                       = false;
    public boolean voiceStarted_                      = false;
    public boolean voicePaused_                       = false;
    /**
     * Null when libActivity.shouldUseSoundPoolForSounds() is false; soundLoad then returns -1 and
     * soundUnload does nothing.
     */
    public SoundPool sounds_                          = null;
    public SamplingSoundMeter samplingSoundMeter_     = null;
    public boolean enableSoundMeter_                  = false;
    /**
     * Written by the load complete listener with the outcome of the latest finished pool load.
     */
    private boolean soundLoadSuccess_;

    // Set while a sound pool load is in progress, cleared by the load complete listener
    private volatile static boolean soundLoadPending_ = false;

    private static final String TAG = "audioSystem";

    private static libActivity activity_ = null;

    public AudioSystem(Context context, libActivity activity)
    {
        activity_ = activity;
        // Reset here because the flag is static and could still be set from an earlier instance's
        // load.
        soundLoadPending_ = false;

        Log.v(TAG, "Creating sampleSoundMeter");
        samplingSoundMeter_ = new SamplingSoundMeter(this);
        Log.v(TAG, "Created sampleSoundMeter");

        activity_.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (libActivity.shouldUseSoundPoolForSounds())
        {
            Log.i(TAG, "Creating java sound pool");
            // Allows up to 32 streams at once, played on the music stream.
            sounds_ = new SoundPool(32, AudioManager.STREAM_MUSIC, 0);
            sounds_.setOnLoadCompleteListener(
                new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
                    {
                        // SoundPool reports status 0 for a successful load; the pending flag
                        // clears either way.
                        soundLoadPending_ = false;
                        if (status == 0)
                        {
                            soundLoadSuccess_ = true;
                        }
                        else
                        {
                            soundLoadSuccess_ = false;
                        }
                    }
                });
        }
    }

    // Music

    public boolean musicPlay(String path, boolean loop)
    {
        boolean result = true;
        AssetFileDescriptor descriptor;
        AssetManager assetManager = activity_.getAssets();

        try
        {
            // Short-circuit: currentMusic_ is only read once a track has started. A paused track
            // with the same path continues from its position.
            if (musicStarted_ && currentMusic_.equals(path))
            {
                musicResume();
            }
            else
            {
                // Stopping first detaches the visualizer and clears musicStarted_ before the old
                // player is released.
                musicStop();
                if (mediaPlayer_ != null)
                {
                    mediaPlayer_.release();
                    mediaPlayer_ = null;
                }

                currentMusic_ = path;
                descriptor = assetManager.openFd(path);
                mediaPlayer_ = new MediaPlayer();
                mediaPlayer_.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();

                mediaPlayer_.setLooping(loop);
                // Synchronous prepare blocks the caller until the asset is ready, and start is
                // only valid after it.
                mediaPlayer_.prepare();
                mediaPlayer_.start();
                musicStarted_ = true;
                musicPaused_ = false;

                // The meter binds to the new player's audio session, so it must start after the
                // player is replaced.
                if (enableSoundMeter_)
                    startVisualizerOnMusic();
            }
        }
        catch (IOException e)
        {
            // On failure musicStarted_ stays false from musicStop, so the next call with any path
            // reloads.
            result = false;
        }

        return result;

    }

    public void musicPause()
    {
        // Only a started, unpaused track can pause; repeated calls change nothing.
        if (musicStarted_ && !musicPaused_ && mediaPlayer_ != null)
        {
            mediaPlayer_.pause();
            musicPaused_ = true;
            stopVisualizer();
        }
    }

    public void musicResume()
    {
        if (musicStarted_ && musicPaused_ && mediaPlayer_ != null)
        {
            mediaPlayer_.start();
            musicPaused_ = false;

            if (enableSoundMeter_)
                startVisualizerOnMusic();
        }
    }

    public void musicStop()
    {
        if (mediaPlayer_ != null)
        {
            // The muted player is never restarted: musicStarted_ becomes false, so the next
            // musicPlay builds a fresh player at default volume.
            musicVolume(0.0f);
            mediaPlayer_.stop();
            stopVisualizer();
        }

        musicStarted_ = false;
    }

    public void musicVolume(float amount)
    {
        if (mediaPlayer_ == null) return;

        mediaPlayer_.setVolume(amount, amount);
    }

    // Sounds

    public int soundLoad(String path, int priority)
    {
        if (sounds_ != null)
        {
            int result = -1;
            AssetManager assetManager = activity_.getAssets();
            AssetFileDescriptor descriptor;

            try
            {
                // The pending flag is only set once the asset opens, so a missing file leaves it
                // unchanged.
                descriptor = assetManager.openFd(path);
                // Marked pending until the load complete listener fires
                soundLoadPending_ = true;
                // Returns the pool's sample ID; the sample is not playable until the load complete
                // listener fires.
                result = sounds_.load(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength(), priority);
                // The pool keeps its own copy of the descriptor.
                descriptor.close();
            }
            catch (IOException e)
            {
                Log.v(TAG, "failed to load " + path);
                result = -1;
            }
            return result;
        }
        return -1;
    }

    public void soundUnload(int id)
    {
        if (sounds_ != null)
        {
            try
            {
                // Failures are only logged, so the caller gets no signal.
                sounds_.unload(id);
            }
            catch (Exception ex)
            {
                Log.v(TAG, "Exception on soundUnload");
            }
        }
    }

    /**
     * Returns the pool's stream ID, or 0 if playback did not start; soundStop and soundVolume skip
     * 0.
     */
    public int soundPlay(int id, float gain, float rate)
    {
        // Same gain on both channels, priority 0, no loop
        return sounds_.play(id, gain, gain, 0, 0, rate);
    }

    public void soundStop(int streamID)
    {
        if (streamID != 0)
            sounds_.stop(streamID);
    }

    public void soundVolume(int streamID, float inVolume)
    {
        if (streamID != 0)
            sounds_.setVolume(streamID, inVolume, inVolume);
    }

    // Voice

    public boolean voicePlay(String path, boolean loop)
    {
        boolean result = true;
        AssetFileDescriptor descriptor;
        AssetManager assetManager = activity_.getAssets();

        try
        {
            // Unlike musicPlay there is no same-path check, so a repeated request restarts the
            // voice from the beginning.
            voiceStop();
            if (voicePlayer_ != null)
            {
                voicePlayer_.release();
                voicePlayer_ = null;
            }

            descriptor = assetManager.openFd(path);
            voicePlayer_ = new MediaPlayer();
            voicePlayer_.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();

            voicePlayer_.setLooping(loop);
            voicePlayer_.prepare();
            voicePlayer_.start();
            voiceStarted_   = true;
            voicePaused_    = false;

        }
        catch (IOException e)
        {
            result = false;
        }

        return result;

    }

    public void voicePause()
    {
        if (voiceStarted_ && !voicePaused_ && voicePlayer_ != null)
        {
            // A clip that has finished counts as not playing, so it is stopped rather than marked
            // paused, and voiceResume will not restart it.
            if (voicePlayer_.isPlaying())
            {
                voicePlayer_.pause();
                voicePaused_ = true;
            }
            else
            {
                voiceStop();
            }
        }
    }

    public void voiceResume()
    {
        if (voiceStarted_ && voicePaused_ && voicePlayer_ != null)
        {
            voicePlayer_.start();
            voicePaused_ = false;
        }
    }

    public void voiceStop()
    {
        if (voicePlayer_ != null)
        {
            // Voice is muted then stopped; voicePlay always builds a new player, so the volume is
            // not restored here.
            voiceVolume(0.0f);
            voicePlayer_.stop();
        }

        voiceStarted_ = false;
    }

    public void voiceVolume(float amount)
    {
        if (voicePlayer_ == null) return;

        voicePlayer_.setVolume(amount, amount);
    }

    // Video (not supported)

    public boolean videoPlay(String path)
    {
        activity_.getAssets();

        return false;

    }

    // Visualizer

    @Override
    public void setSoundValue(float value)
    {
        // Receives each level measured by samplingSoundMeter_, which was given this object as its
        // target.
        Log.v(TAG, "Sound value " + value);
        nativeAudioSoundValue(value);
    }

    public boolean startVisualizerOnMusic()
    {
        boolean result = false;

        Log.v(TAG, "StartVisualizerOnMusic " + mediaPlayer_);

        // Needs the meter enabled, a music player and a meter object; otherwise returns false and
        // leaves any running meter alone.
        if (enableSoundMeter_ && mediaPlayer_ != null && samplingSoundMeter_ != null)
        {
            // Stopping first rebinds the meter to the current player's session.
            stopVisualizer();
            samplingSoundMeter_.Start(mediaPlayer_.getAudioSessionId(), 50);
            result = true;
        }
        return result;
    }

    public void stopVisualizer()
    {
        if (samplingSoundMeter_ != null)
            samplingSoundMeter_.Stop();
    }

    public boolean enableVisualizer(boolean status)
    {
        // Enabling starts the meter at once on music that is playing; disabling stops it.
        enableSoundMeter_ = status;
        // Returns true only when music plays unpaused and the meter starts; enabling while paused
        // returns false, and musicResume starts the meter later.
        if (status)
            return musicStarted_ && !musicPaused_ && startVisualizerOnMusic();

        stopVisualizer();
        return false;
    }

    // Native Functions

    public static native void nativeAudioSoundValue(float value);

}
