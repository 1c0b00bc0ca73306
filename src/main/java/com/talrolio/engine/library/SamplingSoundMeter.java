/*
 * Measures the loudness of an audio session in decibels and pushes each value to a
 * SoundLevelUpdateable. Start attaches an Android Visualizer and an Equalizer to the session and
 * registers a waveform capture listener. MeasureDecibels converts each capture into an RMS level
 * in decibels. When usingMeasurement_ is true, a Handler runnable also polls the Visualizer's peak
 * measurement every intervalMillis. Stop releases both effects and cancels the polling, and Start
 * always calls Stop first, so each instance has at most one live Visualizer.
 */
package com.talrolio.engine.library;

import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.util.Log;

public class SamplingSoundMeter {
    private static final String TAG = "SamplingSoundMeter";

    /**
     * Selects the polling path in Start and Stop; the constructor sets it to false.
     */
    private boolean usingMeasurement_;

    private Handler handler = new Handler();
    private Runnable sampler;

    private SoundLevelUpdateable updateable;

    private Visualizer visualizer;
    private Equalizer equalizer;

    public SamplingSoundMeter(SoundLevelUpdateable u) {
        updateable = u;
        usingMeasurement_ = false;
    }

    public void Start(int audioSession, int intervalMillis) {
        // Releases any previous visualizer, so calling Start again moves to the new session
        // instead of leaving the old effects attached.
        Stop();

        Log.v(TAG, "SamplingSoundMeter creating visualizer");

        // Stop has nulled both fields, so if construction throws, visualizer stays null and Start
        // does nothing more. If only the Equalizer throws, the Visualizer is still set up and
        // used.
        try {
            visualizer = new Visualizer(audioSession);
            equalizer = new Equalizer(0, audioSession);
        }
        catch (IllegalArgumentException e) {
            Log.v(TAG, "Visualizer not found");
        }
        catch (java.lang.UnsupportedOperationException eff) {
            Log.v(TAG, "Visualizer effect library not loaded");
        }

        if (visualizer != null) {
            visualizer.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED);
            // Index 1 of getCaptureSizeRange is the largest capture size. The listener receives
            // waveform data only (true, false) at half the maximum capture rate.
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            visualizer.setDataCaptureListener(
                    new Visualizer.OnDataCaptureListener() {
                        public void onWaveFormDataCapture(Visualizer visualizer,
                                                          byte[] bytes, int samplingRate) {
                            updateVisualizer(bytes);
                        }
                        public void onFftDataCapture(Visualizer visualizer,
                                                     byte[] bytes, int samplingRate) {
                        }
                    }, Visualizer.getMaxCaptureRate()/2, true, false);

            if (usingMeasurement_) {
                // Reposts itself after each measurement, so sampling continues until Stop removes
                // the callback.
                sampler = new Runnable() {
                    @Override
                    public void run() {
                        updateMeasurement();
                        handler.postDelayed(sampler, intervalMillis);
                    }
                };
            }

            visualizer.setEnabled(true);
            if (equalizer != null) {
                equalizer.setEnabled(true);
            }
            if (usingMeasurement_) {
                sampler.run();
            }

            Log.v(TAG, "Finished starting SamplingSoundMeter");
        }
    }

    public void Stop() {
        if (visualizer != null) {
            Log.v(TAG, "Stop SampleSoundMeter");

            if (usingMeasurement_) {
                handler.removeCallbacks(sampler);
            }
            visualizer.release();
            visualizer = null;
            if (equalizer != null) {
                equalizer.release();
                equalizer = null;
            }
        }
    }

    private void updateMeasurement() {
        if (visualizer != null) {
            Visualizer.MeasurementPeakRms measure = new Visualizer.MeasurementPeakRms();
            visualizer.getMeasurementPeakRms(measure);

            // Scales the peak by the 16-bit maximum and takes its magnitude. For example, a peak
            // of -3277 gives amp of about 0.1 and about -20 dB, while a peak of 0 gives negative
            // infinity.
            double amp = measure.mPeak / 32767.0;
            if (amp < 0) {
                amp = -amp;
            }
            // Db = 20 * log10(amp)
            double decibel = 20 * Math.log10(amp);

            Log.v(TAG, "Rms "+measure.mRms+"rmsScaled "+amp+" decibel "+decibel);
            updateable.setSoundValue((float)decibel);
        }
    }

    /**
     * Passes the whole capture buffer as 8-bit mono, so each update reflects the RMS level of one
     * capture.
     */
    private void updateVisualizer(byte[] bytes) {
        if (visualizer != null) {
            Log.v(TAG, "UpdateVisualizer");
            // The waveform capture is 8 bit unsigned mono.
            double decibel = MeasureDecibels(bytes, bytes.length, 8, 1);

            updateable.setSoundValue((float)decibel);
        }
    }

    /**
     * Returns the RMS level in dB relative to full scale, averaging all channels of each frame
     * before squaring. Only the first bytesRead bytes are read. numChannels must be positive, or
     * the alignment check takes a remainder by zero. Invalid input and pure silence both return
     * 0.0.
     */
    public double MeasureDecibels(byte[] samples, int bytesRead, int bitsPerSample, int numChannels) {

        // check parameters
        if (samples == null || bytesRead == 0) {
            Log.v(TAG, "Missing samples to measure.");
            return 0.0;
        }

        // check bits per sample
        if (bitsPerSample != 8 && bitsPerSample != 16) {
            Log.v(TAG, "Only 8 and 16 bit samples allowed.");
            return 0.0;
        }

        // number of bytes per sample
        int bytesPerSample = bitsPerSample / 8;

        // block align, see Wikipedia
        int blockAlign = bytesPerSample * numChannels;

        // check alignment
        if (bytesRead % blockAlign != 0) {
            // For example, 16-bit stereo has blockAlign 4, so 10 bytes are rejected.
            Log.v(TAG, "Non-integral number of bytes passed for given audio format.");
            return 0.0;
        }

        // init accumulator for the integral over time
        double accumulator = 0.0;

        // check every sample
        for (int i = 0; i < bytesRead; i = i + blockAlign) {

            // 8-bit bytes map to (127 - unsigned value) / 127, so 0 gives 1.0 and 254 gives -1.0.
            // 16-bit samples are little-endian: the unsigned low byte plus the signed high byte
            // times 256, so bytes 0x00,0x40 give 16384/32767, about 0.5 or -6 dB. Mono bytes 0 and
            // 254 give squares 1 and 1, mean 1, rms 1 and 0 dB.
            double val = 0.0;

            // check every channel's sample at that point in time
            for (int channel = 0; channel < numChannels; channel++) {

                // add channel amplitude to amplitude of the point in time
                int ind = i + (channel * bytesPerSample);

                // convert 8 bit samples
                if (bitsPerSample == 8) {

                    // convert 8 bit sample according to Wikipedia
                    val += (127 - (samples[ind] & 0xFF)) / 127.0;

                    // convert 16 bit samples
                } else {

                    // convert 16 bit sample according to Wikipedia
                    val += ((samples[ind] & 0xFF) + 256 * samples[ind + 1]) / 32767.0;

                }

            }

            // mean of all channel amplitudes
            val /= numChannels;

            // sum up the squares
            accumulator += val * val;

        }

        // mean of the sum of the squares...
        accumulator /= (bytesRead / blockAlign);

        // get the root of the mean of the sum of the squares
        double rms = Math.sqrt(accumulator);

        // check if rms greater zero
        if (rms == 0.0) {
            // Every 8-bit byte equal to 127 lands here, returning 0.0 instead of log10(0), which
            // is negative infinity.
            return 0.0;

            // rms greater zero
        } else {

            // return decibel
            return 20 * Math.log10(rms);
        }

    }
}
