/*
 * Plays a dial string as DTMF tones on a background thread. PlayTonesAsync clears the cancel flag,
 * derives a volume and starts the thread. CancelPlayTones sets the flag and interrupts that
 * thread, while CleanUp only drops the reference. The thread owns its ToneGenerator and releases
 * it in finally.
 */
package com.mitaria.conferencecaller;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

public class PlayDTMFTones {
	private boolean m_bCancelPlayingTones;
	private Thread m_oDTMFToneThread=null;
	
	private void  PlayDTMFTonesThread(final int iVolume,final String sDTMF){
		try{
			m_oDTMFToneThread=new Thread(new Runnable() {
				
				@Override
				public void run() {
					ToneGenerator  oToneGen=null;
					String sLocalDTMF=sDTMF;
					boolean bAtLeastOne=false;
					try{
						oToneGen = new ToneGenerator (AudioManager.STREAM_SYSTEM, iVolume);
						// URL-encoded separators are decoded first, so "%2C" acts as a pause and
						// "%23" as '#'.
						sLocalDTMF = sLocalDTMF.replaceAll("%2C", ",");
						sLocalDTMF = sLocalDTMF.replaceAll("%3B", ";");
						sLocalDTMF = sLocalDTMF.replaceAll("%2A", "*");
						sLocalDTMF = sLocalDTMF.replaceAll("%23", "#");
						for (int i = 0; i < sLocalDTMF.length(); i++) {
							char oSrcChar = sLocalDTMF.charAt(i);
							// Characters other than digits, '*', '#', ',' and ';' play nothing.
							switch (oSrcChar) {
							case '0':
								oToneGen.startTone(ToneGenerator.TONE_DTMF_0);
								bAtLeastOne=true;
								break;

							case '1':
								oToneGen.startTone(ToneGenerator.TONE_DTMF_1);
								bAtLeastOne=true;
								break;

							case '2':
								oToneGen.startTone(ToneGenerator.TONE_DTMF_2);
								bAtLeastOne=true;
								break;

							case '3':
								oToneGen.startTone(ToneGenerator.TONE_DTMF_3);
								bAtLeastOne=true;
								break;

							case '4':
								oToneGen.startTone(ToneGenerator.TONE_DTMF_4);
								bAtLeastOne=true;
								break;

							case '5':
								oToneGen.startTone(ToneGenerator.TONE_DTMF_5);
								bAtLeastOne=true;
								break;

							case '6':
								oToneGen.startTone(ToneGenerator.TONE_DTMF_6);
								bAtLeastOne=true;
								break;

							case '7':
								oToneGen.startTone(ToneGenerator.TONE_DTMF_7);
								bAtLeastOne=true;
								break;

							case '8':
								oToneGen.startTone(ToneGenerator.TONE_DTMF_8);
								bAtLeastOne=true;
								break;

							case '9':
								oToneGen.startTone(ToneGenerator.TONE_DTMF_9);
								bAtLeastOne=true;
								break;

							case '*':
								oToneGen.startTone(ToneGenerator.TONE_DTMF_S);
								bAtLeastOne=true;
								break;

							case '#':
								oToneGen.startTone(ToneGenerator.TONE_DTMF_P);
								bAtLeastOne=true;
								break;
							// Both ',' and ';' wait 3 s in 30 steps of 100 ms. The flag is read
							// only after the full wait, but an interrupt ends the sleep at once
							// through the catch below.
							case ',':
								// 3 secs pause
								for (int j=0;j<30;j++){
									Thread.sleep(100);
								}
								if(m_bCancelPlayingTones){
									return;
								}
								break;
							case ';':
								for (int j=0;j<30;j++){
									Thread.sleep(100);
								}
								if(m_bCancelPlayingTones){
									return;
								}
								break;
							}//switch

							// bAtLeastOne is never reset, so after the first tone every later
							// character, pauses included, is followed by 250 ms of play, stopTone
							// and a 100 ms gap.
							if (bAtLeastOne) {
								Thread.sleep(250); // Let the sound play for
													// enough time
								oToneGen.stopTone();
								Thread.sleep(100); // Small gap between
													// subsequent tones
							}
						}//for
					}catch(Exception oEx){
						//ignore
					}finally{
						if (oToneGen != null) {
							oToneGen.release();
						}
					}
				}
			});	
		     m_oDTMFToneThread.start();
	    } catch (Exception ex){
	    	//ignore
	    }		
	}

	/**
	 * The interrupt breaks any sleep in the thread, which then ends through its catch and releases
	 * the generator.
	 */
	public void  CancelPlayTones(){
		m_bCancelPlayingTones=true;
		try{
			if (m_oDTMFToneThread != null){
				m_oDTMFToneThread.interrupt();
				m_oDTMFToneThread=null;
			}
		} catch (Exception ex) {
			//ignore
		}
	}
	
	public void  PlayTonesAsync(final Context context,final String sDTMF) {
		m_bCancelPlayingTones=false;
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Scales the voice-call level to ToneGenerator's 0-100 range, multiplying first: level 4
		// of max 5 gives 400/5 = 80, where 4/5*100 would give 0.
		int iVolume = 100 * audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)/audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
	    PlayDTMFTonesThread(iVolume,sDTMF);
	}
	
	/**
	 * Forgets the thread without interrupting it, so tones already running play on.
	 */
	public void CleanUp(){
		m_oDTMFToneThread=null;
	}
}
