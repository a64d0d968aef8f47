import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Turns incoming command bytes into queued NetMessages, and writes outgoing commands straight to
 * the shared connection stream while holding that stream's lock.
 */
public final class GameConnection extends ConnectionScreen {
   private long elapsedMillis;
   private long lastPingTime = 0L;

   public final void sendPing() {
      super.sendPing();
      long now;
      // Sends at most one ping per 15000 ms. lastPingTime starts at 0, so the first call always
      // sends.
      if((now = System.currentTimeMillis()) - this.lastPingTime > 15000L) {
         // Holding the connection lock keeps the command byte and its payload together, so other
         // senders cannot interleave bytes.
         synchronized(GameConfig.getInstance().connection.lock) {
            try {
               DataOutputStream out;
               (out = new DataOutputStream(GameConfig.getInstance().connection)).writeByte(155);
               out.writeLong(now);
               out.flush();
               // The time is recorded only after a successful flush, so a failed write is retried
               // on the next call.
               this.lastPingTime = now;
            } catch(IOException e) {
               ;
            }
         }
      }

   }

   /**
    * Each case must read exactly the payload of its command, or later reads lose step with the
    * stream. An unknown command reads nothing and returns false.
    */
   public final boolean readCommand(int command, DataInputStream in) throws IOException {
      switch(command) {
      case -102:
         // Offset between the local clock and the timestamp sent by the server
         this.elapsedMillis = System.currentTimeMillis() - in.readLong();
         return true;
      case 56:
         NetMessage message;
         (message = NetMessage.create(4)).byteValue = in.readByte();
         this.enqueue(message);
         return true;
      case 57:
         byte value = in.readByte();
         (message = NetMessage.create(5)).byteValue = value;
         this.enqueue(message);
         return true;
      case 58:
         (message = NetMessage.create(6)).sessionText = new StringBuffer().append("P4-").append(GameConfig.getInstance().playerId).append("-").append(in.readUTF()).toString();
         GameConfig.getInstance().applySession(message.sessionText);
         this.enqueue(message);
         return true;
      case 59:
         this.enqueue(NetMessage.create(7));
         return true;
      case 60:
         (message = NetMessage.create(8)).intValue = in.readInt();
         message.byteValue = in.readByte();
         this.enqueue(message);
         return true;
      case 62:
         // The count is a signed byte, so zero or a negative value enqueues nothing.
         byte pairCount = in.readByte();

         for(int pairIndex = 0; pairIndex < pairCount; ++pairIndex) {
            (message = NetMessage.create(9)).secondByte = in.readByte();
            message.byteValue = in.readByte();
            this.enqueue(message);
         }

         return true;
      case 63:
         (message = NetMessage.create(10)).text = in.readUTF();
         this.enqueue(message);
         return true;
      case 64:
         (message = NetMessage.create(11)).first = in.readInt();
         message.second = in.readInt();
         message.third = in.readInt();
         this.enqueue(message);
         return true;
      case 65:
         (message = NetMessage.create(12)).intValue = in.readInt();
         this.enqueue(message);
         return true;
      case 66:
         (message = NetMessage.create(13)).byteValue = in.readByte();
         this.enqueue(message);
         return true;
      case 67:
         byte entryCount = in.readByte();
         int firstId = -1;
         // The flag stays true only for zero entries, or for two or more entries that all share
         // the first id. A single entry leaves it false.
         this.sameIndex = entryCount != 1;

         for(int entryIndex = 0; entryIndex < entryCount; ++entryIndex) {
            (message = NetMessage.create(14)).intValue = in.readInt();
            message.byteValue = in.readByte();
            message.thirdByte = in.readByte();
            this.enqueue(message);
            if(entryIndex == 0) {
               firstId = message.intValue;
            } else if(firstId != message.intValue) {
               this.sameIndex = false;
            }
         }

         return true;
      case 68:
         (message = NetMessage.create(15)).byteValue = in.readByte();
         boolean flag = in.readBoolean();
         // true maps to 0 and false maps to -1.
         if(flag) {
            message.intValue = 0;
         } else {
            message.intValue = -1;
         }

         this.enqueue(message);
         return true;
      case 69:
         (message = NetMessage.create(24)).byteValue = in.readByte();
         this.enqueue(message);
         return true;
      case 70:
         (message = NetMessage.create(16)).byteValue = in.readByte();
         this.enqueue(message);
         return true;
      case 71:
         (message = NetMessage.create(17)).byteValue = in.readByte();
         this.enqueue(message);
         return true;
      case 74:
         (message = NetMessage.create(18)).byteValue = in.readByte();
         message.text = in.readUTF();
         this.enqueue(message);
         return true;
      case 75:
         (message = NetMessage.create(19)).intValue = in.readInt();
         message.byteValue = in.readByte();
         this.enqueue(message);
         return true;
      case 76:
         (message = NetMessage.create(20)).byteValue = in.readByte();
         message.label = in.readUTF();
         message.intValue = in.readInt();
         this.enqueue(message);
         return true;
      case 78:
         (message = NetMessage.create(21)).intValue = in.readShort();
         this.enqueue(message);
         return true;
      case 79:
         this.enqueue(NetMessage.create(22));
         return true;
      case 82:
         (message = NetMessage.create(23)).byteValue = in.readByte();
         this.enqueue(message);
         return true;
      case 83:
         // Bit mask over ten slots, walked twice starting after ringStart
         short mask = in.readShort();
         boolean bytesRead = false;
         int[] ownBytes = new int[2];
         // Each round visits all ten slots once, starting just after ringStart and wrapping modulo
         // 10. Mask bits above 9 are ignored. Example: ringStart 3 with bits 5 and 2 set yields
         // slots 5, 2, 5, 2.
         int slot = this.playerState.ringStart;

         for(int round = 0; round < 2; ++round) {
            for(int step = 0; step < 10; ++step) {
               slot = (slot + 1) % 10;
               if((mask & 1 << slot) != 0) {
                  (message = NetMessage.create(9)).byteValue = (byte)slot;
                  if(slot == this.playerState.ringIndex) {
                     // The two own bytes follow the mask only when the bit of ringIndex is set.
                     // They are read once, in round 0, and round n then uses ownBytes[n].
                     if(!bytesRead) {
                        ownBytes[0] = in.readByte();
                        ownBytes[1] = in.readByte();
                        bytesRead = true;
                     }

                     message.secondByte = (byte)ownBytes[round];
                  } else {
                     // Every slot other than ringIndex is marked with -1.
                     message.secondByte = -1;
                  }

                  this.enqueue(message);
               }
            }
         }

         return true;
      case 84:
         (message = NetMessage.create(25)).byteValue = in.readByte();
         message.intValue = in.readInt();
         this.enqueue(message);
         return true;
      case 85:
         this.enqueue(NetMessage.create(26));
         return true;
      case 86:
         (message = NetMessage.create(27)).intValue = in.readInt();
         message.byteValue = in.readByte();
         this.enqueue(message);
         return true;
      case 87:
         this.enqueue(NetMessage.create(28));
         return true;
      default:
         return false;
      }
   }

   /**
    * Status 0 stores the time and counter, keeping their low 32 bits. Otherwise, if FIRE is held
    * while a sync is pending, ringIndex is sent as well.
    */
   public final void sendSync(int status, long time, long counter, byte flag) {
      NetMessage message = NetMessage.create(1);
      if(status == 0) {
         message.kind = 0;
         message.byteValue = flag;
         this.playerState.setTime((int)time);
         this.playerState.syncValue = (int)counter;
      } else if(Keys.currentKey() == Keys.FIRE && this.playerState.syncPending) {
         this.sendInt(this.playerState.ringIndex);
      } else {
         message.kind = 1;
      }

      this.enqueue(message);
   }

   public final void sendMoveStatus(int status, int value) {
      NetMessage message = NetMessage.create(2);
      // Any nonzero status counts as kind 1.
      if(status == 0) {
         message.kind = 0;
      } else {
         message.kind = 1;
      }

      message.intValue = value;
      this.enqueue(message);
   }

   public final void setPaused(boolean paused) {
      super.setPaused(paused);
      GameConfig.getInstance().connection.setPaused(paused);
   }

   public final void sendValue(int value) {
      GameConfig.getInstance().connection.sendLong((long)value);
   }

   public final void sendInt(int value) {
      GameConfig.getInstance().connection.sendInt(value);
   }

   public final void sendAck() {
      synchronized(GameConfig.getInstance().connection.lock) {
         try {
            byte command = 5;
            DataOutputStream out;
            (out = new DataOutputStream(GameConfig.getInstance().connection)).writeByte(command);
            out.flush();
         } catch (IOException e) {
            ;
         }
      }

   }

   public final void sendCancel() {
      synchronized(GameConfig.getInstance().connection.lock) {
         try {
            byte command = 6;
            DataOutputStream out;
            (out = new DataOutputStream(GameConfig.getInstance().connection)).writeByte(command);
            out.flush();
         } catch (IOException e) {
            ;
         }
      }

   }

   public final void sendText(String text) {
      GameConfig.getInstance().connection.sendText(text);
   }

   public final void sendIntCommand(int value) {
      // Pending input is cleared before the command is written.
      this.input.clearPending();
      synchronized(GameConfig.getInstance().connection.lock) {
         try {
            byte command = 2;
            DataOutputStream out;
            (out = new DataOutputStream(GameConfig.getInstance().connection)).writeByte(command);
            out.writeInt(value);
            out.flush();
         } catch (IOException e) {
            ;
         }
      }

   }

   public final void sendKeyState(int keyState) {
      this.input.clearPending();
      synchronized(GameConfig.getInstance().connection.lock) {
         try {
            DataOutputStream out = new DataOutputStream(GameConfig.getInstance().connection);
            // Only key states 1, 2 and 4 write a byte. Key state 4 sends 1 when muted and 4
            // otherwise. Any other value writes nothing, but the flush still runs.
            switch(keyState) {
            case 1:
               out.writeByte(4);
               break;
            case 2:
               out.writeByte(1);
               break;
            case 4:
               if(this.options.muted) {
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

   public final void sendRequestInfo() {
      synchronized(GameConfig.getInstance().connection.lock) {
         try {
            DataOutputStream out;
            (out = new DataOutputStream(GameConfig.getInstance().connection)).writeByte(104);
            out.flush();
         } catch (IOException e) {
            ;
         }
      }

   }

   public final void sendRequestMap() {
      synchronized(GameConfig.getInstance().connection.lock) {
         try {
            DataOutputStream out;
            (out = new DataOutputStream(GameConfig.getInstance().connection)).writeByte(105);
            out.flush();
         } catch (IOException e) {
            ;
         }
      }

   }

   public final void sendBoolOptionA(boolean value) {
      synchronized(GameConfig.getInstance().connection.lock) {
         try {
            byte command = 8;
            DataOutputStream out;
            (out = new DataOutputStream(GameConfig.getInstance().connection)).writeByte(command);
            out.writeBoolean(value);
            out.flush();
         } catch (IOException e) {
            ;
         }
      }

   }

   public final void sendBoolOptionB(boolean value) {
      synchronized(GameConfig.getInstance().connection.lock) {
         try {
            byte command = 7;
            DataOutputStream out;
            (out = new DataOutputStream(GameConfig.getInstance().connection)).writeByte(command);
            out.writeBoolean(value);
            out.flush();
         } catch (IOException e) {
            ;
         }
      }

   }

   public final void sendBoolOptionC(boolean value) {
      synchronized(GameConfig.getInstance().connection.lock) {
         try {
            byte command = -45;
            DataOutputStream out;
            (out = new DataOutputStream(GameConfig.getInstance().connection)).writeByte(command);
            out.writeBoolean(value);
            out.flush();
         } catch (IOException e) {
            ;
         }
      }

   }

   public final boolean isAvailable() {
      return true;
   }

   public final long getRemainingTime() {
      // Example: a clock offset of 5000 ms leaves 17000.
      return 22000L - this.elapsedMillis;
   }
}
