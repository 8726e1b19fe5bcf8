/*
 * Plays indexed sound clips through MMAPI players. It either prefetches one player per table row
 * at construction or, in single-player mode, keeps a single player and swaps the loaded clip on
 * demand. Each table row picks a resource name and a MIME type, and rows whose third column is 1
 * are never loaded, played or stopped. The current index and loop count are remembered only for
 * rows whose keep flag is set, so stopCurrent and resumeCurrent act on that sound. The static
 * enabled switch and volume are shared by every instance.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
   /**
    * When false, play starts nothing but still remembers keep-flagged requests so resumeCurrent
    * can start them later.
    */
   public static boolean enabled = true;
   private String[] resourceNames = null;
   // Each row: {resource name index, MIME type index, disabled flag (1 = skip)}
   private int[][] soundTable = null;
   /**
    * Indexed like soundTable; only indexes flagged true become the current sound.
    */
   private boolean[] keepFlags = null;
   private static final String[] MIME_TYPES = new String[]{"audio/midi", "audio/amr", "audio/mmf", "audio/x-wav"};
   /**
    * One slot per table row in multi-player mode; a slot stays null for a skipped row or a failed
    * load.
    */
   public Player[] players = null;
   /**
    * The only player in single-player mode, holding the clip at loadedIndex.
    */
   public Player player = null;
   private boolean singlePlayerMode = false;
   /**
    * -1 means no sound is remembered.
    */
   public int currentIndex = -1;
   private int loadedIndex = -1;
   public int currentLoops = -1;
   /**
    * Level from 0 to 100, applied only when a player is loaded, so players that are already loaded
    * keep their old level.
    */
   public static int volume = 100;

   /**
    * Forgets the remembered sound without stopping it, so a later resumeCurrent does nothing.
    */
   public final void resetCurrent() {
      this.currentIndex = -1;
      this.currentLoops = -1;
   }

   public SoundPlayer(String[] resourceNames, int[][] soundTable, boolean[] keepFlags, boolean singlePlayerMode) {
      this.resourceNames = resourceNames;
      this.soundTable = soundTable;
      this.keepFlags = keepFlags;
      this.singlePlayerMode = singlePlayerMode;
      if(!this.singlePlayerMode) {
         this.initPlayers();
      }

   }

   /**
    * Allocates one slot per row and loads each one; loadPlayer catches its own failures, so a bad
    * clip leaves only its own slot null.
    */
   private void initPlayers() {
      try {
         this.players = new Player[this.soundTable.length];

         for(int i = 0; i < this.soundTable.length; ++i) {
            this.loadPlayer(i);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void loadPlayer(int index) {
      InputStream stream = null;
      try {
         if(this.soundTable[index][2] == 1) {
            return;
         }

         // A null stream leaves the slot or the single player unset.
         stream = GameCanvas.openResource(this.getClass(), this.resourceNames[this.soundTable[index][0]]);
         if(stream == null) {
            return;
         }

         if(!this.singlePlayerMode) {
            this.players[index] = Manager.createPlayer(stream, MIME_TYPES[this.soundTable[index][1]]);
            this.players[index].realize();
            this.players[index].prefetch();
            VolumeControl control = (VolumeControl)this.players[index].getControl("VolumeControl");
            control.setLevel(volume);
         } else {
            this.player = Manager.createPlayer(stream, MIME_TYPES[this.soundTable[index][1]]);
            this.loadedIndex = index;
            this.player.realize();
            this.player.prefetch();
            VolumeControl control = (VolumeControl)this.player.getControl("VolumeControl");
            control.setLevel(volume);
         }

         stream.close();
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
         try {
            stream.close();
         } catch (Exception ignored) {
         }
      }

   }

   public final void play(int index, int loops) {
      try {
         if(!enabled) {
            if(this.keepFlags[index]) {
               this.currentIndex = index;
               this.currentLoops = loops;
            }

            return;
         }

         if(index == -1) {
            return;
         }

         if(this.soundTable[index][2] == 1) {
            return;
         }

         if(!this.singlePlayerMode) {
            if(this.players[index] == null) {
               return;
            }

            if(index != this.currentIndex && this.currentIndex != -1) {
               this.stopPlayer(this.currentIndex);
            }

            // A player that is already started keeps running, so repeated calls neither restart it
            // nor change its loop count.
            if(this.players[index].getState() != Player.STARTED) {
               this.players[index].prefetch();
               this.players[index].setLoopCount(loops);
               this.players[index].start();
            }
         } else {
            // For example, with clip 2 loaded, play(5, 1) releases the player and loads row 5
            // before starting it.
            if(this.player == null) {
               this.loadPlayer(index);
            } else if(index != this.loadedIndex) {
               this.reloadPlayer(index);
            }

            if(this.player.getState() != Player.STARTED) {
               this.player.prefetch();
               // Rewinds, so a clip that stopped partway through plays from the start.
               if(this.player.getMediaTime() != 0L) {
                  this.player.setMediaTime(0L);
               }

               // Under MMAPI, a count of -1 loops indefinitely.
               this.player.setLoopCount(loops);
               this.player.start();
            }
         }

         if(this.keepFlags[index]) {
            this.currentIndex = index;
            this.currentLoops = loops;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * currentIndex is left as is, so resumeCurrent can restart the same sound.
    */
   public final void stopCurrent() {
      this.stopPlayer(this.currentIndex);
   }

   /**
    * Stops the player and rewinds it to time zero.
    */
   private void stopPlayer(int index) {
      try {
         if(index == -1) {
            return;
         }

         if(this.soundTable[index][2] == 1) {
            return;
         }

         // In single mode this stops whatever clip is loaded, whichever index is passed in.
         if(this.singlePlayerMode) {
            if(this.player == null) {
               return;
            }

            if(this.player.getState() == Player.STARTED) {
               this.player.stop();
               this.player.setMediaTime(0L);
            }
         } else {
            if(this.players == null) {
               return;
            }

            if(this.players[index] != null && this.players[index].getState() == Player.STARTED) {
               this.players[index].stop();
               this.players[index].setMediaTime(0L);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void reloadPlayer(int index) {
      try {
         this.releasePlayer(index);
         this.loadPlayer(index);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Stops, deallocates and closes the player, then clears its reference so the next load creates
    * a new one.
    */
   private void releasePlayer(int index) {
      try {
         this.stopPlayer(index);
         if(!this.singlePlayerMode) {
            if(this.players[index] != null) {
               try {
                  // A deallocate failure is ignored so that close and clearing the slot still
                  // happen.
                  this.players[index].deallocate();
               } catch (Exception ignored) {
               }

               this.players[index].close();
               this.players[index] = null;
            }
         } else {
            if(this.player == null) {
               return;
            }

            this.player.deallocate();
            this.player.close();
            this.player = null;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void halt() {
      this.stopCurrent();
   }

   /**
    * Blocks the calling thread for one second before replaying.
    */
   public final void resumeCurrent() {
      try {
         Thread.sleep(1000L);
      } catch (Exception e) {
         e.printStackTrace();
      }

      try {
         // Replays with the remembered loop count; play skips a sound that is already started.
         if(this.currentIndex != -1 && this.keepFlags[this.currentIndex]) {
            this.play(this.currentIndex, this.currentLoops);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
