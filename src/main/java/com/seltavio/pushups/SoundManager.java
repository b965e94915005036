/*
 * Loads a fixed list of 22 raw sounds into one SoundPool on a background thread and plays them by
 * their position in that list. The single instance is made on the first getInstance call. The
 * loading thread fills soundIds while the pool's load-complete listener records each sample's
 * status in loadedSounds, and play needs both before it makes a sound.
 */
package com.seltavio.pushups;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager {
	public SoundPool soundPool;
	/**
	 * One slot per entry in soundsResIds, so play's index must be between 0 and 21.
	 */
	public int[] soundIds = new int[22];
	private HashMap<Integer, Integer> loadedSounds = new HashMap<Integer, Integer>();
	private Context context;
	
	private static SoundManager instance;
	
	private SoundManager(Context context){
		this.context = context;
		soundPool = new SoundPool(15, AudioManager.STREAM_MUSIC, 0);
		new Thread(new Runnable() {
			public void run() {
				int[] soundsResIds = {R.raw.ten,R.raw.s1,R.raw.s2,R.raw.s3,R.raw.s4,R.raw.s5,R.raw.s6,R.raw.s7,R.raw.s8,R.raw.s9,R.raw.s10,R.raw.beautiful,
						R.raw.well,R.raw.great,R.raw.whistle,R.raw.d,R.raw.re,R.raw.mi,R.raw.fa,R.raw.so,R.raw.la,R.raw.si};
				try{
					for (int i = 0; i < soundsResIds.length; i++) {
						soundIds[i] = soundPool.load(context, soundsResIds[i], 0);
						Thread.sleep(100);
					}	
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}).start();
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener(){
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				loadedSounds.put(sampleId, status);
			}
		});
	}
	
	/**
	 * The context from the first call is kept for the instance's whole lifetime; contexts passed
	 * on later calls are ignored.
	 */
	public static SoundManager getInstance(Context context) {
		if(instance == null){
			synchronized (SoundManager.class) {
				if(instance == null) {
					instance = new SoundManager(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Silently skips a sound until its slot holds a nonzero sample id and the listener has
	 * reported status 0 for it, so calls made right after startup can be dropped; rate goes to
	 * SoundPool as the playback speed.
	 */
	public void play(int index, float rate) {
		if(soundIds[index] == 0) {
			return ;
		}
		if(loadedSounds.containsKey(soundIds[index])){
			int status = loadedSounds.get(soundIds[index]);
			if(status == 0){
				soundPool.play(soundIds[index], 1, 1, 0,0, rate);
			}
		}
	}	
}
