package com.syvimex.OHA.utility;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;

import com.syvimex.oha_api.bluetooth.AppPreferences;

public class SoundPlayer
{
    boolean enabled = true;
    private AudioManager audioManager;
    SoundPool soundPool = null;
    MediaPlayer mediaPlayer = null;
    int soundId = 0;
    int currentVolume = 0;
    /**
     * -1 means no volume was requested. prepareAndPlay then uses the current ring volume.
     */
    int requestedVolume = -1;
    /**
     * While true, setVolumePercent only records mute or volume for the next playback and leaves
     * the system ringer alone.
     */
    boolean deferVolume = true;
    boolean muted = false;

    // Starts the prepared player at the capped volume unless the ringer is silent
    Runnable playRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
            {
                return;
            }

            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            int actualVolume = requestedVolume > currentVolume ? currentVolume : requestedVolume;

            // The player takes 0.0 to 1.0, so the ring step is scaled by the stream's maximum.
            float level = actualVolume / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
            mediaPlayer.setVolume(level, level);

            mediaPlayer.start();
        }
    };

    Handler handler;

    private Context context;

    public SoundPlayer(Context context)
    {
        this.context = context;
        handler = new Handler();

        enabled = true;

        if(!enabled)
        {
            soundPool = new SoundPool(1, AudioManager.STREAM_RING, 5);
        }

        if (audioManager == null) {

            audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        }

        // Passing true returns before playing, so constructing a player makes no sound.
        updatePlayback(true);
    }

    public void release()
    {
        if(mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Maps a percentage onto ring-stream steps. For example, 50 % of max 7 is 3.5, stored as 3,
     * and 10 % is 0.7, raised to 1. -1 and -2 only toggle mute.
     */
    public void setVolumePercent(int volume)
    {
        if (audioManager == null)
        {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        // Negative numbers are used for mute (-1) and unmute (-2)
        float computedVolume = volume / 100.0f * audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);

        // Ensure the volume is > 0 if the user expects some sound
        if ((computedVolume > 0) && (computedVolume < 1))
        {
            computedVolume = 1;
        }

        if (deferVolume)
        {
            if (volume == -1)
            {
                muted = true;
            }
            else if (volume == -2)
            {
                muted = false;
            }
            else
            {
                requestedVolume = (int) computedVolume;
            }
        }
        else
        {
            if (volume == -1)
            {
                setRingerSilent(true);
            }
            else if (volume == -2)
            {
                setRingerSilent(false);
            }
            else
            {
                currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                // FLAG_PLAY_SOUND makes the system play its own feedback sound; the configured
                // sound follows from prepareAndPlay.
                audioManager.setStreamVolume(AudioManager.STREAM_RING, (int) computedVolume, AudioManager.FLAG_PLAY_SOUND);

                // Play the sound with the new volume
                prepareAndPlay();
            }
        }
    }

    /**
     * Plays the end sound once playback is no longer running
     */
    public void updatePlayback(boolean isRunning)  {

        // Plays only when end sound is enabled and isRunning is false.
        if (!AppPreferences.enableEndSound) {

            return;
        }

        if (isRunning) {
            return;
        }

        if (!isRunning) {

            this.play();
        }
    }

    /**
     * Creates a new player for the configured sound, sets its volume and starts it
     */
    void prepareAndPlay()
    {
        //if there's already a MediaPlayer object, release it and create a new one
        if (mediaPlayer != null)
        {
            // Stop the media - playback is complete
            if (mediaPlayer.isPlaying())
            {
                mediaPlayer.stop();
            }

            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // The new player is stored before the silent and mute checks. On an early return it stays
        // unprepared until the next call or release().
        mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return false;
            }
        });

        try
        {
                if (audioManager == null)
                {
                    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                }

                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
                {
                    // The current sound is silent - Do not play
                    return;
                }

                if (muted)
                {
                    // The current sound was muted - Do not play
                    return;
                }

                // The asset name is read from preferences, so "&beep.mp3" loads
                // assets/sounds/beep.mp3.
                String audioFileName = AppPreferences.soundName;
                // Strip a leading '&' from the file name
                if (audioFileName.indexOf("&") == 0) {
                    audioFileName = audioFileName.substring(1, audioFileName.length());
                }

                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);

                AssetFileDescriptor afd = context.getAssets().openFd("sounds/" + audioFileName);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();

                currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                // Caps the requested volume at the current ring volume: requested 5 with current 3
                // gives 3.
                int actualVolume = requestedVolume > currentVolume ? currentVolume : requestedVolume;

                if (requestedVolume == -1)
                {
                    actualVolume = currentVolume;
                }

                // The player takes 0.0 to 1.0, so the ring step is scaled by the stream's maximum:
                // step 3 of 7 gives 0.43.
                float level = actualVolume / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                mediaPlayer.setVolume(level, level);

                // prepare() is synchronous and blocks the calling thread until the asset is ready.
                mediaPlayer.prepare();

                mediaPlayer.start();
        }
        catch (Exception e)
        {
            // A missing asset or a prepare failure is only printed, and nothing plays.
            e.printStackTrace();
        }
    }

    /**
     * Changes the device-wide ringer mode, not just this player.
     */
    void setRingerSilent(boolean silent)
    {
        if (audioManager == null)
        {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        if (silent)
        {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }
        else
        {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }
    }

    /**
     * Public entry point, so the end-sound preference is checked here as well.
     */
    public void play()
    {
        if (!AppPreferences.enableEndSound) {

            return;
        }

        prepareAndPlay();
    }
}
