/*
 * Checks the activity's static services as the engine sees them. They cover asset and player-data
 * files, telemetry, textures, music and the sound meter, web overlays and sharing, dialogs, device
 * facts and time formatting. Most checks read the last line RunningEngine recorded, so each
 * assertion must follow right after the call that prints it. Answers that cross to the render
 * thread are awaited instead. The audio test reaches into audioSystem_ and the meter's private
 * fields to install a pool and drive Robolectric's visualizer by hand.
 */
package com.talrolio.engine.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EngineServicesTest {

    /**
     * Throws an index error if nothing has been recorded yet.
     */
    private static String lastLine() {
        List<String> lines = RunningEngine.lines();
        return lines.get(lines.size() - 1);
    }

    @Test
    public void playerDataIsSavedRenamedAndDeletedByName() {
        RunningEngine.start();
        assertTrue(libActivity.openAsset("music.ogg"));
        assertEquals("nativeIFStream(3074)", lastLine());
        // A missing asset name returns false rather than throwing.
        assertFalse(libActivity.openAsset("missing"));

        assertTrue(libActivity.savePlayerDataAsset("progress"));
        // After a rename the old name no longer opens, and the new one opens with the same stream
        // line.
        assertTrue(libActivity.renamePlayerDataAsset("progress", "progress.old"));
        assertFalse(libActivity.openPlayerDataAsset("progress"));
        assertTrue(libActivity.openPlayerDataAsset("progress.old"));
        assertEquals("nativeIFStream(3074)", lastLine());

        // Deleting by name removes the file, so a later open of that name fails.
        assertTrue(libActivity.deletePlayerDataAsset("progress.old"));
        assertFalse(libActivity.openPlayerDataAsset("progress.old"));
    }

    @Test
    public void telemetryEventsAfterAStartAreLinesInItsFile() throws Exception {
        libActivity activity = RunningEngine.start().get();
        // Sent before telemetryStart, this event is not written, which is why the file ends up
        // with two lines.
        libActivity.telemetryEvent("dropped");
        libActivity.telemetryStart("telemetry.txt");
        libActivity.telemetryEvent("levelStart");
        libActivity.telemetryEventKeyValue("levelEnd", "score=5", "won");

        // The file lives in the app's files directory under the name given to telemetryStart.
        List<String> lines = Files.readAllLines(new File(activity.getFilesDir(), "telemetry.txt").toPath());
        assertEquals(2, lines.size());
        // Each line begins with a field before the first tab that is not checked; the event name
        // follows it.
        assertTrue(lines.get(0).endsWith("\tlevelStart"));
        // A key-value event writes its name, key and value separated by tabs.
        assertTrue(lines.get(1).endsWith("\tlevelEnd\tscore=5\twon"));
    }

    @Test
    public void texturesReachEngineAsPixelsGlTexturesAndText() {
        libActivity activity = RunningEngine.start().get();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 2 ARGB bitmap compressed to PNG gives real image bytes to decode.
        Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);

        assertTrue(libActivity.convertLoadedTextureToPixels(png.toByteArray()));
        // The engine line starts with 8, then the width 4 and the height 2.
        assertTrue(lastLine().startsWith("nativeTextureData(8, 4, 2, "));
        int[] sizes = new int[2];
        // The two-element array receives width then height, and a return above 0 is taken as
        // success.
        assertTrue(libActivity.convertLoadedTextureToGLTexture(0, png.toByteArray(), sizes) > 0);
        assertEquals(4, sizes[0]);
        assertEquals(2, sizes[1]);
        assertTrue(libActivity.createTextureFromString("Hi", "bold", 20));
        assertTrue(lastLine().startsWith("nativeTextureFromStringCallback("));
    }

    @Test
    public void musicLevelReachesEngineWithMeterEnabled() {
        RunningEngine.start();
        // Robolectric is told that every media source lasts 500 ms and is ready with no
        // preparation delay, so playback can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        assertTrue(libActivity.musicPlay("music.ogg", true));
        assertTrue(libActivity.voicePlay("music.ogg", false));
        assertEquals(-1, libActivity.soundLoad("music.ogg", 1)); // no sound pool from Lollipop on
        FileDescriptor[] loaded = new FileDescriptor[1];
        libActivity.audioSystem_.sounds_ = new SoundPool(32, AudioManager.STREAM_MUSIC, 0) { // as before Lollipop
            @Override
            public int load(FileDescriptor fd, long offset, long length, int priority) {
                loaded[0] = fd;
                return super.load(fd, offset, length, priority);
            }
        };
        libActivity.soundLoad("music.ogg", 1);
        assertFalse(loaded[0].valid()); // the asset's descriptor is closed once the pool has it

        // With the meter enabled, its visualizer is read by reflection from the private field
        // named visualizer and driven through its shadow.
        assertTrue(libActivity.enableVisualizer(true));
        Visualizer visualizer = (Visualizer) org.robolectric.util.ReflectionHelpers.getField(libActivity.audioSystem_.samplingSoundMeter_, "visualizer");
        ShadowVisualizer meter = Shadow.extract(visualizer);
        meter.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                java.util.Arrays.fill(waveform, (byte) 128); // 8 bit unsigned: near silence
                return Visualizer.SUCCESS;
            }
        });
        // A capture hands the filled wave to the meter, whose level reaches the engine as the last
        // line, printed with two decimals.
        meter.triggerDataCapture();
        assertEquals("nativeAudioSoundValue(-42.08)", lastLine());
        Equalizer equalizer = (Equalizer) org.robolectric.util.ReflectionHelpers.getField(libActivity.audioSystem_.samplingSoundMeter_, "equalizer");
        // Disabling returns false.
        assertFalse(libActivity.enableVisualizer(false));
        assertThrows(IllegalStateException.class, equalizer::getEnabled); // released with the visualizer

        // This static shadow flag makes the equalizer unavailable. It is reset in finally, so
        // later tests see the library again whatever the assertion does.
        ShadowPhoneEqualizer.libraryMissing = true;
        try {
            assertTrue(libActivity.enableVisualizer(true)); // the visualizer alone
        } finally {
            ShadowPhoneEqualizer.libraryMissing = false;
        }
    }

    @Test
    public void soundLevelOfEightBitChannelsAndSixteenBitSamples() {
        SamplingSoundMeter meter = new SamplingSoundMeter(null);
        // The 8-bit case expects 20·log10(54/254), about -13.45 dB, from the bytes 0 and 200.
        assertEquals(20 * Math.log10((127 + 127 - 200) / 254.0), meter.MeasureDecibels(new byte[] {0, (byte) 200}, 2, 8, 2), 1e-9);
        // The 16-bit case reads the two bytes as one little-endian sample, 0x80 + 1×256 = 384,
        // against full scale 32767, which gives about -38.62 dB.
        assertEquals(20 * Math.log10(384 / 32767.0), meter.MeasureDecibels(new byte[] {(byte) 0x80, 1}, 2, 16, 1), 1e-9);
    }

    @Test
    public void webViewOverlayUrlsAndSharing() throws Exception {
        libActivity activity = RunningEngine.start().get();
        RelativeLayout overlay = activity.getRelativeParentLayout();
        // The web view becomes the overlay's first child, and endWebView removes it, leaving the
        // overlay empty.
        libActivity.startWebView("https://localhost/", 1, 2, 3, 4);
        assertTrue(overlay.getChildAt(0) instanceof WebView);
        libActivity.endWebView();
        assertEquals(0, overlay.getChildCount());

        libActivity.openURL("https://localhost/page");
        // Robolectric records started intents instead of opening them: a URL opens as a view
        // intent, and sharing goes through a chooser.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        libActivity.shareText("subject", "text");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        File text = File.createTempFile("text", ".txt");
        Files.write(text.toPath(), "a\nb".getBytes());
        String url = text.toURI().toURL().toString();
        assertFalse(libActivity.canOpenFileAtURL(url)); // INTERNET not granted yet
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        assertTrue(libActivity.canOpenFileAtURL(url));
        // A file that does not exist cannot be opened, even with the permission granted.
        assertFalse(libActivity.canOpenFileAtURL(url + ".missing"));
        // Each line comes back followed by a space, so the two lines a and b read as "a b ".
        assertEquals("a b ", libActivity.readStringFromFileAtURL(url));
    }

    @Test
    public void dialogAnswersReachEngineOnRenderThread() {
        libActivity activity = RunningEngine.start().get();
        libActivity.launchAlertWithThreeOptions("title", "text", "no", "later", "yes");
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button reports option 2, which is awaited because the answer is passed to
        // the engine on the render thread.
        RunningEngine.awaitLine("nativeHandleAlertOption(2)");

        activity.launchToast("saved");
        // The toast call shows an alert dialog carrying the message, so it is read as the latest
        // alert.
        assertEquals("saved", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());

        libActivity.showProgressWheel(true);
        libActivity.showProgressWheel(true);
        // A second show while the wheel is up adds no second wheel, so the layout keeps one child.
        assertEquals(1, activity.getRelativeParentLayout().getChildCount());
        assertTrue(activity.getRelativeParentLayout().getChildAt(0) instanceof ProgressBar);
        libActivity.showProgressWheel(false);
        assertEquals(0, activity.getRelativeParentLayout().getChildCount());
    }

    @Test
    public void deviceFacts() {
        libActivity activity = RunningEngine.start().get();
        assertTrue(libActivity.getAvailableMemory() >= 0);
        assertTrue(libActivity.isAppInstalled(activity.getPackageName()));
        assertFalse(libActivity.isAppInstalled("no.such.app"));
        // The language is the three-letter ISO code and the country the two-letter one of
        // Robolectric's default English (US) locale.
        assertEquals("eng", libActivity.getLanguageString());
        assertEquals("US", libActivity.getCountryString());
        // The year is counted from 1900.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 1900, libActivity.getCurrentYear());
        // The timestamp is in seconds, allowed to differ by one in case a second boundary passes
        // between the two reads.
        assertEquals(libActivity.getTimeStamp(), System.currentTimeMillis() / 1000L, 1);
    }

    @Test
    public void timestampReadsAsLocalTimeOfDefaultZoneWithSummerTime() {
        RunningEngine.start();
        TimeZone before = TimeZone.getDefault();
        // The default zone is swapped here and restored in finally, so other tests keep their
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // Timestamp 0 reads five hours behind UTC, New York's winter offset.
            assertEquals("Dec 31, 1969, 19:00:00", libActivity.readableDateFromTimeStamp(0));
            // This instant is midnight UTC in summer, so it reads four hours back as the evening
            // before, which shows daylight time is applied.
            assertEquals("Jun 30, 2020, 20:00:00", libActivity.readableDateFromTimeStamp(1593561600));
        } finally {
            TimeZone.setDefault(before);
        }
    }
}
