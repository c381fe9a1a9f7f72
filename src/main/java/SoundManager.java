import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundManager{
/*
    only amrs and midis can be loaded by this sound manager
    multiple sound files can be loaded and its up to the user
    to manage these loaded sounds
    only one sound can play at a time though
    after finished using the sound file, release it. or there
    will be more file handles open than necessary on the device.
    i provide methods to release sounds i'm done with, but
    a better approach might be to load all the sounds you
    need and re-use them in the code, then just release all the sounds
    at once when you're done. releasing also does
    a garbage collection, so if the device you're running in 
    decides to do one of those, it'll happen when you want it to.
    a sound that can't be loaded gives a slot of -1.
*/
    public static boolean enabled = false;	

    public static int currentSlot = -1;
    static private int slotCount = -1;
    static private Object[] players = null;
    public static byte[]  flags = null;
    public static byte[]  loopCounts = null;
    static private byte[]  types = null;

    /**
     * Only the first call allocates; later calls are ignored, so the slot count is fixed until the
     * program ends.
     */
    static public void allocate(int numberSlots){

        if(slotCount == -1){

            slotCount = numberSlots;
            players = new Object[ numberSlots ];
            flags= new byte[ numberSlots ];
            loopCounts = new byte[ numberSlots ];
	    	types = new byte[ numberSlots ];
        }
    }

    // loads a sound from res
    static public int load(String soundFile, byte type, int loopCount, int loopDelay, boolean pause) {

		int soundSlot = -1;
		switch(type){
	
		    case 0:
				soundSlot = loadAmr(soundFile);
				break;

		    case 1:
				soundSlot = loadMidi(soundFile);
				break;
	
		    case 2:
				soundSlot = loadMidi(soundFile);
				break;
		}

		if(soundSlot != -1){
			
		    // Loop counts are stored as bytes, so values above 127 wrap, e.g. 200 becomes -56.
		    loopCounts[soundSlot] = (byte) loopCount;
		    flags[soundSlot] = (byte) loopDelay;

		    if(pause) flags[soundSlot] |=  0x40;
		}
	
		return soundSlot;
    }

    static private int loadMidi(String soundFile) {
	
		Player soundPlayer = null;
		String sampledAudio = "/" + soundFile + ".mid";
		int returnVal = findFreeSlot();
	
		if(returnVal != -1){

		    if(players[returnVal] == null){ 
			
			 try {

	            	// The resource is looked up from the root of the jar, e.g. "bang" becomes
	            	// "/bang.mid". Any failure while creating or realizing the player leaves the
	            	// slot empty and returns -1.
	            	soundPlayer = Manager.createPlayer(sampledAudio.getClass().getResourceAsStream(sampledAudio),	"audio/midi");
	            	soundPlayer.realize();
	            	players[returnVal] = soundPlayer;
		    	// Midi players are tagged 0 and amr players 3; play, stop and release only act on
		    	// these two tags.
		    	types[returnVal] = 0;
	        } 
		    	catch (Exception e) {
	        	if (soundPlayer != null) soundPlayer.close();
	        	returnVal = -1;
	    		}
		    }
		}
	
		return returnVal;
    }
	static private int loadAmr(String soundFile) {
	
		Player soundPlayer = null;
		String sampledAudio = "/" + soundFile + ".amr";
		int returnVal = findFreeSlot();
	
		if(returnVal != -1){

		    if(players[returnVal] == null){ 
			
			 try {

	            	soundPlayer = Manager.createPlayer(sampledAudio.getClass().getResourceAsStream(sampledAudio),	"audio/amr");
	            	soundPlayer.realize();
	            	players[returnVal] = soundPlayer;
		    	types[returnVal] = 3;
	        } 
		    	catch (Exception e) {
	        	if (soundPlayer != null) soundPlayer.close();
	        	returnVal = -1;
	    		}
		    }
		}
	
		return returnVal;
    }

    /**
     * Releases every slot and garbage-collects once more afterwards, so the arrays stay allocated
     * and can be reused.
     */
    static public void releaseAll(){

	for(int i = 0; i < slotCount; i++) release(i);
	currentSlot = -1;
	System.gc();
    }

    // release slot
    static public void release(int soundSlot){

	if(soundSlot >= 0)
	if(players[soundSlot] != null){

		if(types[soundSlot] == 0)
		    ((Player) players[soundSlot]).close();
		if(types[soundSlot] == 3)
		    ((Player) players[soundSlot]).close();
		
	
	    players[soundSlot] = null;
	    if (soundSlot == currentSlot) currentSlot = -1;
	    System.gc();
	}
    }
    
    static public boolean isSlotValid(int soundSlot){

	boolean result = false;
	if(soundSlot >= 0){

	    if(players[soundSlot] != null){ result = true; }
	}

	return result; 
    }

    /**
     * Returns false while sound is disabled, for an empty slot, or when the sound is not allowed
     * to interrupt the current one.
     */
    static public boolean play(int soundSlot){

	boolean result = false;

	if(SoundManager.enabled == true)
	if(soundSlot >= 0){

		
	    if(players[soundSlot] != null){

		if(types[soundSlot] == 0){
		    result = tryPlay(soundSlot);
		}
		if(types[soundSlot] == 3){
		    result = tryPlay(soundSlot);
		}
	    }
	}

	return result;
	}

	/**
	 * Only one sound plays at a time. A different slot with bit 0x40 clear cannot cut off a
	 * playing slot that has it set. Without 0x40, a playing sound also blocks another sound with
	 * the same flag and cannot restart itself.
	 */
	static private boolean tryPlay(int soundSlot){

		Player newPlayer = null;
		Player lastPlayer = (Player) players[soundSlot];
		Player curPlayer = lastPlayer;
		byte currentSlotFlags;

		if(currentSlot != -1){

		    curPlayer = (Player) players[currentSlot];
		    currentSlotFlags = flags[currentSlot];
		}
		else currentSlotFlags = flags[soundSlot];

		// bit 0x40 : this sound may interrupt a playing one
		byte thisSlotFlags = flags[soundSlot];
		boolean  checkNewFlags = false, checkOldFlags = false;

		if( (thisSlotFlags & 0x40) != 0) checkNewFlags = true;
		
		byte newFlags = (byte) ( thisSlotFlags & 0x40);
		byte oldFlags = (byte) ( currentSlotFlags & 0x40);
		boolean playerActive = false;

		if(curPlayer.getState() == Player.STARTED){

			playerActive = true;
			if(soundSlot != currentSlot){

				if(newFlags < oldFlags){
		
					return false;
				}
			}
		    if( checkNewFlags == false &&
		      ((newFlags == oldFlags) || (soundSlot == currentSlot))){

			return false;
		    }
		}

		// The current player is stopped before the new one starts, so two players never run
		// together.
		if(playerActive == true){

			try {

				curPlayer.stop();
				// An interrupted sound starts from its beginning when it plays again.
				curPlayer.setMediaTime(0);
			}
			catch(Exception e){ }
		}

		try {

			 lastPlayer.prefetch();
		}
		 
		catch(Exception e){ }

		try {

			// In MMAPI a loop count of -1 means loop forever, and 0 throws, which returns false
			// with currentSlot unchanged.
			lastPlayer.setLoopCount(loopCounts[soundSlot]);
			lastPlayer.start();
			currentSlot = soundSlot;
		}
		
		catch(Exception e){

			return false;
		}

		return true;
	}

    /**
     * Returns true when the slot holds a player, whether or not it was playing.
     */
    static public boolean stop(int soundSlot){

	boolean result = false;

	if(soundSlot >= 0) if(players[soundSlot] != null){

	    if(types[soundSlot] == 0){

		 Player curPlayer = (Player) players[soundSlot];
		 try{

	
			 if(curPlayer.getState() == Player.STARTED) curPlayer.stop();
			 result = true;
		}
		 
		catch(MediaException e){ }
	    }

		if(types[soundSlot] == 3){

		 Player curPlayer = (Player) players[soundSlot];
		 try{

	
			 if(curPlayer.getState() == Player.STARTED) curPlayer.stop();
			 result = true;
		}
		 
		catch(MediaException e){	 return false;}
	    }
	}

	return result;
    }

    // helpers
    static private int findFreeSlot(){

	int freeSlot = -1;

	for(int i = 0; i < slotCount; i++){

	    if(players[i] == null){ freeSlot = i; break; }
	}		

	return freeSlot;
    }

    /**
     * Reads the resource one byte at a time until end of stream; returns null if the resource is
     * missing or reading fails.
     */
    static public byte[] readResource(String f){

		byte[] tmp = null;
		try{
	
			InputStream is = f.getClass().getResourceAsStream(f);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int temp = is.read();
			while(temp >= 0){

				baos.write(temp);
				 temp = is.read();
			}
			tmp = baos.toByteArray();
			baos.close();
			is.close();
			baos = null;
		}
		catch(Exception e){
			
		}
		return tmp;
    }
}
