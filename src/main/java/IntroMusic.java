/*
 * Plays one bundled MIDI resource a single time. The constructor opens a player on the resource
 * stream. play starts it only when the playing flag is clear and a player exists. stop halts and
 * closes it only when the flag is set. Creation and start errors only print a stack trace.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class IntroMusic {
  private InputStream stream = this.getClass().getResourceAsStream("/photo/8.m");
  
  private Player player;
  
  private boolean playing = false;
  
  public IntroMusic() {
    
    try {
      // A loop count of 1 plays the track once.
      this.player = Manager.createPlayer(this.stream, "audio/midi");
      this.player.setLoopCount(1);
    } catch (Exception e) {
      e.printStackTrace();
    } 
  }
  
  public final void play() {
    // Without a player (it could not be created) there is nothing to play.
    if (!this.playing && this.player != null) {
      
      try {
        this.player.start();
      } catch (MediaException e) {
        e.printStackTrace();
      } 
      this.playing = true;
    } 
  }
  
  public final void stop() {
    if (this.playing) {
      
      try {
        this.player.stop();
      } catch (MediaException e) {
        e.printStackTrace();
      } 
      this.player.close();

      this.stream = null;
      
      this.playing = false;
    } 
  }
}
