package Main;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Loops one MIDI tune from the jar. Media errors are printed and the game goes on without sound.
 */
public final class MusicPlayer {
	Player player;

	MusicPlayer(String resource){
		try{
			player=Manager.createPlayer(getClass().getResourceAsStream(resource),"audio/midi");
			// A loop count of -1 repeats the tune until it is stopped.
			player.setLoopCount(-1);
			// The player is realized here because a Player rejects getControl while unrealized,
			// and play asks for the volume control.
			player.realize();
		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * Stops the tune and rewinds it to the start.
	 */
	void restart(){
		try{
			player.stop();
			// Rewinding makes the next start play from the beginning.
			player.setMediaTime(0);
		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * Plays at percent of full volume; 0 is silent and stops the tune.
	 */
	void play(int percent){
		try{
			VolumeControl volume=(VolumeControl)player.getControl("VolumeControl");
			// Without a volume control the tune still plays, at the device's own level.
			if(volume!=null)volume.setLevel(percent);
			if(percent==0)player.stop();
			else player.start();
		}catch(Exception e){e.printStackTrace();}
	}
}
