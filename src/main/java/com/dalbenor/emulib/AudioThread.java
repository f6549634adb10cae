/*
 * Streams mono 16-bit PCM to an Android AudioTrack from its own thread. The loop asks native code,
 * through jniPlayAudio, to fill a sample buffer and then writes those samples to the track. The
 * constructor sizes and creates the track, and starts the thread only if the track initialises.
 * setPaused and terminate reach the running loop through the volatile paused and sampleRate
 * fields, and wake it with notify while it waits on this object's monitor.
 */
package com.dalbenor.emulib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.util.Log;

// Thread that will play audio stream

class AudioThread extends Thread {

	/**
	 * Also serves as the loop's run flag: zero makes run leave its loop.
	 */
	private volatile int sampleRate; // Audio driver sync rate
	private int latencyMs; // Audio driver sync latency, milliseconds
	private int bufferSize; // Audio buffer length, samples
	private short[] buffer;
	private AudioTrack track;
	private volatile boolean paused;

	public AudioThread(int rate, int buffer) {
		// Drop some settings in case they are crazy
		sampleRate = (rate != 0 && rate < 8000) ? 22050 : rate;
		latencyMs = 10;
		bufferSize = (buffer > 0) ? buffer : 256;
		this.buffer = new short[bufferSize];
		paused = false;

		Log.i("emulib", "Creating audio thread for Rate=" + sampleRate
				+ "Hz, Latency=" + latencyMs + "ms");

		// Only a rate of exactly zero gets here, since any other rate below 8000 was replaced with
		// 22050.
		if (sampleRate <= 0) {
			Log.i("emulib", "Audio rate not supplied, audio off");
		} else {

			// Converts the platform minimum from bytes to samples and rounds it up to a multiple
			// of bufferSize, which works only when bufferSize is a power of two; doubling turns
			// samples back into bytes.
			int nativeBufSize = (bufferSize + AudioTrack
					.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
							AudioFormat.ENCODING_PCM_16BIT) / 2 - 1)
					& ~(bufferSize - 1);
			nativeBufSize *= 2;

			// Samples needed for latencyMs, rounded the same way: at 22050 Hz and 10 ms that is
			// 220 samples, rounded to 256 with the default buffer, giving 512 bytes.
			int ourBufSize = (sampleRate * latencyMs / 1000 + bufferSize - 1)
					& ~(bufferSize - 1);
			ourBufSize *= 2;

			Log.i("emulib", "Audio requires BufSize=" + ourBufSize
					+ ", minimal BufSize=" + nativeBufSize + " bytes");

			if (nativeBufSize > ourBufSize)
				ourBufSize = nativeBufSize;

			track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, ourBufSize,
					AudioTrack.MODE_STREAM);

			if (null == track || track.getState() != AudioTrack.STATE_INITIALIZED) {
				Log.i("emulib", "Failed initializing audio");
				if (null != track)
					track.release();
			} else {
				this.start(); // Start thread execution
			}
		}
	}

	public final void terminate() {
		sampleRate = 0; // Signal thread to exit
		// Only a paused loop sits in wait; while playing, run holds the monitor, so clearing
		// sampleRate alone ends the loop.
		if (paused) {
			synchronized (this) {
				paused = false;
				notify();
			}
		}
	}

	private native int jniPlayAudio(short[] buffer, int size);

	public final void setPaused(boolean p) {

		// With no usable track, the paused flag is left unchanged too.
		if (null == track || track.getState() != AudioTrack.STATE_INITIALIZED)
			return;

		if (p) {
			if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
				track.pause();
		} else {
			if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
				track.play();
		}

		// Resuming must notify because run is parked in wait, and this block can enter only while
		// run has released the monitor there.
		if (paused != p) {
			paused = p;
			if (!paused) {
				synchronized (this) {
					notify();
				}
			}
		}
	}

	public void run() {
		if (null == track) {
			return;
		}

		// Raises the priority of the playback thread
		Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_AUDIO);
		track.play();
		int written;

		// The monitor is held for the whole loop and released only inside wait, which is what lets
		// setPaused and terminate notify.
		synchronized (this) {
			while (sampleRate > 0) {
				while (paused && sampleRate > 0) {
					// A failed wait breaks out and playback carries on.
					try {
						wait();
					} catch (Exception e) {
						break;
					}
				}

				// Native code fills buffer and returns a sample count; larger counts are clamped
				// to bufferSize, and zero or less yields the CPU instead of writing.
				written = jniPlayAudio(buffer, bufferSize);
				if (written > 0) {
					track.write(buffer, 0, written < bufferSize ? written
							: bufferSize);
				} else {
					yield();
				}
			}
		}
		// Reached after terminate; the track is released, so this object cannot play again.
		track.stop();
		track.flush();
		track.release();
		Log.i("emulib", "Exiting audio thread");
	}
}
