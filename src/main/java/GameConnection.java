/*
 * Connects a poker table to the server connection. readCommand reads each incoming command's
 * payload and turns it into a PooledNode, choosing the node's kind by command code and filling its
 * fields before passing it to enqueue. onSeatResult and onBuyInResult queue nodes of kinds 1 and 2
 * in the same way. Outgoing requests either go through the connection's own send methods or are
 * written here as a command byte plus payload inside a block synchronized on connection.writeLock,
 * so writes made under that lock do not interleave. update also sends a timestamped ping when more
 * than 15 seconds have passed since the last one.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Turns incoming command bytes into queued PooledNodes, and writes outgoing commands straight to
 * the shared connection stream while holding that stream's lock.
 */
public final class GameConnection extends PokerTable {
   /**
    * Local clock minus the server timestamp from command -102; getTimeout subtracts it from 22000
    * ms.
    */
   private long elapsedMillis;
   /**
    * Starts at 0, so the first update call finds far more than 15000 ms elapsed and pings at once.
    */
   private long lastPingTime = 0L;
   // Set by command 67 when two or more awards share one amount (a split pot).
   private boolean sameIndex;

   /**
    * Runs the table's own update first, then sends command 155 with the local time once more than
    * 15000 ms have passed since the last successful ping.
    */
   public final void update() {
      super.update();
      long now;
      if((now = System.currentTimeMillis()) - this.lastPingTime > 15000L) {
         // Holding writeLock keeps the command byte and the long together on the stream against
         // other writers that take the same lock.
         synchronized(PokerGameScreen.getInstance().connection.writeLock) {
            try {
               DataOutputStream out;
               (out = new DataOutputStream(PokerGameScreen.getInstance().connection)).writeByte(155);
               out.writeLong(now);
               out.flush();
               // Recorded only after the flush succeeds; on IOException the old time stays, so the
               // next update tries again.
               this.lastPingTime = now;
            } catch(IOException e) {
               ;
            }
         }
      }

   }

   /**
    * Reads the payload of one server command and queues it as a PooledNode; returns true when the
    * code is handled, and false with nothing read for any other code. Node kinds follow command
    * codes but not one for one: 69 gives kind 24, and 62 and 83 both give kind 9.
    */
   public final boolean readCommand(int command, DataInputStream in) throws IOException {
      switch(command) {
      case -102:
         // Offset between the local clock and the timestamp sent by the server
         this.elapsedMillis = System.currentTimeMillis() - in.readLong();
         return true;
      case 56:
         PooledNode message;
         (message = PooledNode.acquire(4)).state = in.readByte();
         this.enqueue(message);
         return true;
      case 57:
         byte value = in.readByte();
         (message = PooledNode.acquire(5)).state = value;
         this.enqueue(message);
         return true;
      case 58:
         (message = PooledNode.acquire(6)).text = new StringBuffer().append("P4-").append(PokerGameScreen.getInstance().tableId).append("-").append(in.readUTF()).toString();
         PokerGameScreen.getInstance().setHandHistoryText(message.text);
         this.enqueue(message);
         return true;
      case 59:
         this.enqueue(PooledNode.acquire(7));
         return true;
      case 60:
         (message = PooledNode.acquire(8)).offset = in.readInt();
         message.state = in.readByte();
         this.enqueue(message);
         return true;
      case 62:
         // A count of zero or below queues nothing; each pair is read priority byte first, then
         // state byte.
         byte pairCount = in.readByte();

         for(int pairIndex = 0; pairIndex < pairCount; ++pairIndex) {
            (message = PooledNode.acquire(9)).priority = in.readByte();
            message.state = in.readByte();
            this.enqueue(message);
         }

         return true;
      case 63:
         (message = PooledNode.acquire(10)).caption = in.readUTF();
         this.enqueue(message);
         return true;
      case 64:
         (message = PooledNode.acquire(11)).width = in.readInt();
         message.height = in.readInt();
         message.count = in.readInt();
         this.enqueue(message);
         return true;
      case 65:
         (message = PooledNode.acquire(12)).offset = in.readInt();
         this.enqueue(message);
         return true;
      case 66:
         (message = PooledNode.acquire(13)).state = in.readByte();
         this.enqueue(message);
         return true;
      case 67:
         // Example: three entries with offsets 500, 500, 500 leave sameIndex true, while 500, 500,
         // 300 clear it at the third entry; a single entry sets it false before the loop.
         byte entryCount = in.readByte();
         int firstId = -1;
         this.sameIndex = entryCount != 1;

         for(int entryIndex = 0; entryIndex < entryCount; ++entryIndex) {
            (message = PooledNode.acquire(14)).offset = in.readInt();
            message.state = in.readByte();
            message.phase = in.readByte();
            this.enqueue(message);
            if(entryIndex == 0) {
               firstId = message.offset;
            } else if(firstId != message.offset) {
               this.sameIndex = false;
            }
         }

         return true;
      case 68:
         (message = PooledNode.acquire(15)).state = in.readByte();
         boolean flag = in.readBoolean();
         // A true flag stores offset 0 and a false flag stores -1.
         if(flag) {
            message.offset = 0;
         } else {
            message.offset = -1;
         }

         this.enqueue(message);
         return true;
      case 69:
         (message = PooledNode.acquire(24)).state = in.readByte();
         this.enqueue(message);
         return true;
      case 70:
         (message = PooledNode.acquire(16)).state = in.readByte();
         this.enqueue(message);
         return true;
      case 71:
         (message = PooledNode.acquire(17)).state = in.readByte();
         this.enqueue(message);
         return true;
      case 74:
         (message = PooledNode.acquire(18)).state = in.readByte();
         message.caption = in.readUTF();
         this.enqueue(message);
         return true;
      case 75:
         (message = PooledNode.acquire(19)).offset = in.readInt();
         message.state = in.readByte();
         this.enqueue(message);
         return true;
      case 76:
         (message = PooledNode.acquire(20)).state = in.readByte();
         message.tooltip = in.readUTF();
         message.offset = in.readInt();
         this.enqueue(message);
         return true;
      case 78:
         (message = PooledNode.acquire(21)).offset = in.readShort();
         this.enqueue(message);
         return true;
      case 79:
         this.enqueue(PooledNode.acquire(22));
         return true;
      case 82:
         (message = PooledNode.acquire(23)).state = in.readByte();
         this.enqueue(message);
         return true;
      case 83:
         // Bit mask over ten slots, walked twice starting after dealerSeat
         short mask = in.readShort();
         boolean bytesRead = false;
         int[] ownBytes = new int[2];
         // Each round visits all ten slots once, starting just after dealerSeat and wrapping modulo
         // 10. Mask bits above 9 are ignored. Example: dealerSeat 3 with bits 5 and 2 set yields
         // slots 5, 2, 5, 2.
         int slot = this.game.dealerSeat;

         for(int round = 0; round < 2; ++round) {
            for(int step = 0; step < 10; ++step) {
               slot = (slot + 1) % 10;
               if((mask & 1 << slot) != 0) {
                  (message = PooledNode.acquire(9)).state = (byte)slot;
                  if(slot == this.game.mySeat) {
                     // The two own bytes follow the mask only when the bit of mySeat is set.
                     // They are read once, in round 0, and round n then uses ownBytes[n].
                     if(!bytesRead) {
                        ownBytes[0] = in.readByte();
                        ownBytes[1] = in.readByte();
                        bytesRead = true;
                     }

                     message.priority = (byte)ownBytes[round];
                  } else {
                     // Every slot other than mySeat is marked with -1.
                     message.priority = -1;
                  }

                  this.enqueue(message);
               }
            }
         }

         return true;
      case 84:
         (message = PooledNode.acquire(25)).state = in.readByte();
         message.offset = in.readInt();
         this.enqueue(message);
         return true;
      case 85:
         this.enqueue(PooledNode.acquire(26));
         return true;
      case 86:
         (message = PooledNode.acquire(27)).offset = in.readInt();
         message.state = in.readByte();
         this.enqueue(message);
         return true;
      case 87:
         this.enqueue(PooledNode.acquire(28));
         return true;
      default:
         return false;
      }
   }

   /**
    * Status 0 stores the minimum and maximum buy-in of the granted seat. Otherwise, at a heads-up table
    * while a sync is pending, mySeat is sent as well.
    */
   public final void onSeatResult(int status, long minBuyIn, long maxBuyIn, byte seat) {
      // The node is queued in every branch: kind 0 marks success with the granted seat in state,
      // and kind 1 marks any other status.
      PooledNode message = PooledNode.acquire(1);
      if(status == 0) {
         message.kind = 0;
         message.state = seat;
         // The buy-in limits are narrowed from long to int by cast before they are stored.
         this.game.buyIn = (int)minBuyIn;
         this.game.maxBuyIn = (int)maxBuyIn;
      } else if(DisplayMode.getState() == DisplayMode.STATE_ACTIVE && this.game.autoSeat) {
         message.kind = 1;
         // The repeat seat request goes out before the failure node is queued.
         this.requestSeat(this.game.mySeat);
      } else {
         message.kind = 1;
      }

      this.enqueue(message);
   }

   /**
    * Kind 0 for status 0 and kind 1 for any other; amount is copied into offset either way.
    */
   public final void onBuyInResult(int status, int amount) {
      PooledNode message = PooledNode.acquire(2);
      if(status == 0) {
         message.kind = 0;
      } else {
         message.kind = 1;
      }

      message.offset = amount;
      this.enqueue(message);
   }

   /**
    * Lets the table handle the leave first, then tells the server through the connection.
    */
   public final void requestLeave(boolean paused) {
      super.requestLeave(paused);
      PokerGameScreen.getInstance().connection.sendLeave(paused);
   }

   public final void requestBuyIn(int amount) {
      PokerGameScreen.getInstance().connection.sendBuyIn(amount);
   }

   public final void requestSeat(int value) {
      PokerGameScreen.getInstance().connection.requestSeat(value);
   }

   /**
    * Sends the one-byte command 5 with no payload; a failed write is dropped without retry.
    */
   public final void sitIn() {
      synchronized(PokerGameScreen.getInstance().connection.writeLock) {
         try {
            byte command = 5;
            DataOutputStream out;
            (out = new DataOutputStream(PokerGameScreen.getInstance().connection)).writeByte(command);
            out.flush();
         } catch (IOException e) {
            ;
         }
      }

   }

   /**
    * Same layout as sitIn, with command 6.
    */
   public final void sitOut() {
      synchronized(PokerGameScreen.getInstance().connection.writeLock) {
         try {
            byte command = 6;
            DataOutputStream out;
            (out = new DataOutputStream(PokerGameScreen.getInstance().connection)).writeByte(command);
            out.flush();
         } catch (IOException e) {
            ;
         }
      }

   }

   public final void sendChat(String text) {
      PokerGameScreen.getInstance().connection.sendMessage(text);
   }

   /**
    * Clears the toggled controls, then sends command 2 followed by the amount as a 4-byte int.
    */
   public final void placeBet(int value) {
      this.controls.clearToggled();
      synchronized(PokerGameScreen.getInstance().connection.writeLock) {
         try {
            byte command = 2;
            DataOutputStream out;
            (out = new DataOutputStream(PokerGameScreen.getInstance().connection)).writeByte(command);
            out.writeInt(value);
            out.flush();
         } catch (IOException e) {
            ;
         }
      }

   }

   /**
    * Clears the toggled controls before the action byte is sent.
    */
   public final void takeAction(int keyState) {
      this.controls.clearToggled();
      synchronized(PokerGameScreen.getInstance().connection.writeLock) {
         try {
            DataOutputStream out = new DataOutputStream(PokerGameScreen.getInstance().connection);
            // Only key states 1, 2 and 4 write a byte. Key state 4 sends 1 when canCheck (nothing to call) and 4
            // otherwise. Any other value writes nothing, but the flush still runs.
            switch(keyState) {
            case 1:
               out.writeByte(4);
               break;
            case 2:
               out.writeByte(1);
               break;
            // Example: keyState 4 with canCheck true sends 1, the same byte that keyState 2 sends.
            case 4:
               if(this.controls.canCheck) {
                  out.writeByte(1);
               } else {
                  out.writeByte(4);
               }
            }

            out.flush();
         } catch (IOException e) {
            ;
         }
      }

   }

   /**
    * Command 104 with no payload.
    */
   public final void refreshTable() {
      synchronized(PokerGameScreen.getInstance().connection.writeLock) {
         try {
            DataOutputStream out;
            (out = new DataOutputStream(PokerGameScreen.getInstance().connection)).writeByte(104);
            out.flush();
         } catch (IOException e) {
            ;
         }
      }

   }

   /**
    * Command 105 with no payload.
    */
   public final void updateBankroll() {
      synchronized(PokerGameScreen.getInstance().connection.writeLock) {
         try {
            DataOutputStream out;
            (out = new DataOutputStream(PokerGameScreen.getInstance().connection)).writeByte(105);
            out.flush();
         } catch (IOException e) {
            ;
         }
      }

   }

   /**
    * Command 8 followed by one boolean byte; setAutoPost uses 7 and setReceiveChat uses -45 with
    * the same layout.
    */
   public final void setAutoFold(boolean value) {
      synchronized(PokerGameScreen.getInstance().connection.writeLock) {
         try {
            byte command = 8;
            DataOutputStream out;
            (out = new DataOutputStream(PokerGameScreen.getInstance().connection)).writeByte(command);
            out.writeBoolean(value);
            out.flush();
         } catch (IOException e) {
            ;
         }
      }

   }

   public final void setAutoPost(boolean value) {
      synchronized(PokerGameScreen.getInstance().connection.writeLock) {
         try {
            byte command = 7;
            DataOutputStream out;
            (out = new DataOutputStream(PokerGameScreen.getInstance().connection)).writeByte(command);
            out.writeBoolean(value);
            out.flush();
         } catch (IOException e) {
            ;
         }
      }

   }

   public final void setReceiveChat(boolean value) {
      synchronized(PokerGameScreen.getInstance().connection.writeLock) {
         try {
            byte command = -45;
            DataOutputStream out;
            (out = new DataOutputStream(PokerGameScreen.getInstance().connection)).writeByte(command);
            out.writeBoolean(value);
            out.flush();
         } catch (IOException e) {
            ;
         }
      }

   }

   public final boolean isOnline() {
      return true;
   }

   /**
    * Example: with the local clock 500 ms ahead of the server stamp, the result is 21500 ms; a
    * negative offset lengthens it.
    */
   public final long getTimeout() {
      return 22000L - this.elapsedMillis;
   }
}
