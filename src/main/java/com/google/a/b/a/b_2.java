/*
 * Plays a short beep from a raw resource and can also vibrate. a() beeps when c is true, which is
 * the default and is set by a(boolean), and vibrates for 200 ms when d_3 is true, which it is not
 * by default. b() builds a new MediaPlayer on each call, and that player releases itself when
 * playback completes or fails.
 */
package com.google.a.b.a;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import com.eldato.android.v2.R;

import java.io.IOException;

public final class b_2 {

	private static final String a = b_2.class.getSimpleName();

	private final Context b;
	private boolean c = true;
	private boolean d_3 = false;

	public b_2(Activity activity) {
		// Makes the volume keys adjust the music stream, the same stream the beep uses.
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		b = activity.getApplicationContext();
	}

	public void a(boolean beepEnabled) {
		this.c = beepEnabled;
	}

	/**
	 * Synchronized so concurrent calls beep and vibrate one after another.
	 */
	public synchronized void a() {
		if (c) {
			b();
		}
		if (d_3) {
			Vibrator vibrator = (Vibrator) b.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(200L);
		}
	}

	public MediaPlayer b() {
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				mediaPlayer.stop();
				mediaPlayer.release();
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.w(a, "Failed to beep " + what + ", " + extra);
				mp.stop();
				mp.release();
				return true;
			}
		});
		try {
			// The descriptor is closed in the finally block whether or not setDataSource succeeds.
			AssetFileDescriptor file = b.getResources().openRawResourceFd(R.raw.zxing_beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			} finally {
				file.close();
			}
			// Fixed low volume for both left and right channels.
			mediaPlayer.setVolume(0.1f, 0.1f);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException ioe) {
			Log.w(a, ioe);
			mediaPlayer.release();
			mediaPlayer = null;
		}
		return mediaPlayer;
	}
	
}
