/*
 * Plays tones by generating short sine-wave buffers and streaming each one in a loop on its own
 * AudioTrack thread. startTone stops any running channels, builds a 120 Hz wave and a wave at the
 * requested frequency, and starts one ToneChannel for each; the system mixes them. Each channel
 * keeps writing its buffer until its track is stopped, which stopAllChannels does. The channel
 * fields are shared state, and the methods that replace or clear them are synchronized on the
 * generator. stopPlayback stops every channel and then the separate audioTrack field.
 */
package com.syvimex.OHA.utility;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

public class ToneGenerator {
    private Context context;
    Handler handler;


    AudioTrack audioTrack;
    AudioTrack pendingTrack = null;

    byte[] smallBuffer = new byte[8000];
    static int bufferFactor = 6;
    byte[] largeBuffer = new byte[8000 * bufferFactor];
    boolean running = true;

    String tag = getClass().getName();

    private int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
    private int toneFrequency = 19000;
    private int amplitude = 2000;
    /**
     * Used both for the phase step in generateSineWave and as each channel's AudioTrack sample
     * rate.
     */
    private int sampleRate = 22050;
    /**
     * Length of every generated buffer; it is also passed to ToneChannel as the track buffer size.
     */
    int sampleCount = 300;
    short[] waveA = new short[sampleCount];
    short[] waveB = new short[sampleCount];
    short[] waveC = new short[sampleCount];
    short[] waveD = new short[sampleCount];
    short[] waveE = new short[sampleCount];
    short[] waveF = new short[sampleCount];

    /**
     * startTone fills only channels 1 and 3, and stopAllChannels clears all six.
     */
    ToneChannel toneChannel1;
    ToneChannel toneChannel2;
    ToneChannel toneChannel3;
    ToneChannel toneChannel4;
    ToneChannel toneChannel5;
    ToneChannel toneChannel6;

    public ToneGenerator(Context context) {

        this.context = context;

        handler = new Handler();

        setMuted(true);
    }

    /**
     * Reads amplitude, toneFrequency and sampleRate from fields, so callers must set them first.
     * When isLeft is false the wave is inverted. Every sample is logged.
     */
    private short[] generateSineWave(boolean isLeft)
    {
        int amp = amplitude;
        int sampleCount2 = sampleCount;

        short[] buffer = new short[sampleCount2];

        // The phase step per sample is 2π·f/rate: at 120 Hz that is 2π·120/22050, about 0.0342
        // rad. The 300 samples then cover about 1.63 cycles, so a buffer does not end on a full
        // cycle.
        double rad = 2 * Math.PI * toneFrequency / sampleRate;
        double angle = 0;

        for (int i = 0; i < sampleCount2; i++)
        {
            if (isLeft)
            {
                // With the amplitude set to 5000, the cast keeps every value within the short
                // range.
                buffer[i] =  (short) (amp * Math.sin(angle));
            }
            else
            {
                buffer[i] = (short) (-amp * Math.sin(angle));
            }
            angle += rad;

            Log.i(tag, "initData: isLeft = " + isLeft + "  buffer[" + i + "] = " + buffer[i]);
        }

        return buffer;
    }

    public void stopPlayback()
    {
        stopAllChannels();
        // The second try releases the track even if stop threw in the first.
        if (audioTrack != null) {
            try {
                //将音乐播放停止，释放内部内存
                audioTrack.stop();
                audioTrack.release();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "PlaySoundMix start fail:stop Exception=" + e.toString());
            }
            try {
                //手动释放AudioTrack
                audioTrack.release();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "PlaySoundMix start fail:stop.release Exception=" + e.toString());
            }
            audioTrack = null;
        }
    }

    /**
     * 播放提示音
     *
     * @param hz 频率
     */
    public void playTone(int hz) {
        // Delegates to startTone, which replaces any channels that are already playing.
        Log.d(tag, "PlaySoundMix audioTrack:palay2 hz = " + hz);
        startTone(hz);
    }


    public void setMuted(boolean muted)
    {
    }

    /**
     * A thread that owns one streaming AudioTrack and one sample buffer, which it replays until
     * the track is stopped from outside.
     */
    public class ToneChannel extends Thread
    {
        private AudioTrack track;
        private short[] samples;

        @TargetApi(21)
        public ToneChannel(int channelConfig, int sampleRate, short[] samples, int numSamples, boolean isLeft)
        {
            this.samples = samples;
            // numSamples is passed as the buffer size in bytes, so 300 gives a 300-byte buffer.
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, numSamples, AudioTrack.MODE_STREAM);
        }

        /**
         * Stopping the track from another thread changes its play state to stopped, which ends the
         * loop in run. The reference is then cleared so that the track is not stopped twice.
         */
        public void stopTrack()
        {
            if (track != null) {
                try {
                    //将音乐播放停止，释放内部内存
                    track.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    //手动释放AudioTrack
                    track.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                track = null;
            }
        }

        @Override
        public void run() {
            super.run();
            try
            {
                if (track != null)
                {
                    track.play();//开始播
                    // write blocks until there is room in the track buffer, so the loop is paced
                    // by playback rather than spinning. Each call queues the whole buffer, which
                    // is 300 shorts.
                    while (AudioTrack.PLAYSTATE_STOPPED != track.getPlayState())
                    {
                        Log.i("ChannelThread", "run: cp1");
                        track.write(samples, 0, samples.length);//阻塞式往音轨里塞数据
                        Log.i("ChannelThread", "run: cp2");
                    }
                }
                Log.i("ChannelThread", "run: End");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Being synchronized keeps this method from interleaving with startTone while the fields are
     * being replaced. Each channel is stopped before its reference is dropped.
     */
    public synchronized void stopAllChannels()
    {
        if (toneChannel1 != null) {

            toneChannel1.stopTrack();
            toneChannel1 = null;
        }

        if (toneChannel2 != null) {

            toneChannel2.stopTrack();
            toneChannel2 = null;
        }

        if (toneChannel3 != null) {

            toneChannel3.stopTrack();
            toneChannel3 = null;
        }

        if (toneChannel4 != null) {

            toneChannel4.stopTrack();
            toneChannel4 = null;
        }

        if (toneChannel5 != null) {

            toneChannel5.stopTrack();
            toneChannel5 = null;
        }

        if (toneChannel6 != null) {

            toneChannel6.stopTrack();
            toneChannel6 = null;
        }
    }

    /**
     * Old channels are stopped first, so only the new pair (120 Hz and the requested tone) plays,
     * mixed by the system. generateSineWave reads toneFrequency and amplitude from fields, so each
     * is set before its call, and amplitude stays 5000 afterwards.
     */
    public synchronized void startTone(int writeTone) {

        stopAllChannels();

        amplitude = 5000;

        toneFrequency = 120;
        waveA = generateSineWave(true);
        toneFrequency = writeTone;
        waveC = generateSineWave(true);

        // Both channels use the same mono configuration and sample rate, so the system can mix
        // them.
        toneChannel1 = new ToneChannel(channelConfig, sampleRate, waveA, sampleCount, true);
        toneChannel3 = new ToneChannel(channelConfig, sampleRate, waveC, sampleCount, true);

        // The threads are started only after both tracks exist, so the two tones begin close
        // together.
        toneChannel1.start();
        toneChannel3.start();
    }
}
