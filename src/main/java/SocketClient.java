/*
 * Runs an encrypted, framed socket session on its own thread, driven by the state field. The call
 * order is init, then connect, then login once the listener's onConnectionReady fires. The loop
 * then exchanges 16-byte nonces, derives a key from the passphrase and sends the passphrase
 * encrypted; on success it switches to cipher-wrapped streams. Once connected it reads typed
 * blocks for PokerGameScreen, while request methods on other threads write under writeLock into
 * this object, which encrypts and buffers bytes until flush. I/O errors and 45 seconds without
 * incoming data end in closeConnection.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public final class SocketClient extends OutputStream implements Runnable {

    /**
     * STATE_NONE is the idle state and the state every closeConnection returns to; after opening
     * the socket, STATE_CONNECTING also falls back to it to wait for login.
     */
    public static final int STATE_NONE = 1;

    public static final int STATE_CONNECTING = 2;

    public static final int STATE_LOGGING_IN = 3;

    /**
     * Waiting for the server's nonce reply to the hello.
     */
    public static final int STATE_AUTHENTICATING = 4;

    /**
     * Encrypted passphrase sent; waiting for the server's verdict.
     */
    public static final int STATE_AUTH_PENDING = 5;

    public static final int STATE_CONNECTED = 7;

    /**
     * Set by disconnect; the loop then closes the streams without notifying the listener.
     */
    public static final int STATE_SHUTTING_DOWN = 8;


    /**
     * Receives every callback and must be set before connect, because the connecting state calls
     * it without a null check.
     */
    public PokerGameScreen listener;

    /**
     * Held around each complete outgoing message so that bytes from different threads do not
     * interleave in sendBuffer.
     */
    public Object writeLock = new Object();


    private SocketConnection socket;

    private InputStream input;

    private OutputStream output;

    /**
     * Decrypting reader, set only once authentication succeeds.
     */
    private DataInputStream dataIn;

    /**
     * Writes into this object, so every byte passes through write's encryption. It stays null
     * until authentication succeeds, so request methods must not be called before then.
     */
    private DataOutputStream dataOut;

    private boolean running;

    /**
     * Written by caller threads (connect, login, disconnect) and by the loop, and read by the loop
     * on each 40 ms pass.
     */
    private int state = 1;

    /**
     * Outgoing cipher created during authentication; the object that encrypted the passphrase then
     * encrypts every later byte given to write.
     */
    private StreamCipher cipher;

    private KeyDeriver keyDeriver = new KeyDeriver();

    /**
     * Allowed time without incoming data before closeConnection(3).
     */
    private long timeoutMillis = 45000L;


    private String url;

    private String username;

    private String passphrase;

    private String appName;

    private int buildNumber;

    private int locale;


    /**
     * Holds encrypted bytes until flush; one message must fit in its 512 bytes.
     */
    private byte[] sendBuffer = new byte[512];

    private int sendCount = 0;

    private Thread thread;

    /**
     * Filled from the server's reply; clientNonce comes from a Random seeded with the current
     * time, and both feed key derivation.
     */
    private byte[] serverNonce;

    private byte[] clientNonce;

    /**
     * Amount of the last sendBuyIn, reported to the listener when block -16 confirms it.
     */
    private long buyInAmount;


    public SocketClient() {

    }


    /**
     * True only after authentication has succeeded and until the next closeConnection or
     * disconnect.
     */
    public final boolean isConnected() {

        if (this.state == 7)

            return true;

        return false;
    }



    /**
     * Writes the buffered bytes, then clears the count before flushing the underlying stream.
     * While output is null the bytes stay buffered, and an IOException closes with reason 1
     * instead of propagating.
     */
    public final void flush() throws IOException {

        if (this.sendCount > 0)

            try {

                if (this.output != null) {

                    this.output.write(this.sendBuffer, 0, this.sendCount);

                    this.sendCount = 0;

                    this.output.flush();
                }

            } catch (IOException e) {

                this.closeConnection(1);

            }
    }


    /**
     * Encrypts one byte into sendBuffer. The 513th byte without a flush closes the connection with
     * reason 5 and is dropped, and sendCount stays at 512 until connect resets it.
     */
    public final void write(int value) throws IOException {
        if (this.sendCount >= 512) {
            this.closeConnection(5);
        } else {
            this.sendBuffer[this.sendCount++] = this.cipher.transform((byte) value);
        }
    }


    /**
     * Starts the loop thread unless it is already running; running is set inside run, not here.
     */
    public final void init() {
        if (!this.running) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }


    /**
     * Only records the URL and switches state; the loop opens the socket on its next pass.
     * Resetting sendCount discards bytes left from an earlier session.
     */
    public final void connect(String url) {
        this.sendCount = 0;
        this.url = url;
        this.state = 2;
    }


    /**
     * Stores the credentials; the loop sends the hello on its next pass, over the socket connect
     * opened, so this call should follow onConnectionReady.
     */
    public final void login(String username, String passphrase, int buildNumber, String appName, int locale) {
        this.username = username;
        this.passphrase = passphrase;
        this.buildNumber = buildNumber;
        this.appName = appName;
        this.locale = locale;
        this.state = 3;
    }


    /**
     * Each request writes an opcode byte and its fields under writeLock, then flushes, so the
     * whole message leaves as one buffered write; an IOException closes with reason 1.
     */
    public final void requestAccountInfo() {

        synchronized (this.writeLock) {

            try {

                this.dataOut.writeByte(-33);

                this.dataOut.flush();

            } catch (IOException e) {

                this.closeConnection(1);

            }
        }
    }


    /**
     * Opcode -12, then the table id as an int and the flag as one byte.
     */
    public final void joinTable(int id, boolean enabled) {

        synchronized (this.writeLock) {

            try {

                this.dataOut.writeByte(-12);

                this.dataOut.writeInt(id);

                this.dataOut.writeBoolean(enabled);

                this.dataOut.flush();

            } catch (IOException e) {

                this.closeConnection(1);

            }
        }
    }


    public final void requestSeat(int seat) {

        synchronized (this.writeLock) {

            try {

                this.dataOut.writeByte(103);

                this.dataOut.writeByte(seat);

                this.dataOut.flush();

            } catch (IOException e) {

                this.closeConnection(1);

            }
        }
    }


    /**
     * buyInAmount is stored so that the -16 confirmation can report it back.
     */
    public final void sendBuyIn(long amount) {
        buyInAmount = 0;
        synchronized (this.writeLock) {
            try {
                buyInAmount = amount;
                this.dataOut.writeByte(-32);
                this.dataOut.writeLong(amount);
                this.dataOut.flush();
            } catch (IOException e) {
                this.closeConnection(1);
            }
        }
    }


    /**
     * writeUTF adds a two-byte length, so with the opcode byte at most 509 encoded bytes of text
     * fit in the 512-byte buffer.
     */
    public final void sendMessage(String message) {

        synchronized (this.writeLock) {

            try {

                this.dataOut.writeByte(-100);

                this.dataOut.writeUTF(message);

                this.dataOut.flush();

            } catch (IOException ex) {
                this.closeConnection(1);
            }
        }
    }


    public final void sendLeave(boolean toMainMenu) {

        synchronized (this.writeLock) {

            try {

                this.dataOut.writeByte(-15);

                this.dataOut.writeBoolean(toMainMenu);

                this.dataOut.flush();

            } catch (IOException e) {

                this.closeConnection(1);

            }
        }
    }


    /**
     * The wire order differs from the parameter order: realMoney, seatCount, minBet, maxBet, then
     * gameMode.
     */
    public final void findTable(int gameMode, int realMoney, int seatCount, int minBet, int maxBet) {

        synchronized (this.writeLock) {

            try {

                this.dataOut.writeByte(101);

                this.dataOut.writeByte(realMoney);

                this.dataOut.writeByte(seatCount);

                this.dataOut.writeInt(minBet);

                this.dataOut.writeInt(maxBet);

                this.dataOut.writeByte(gameMode);

                this.dataOut.flush();

            } catch (IOException e) {

                this.closeConnection(1);

            }
        }
    }


    /**
     * Closes the input, output and socket, ignoring errors from each, resets state to STATE_NONE
     * and reports the reason. Codes used here: 1 for I/O errors, 2 for an unexpected reply type, 3
     * for the timeout, 5 for buffer overflow, 6 for a security refusal and 7 for a connection not
     * found; 666 reports nothing. The loop thread keeps running.
     */
    public final void closeConnection(int reason) {

        if (this.input != null) {
            try {
                this.input.close();
            } catch (Exception exc) {
            }
        }
        if (this.output != null) {
            try {
                this.output.close();
            } catch (Exception exc) {
            }
        }
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (Exception exc) {
            }
        }
        this.input = null;
        this.output = null;
        this.socket = null;
        this.state = 1;
        if (listener != null && reason != 666)
            listener.handleCommandFailure(reason);
    }


    /**
     * Only requests shutdown; the loop closes the connection without a callback on its next pass.
     */
    public final void disconnect() {

        this.state = 8;

    }


    /**
     * Discards the bytes of a block the listener did not read, keeping the reader lined up with
     * the next block header.
     */
    private final void skipBytes(int count) throws IOException {

        for (int i = 0; i < count; ++i)

            this.dataIn.readByte();

    }



    public final void run() {
        byte blockType, errorCode;
        this.running = true;
        long loopStart = System.currentTimeMillis();
        long elapsed = 0;
        byte[] encryptKey = null;
        byte[] encryptIV = null;
        try {
            while (this.running) {
                long now = System.currentTimeMillis();
                // Elapsed time adds up across passes and is cleared by incoming data or by
                // STATE_NONE; it drives the timeout below.
                long tick = now - loopStart;
                loopStart = now;
                elapsed += tick;
                switch (this.state) {


                    case STATE_NONE:
                        elapsed = 0;
                        break;


                    case STATE_CONNECTING:
                        try {
                            this.socket = (SocketConnection) Connector.open(this.url);
                            this.input = ((InputConnection) this.socket).openInputStream();
                            this.output = ((OutputConnection) this.socket).openOutputStream();
                            // The state becomes STATE_NONE before the callback, so a login made
                            // from inside onConnectionReady is not overwritten.
                            state = STATE_NONE;
                            listener.onConnectionReady();
                            break;
                        } catch (SecurityException e) {
                            this.closeConnection(6);
                            break;
                        } catch (ConnectionNotFoundException credIssue) {
                            this.closeConnection(7);
                            break;
                        } catch (Exception e) {
                            this.closeConnection(1);
                            break;
                        }


                    case STATE_LOGGING_IN:
                        try {
                            DataOutputStream dos = new DataOutputStream(this.output);
                            this.serverNonce = new byte[16];
                            this.clientNonce = new byte[16];
                            Random rng = new Random(System.currentTimeMillis());
                            for (int nI = 0; nI < 16; nI++)
                                this.clientNonce[nI] = (byte) rng.nextInt();
                            // Hello, sent unencrypted: opcode -5, app name, locale byte, build
                            // number, username, then the 16 nonce bytes.
                            dos.writeByte(-5);
                            dos.writeUTF(this.appName);
                            dos.writeByte(this.locale);
                            dos.writeInt(this.buildNumber);
                            dos.writeUTF(this.username);
                            for (int nI = 0; nI < 16; nI++) {
                                dos.writeByte(this.clientNonce[nI]);
                            }
                            dos.flush();
                            this.state = STATE_AUTHENTICATING;
                            break;
                        } catch (IOException e) {
                            this.closeConnection(1);
                            break;
                        }


                    case STATE_AUTHENTICATING:
                        try {
                            // Non-blocking check: the reply is read only once its first byte has
                            // arrived, and the later reads then block until the rest is there.
                            if (this.input.available() > 0) {
                                elapsed = 0;
                                DataInputStream dis_1 = new DataInputStream(this.input);
                                // Reply -95 carries a status byte and, on status 0, a 16-byte
                                // server nonce and a 16-byte IV; a nonzero status shuts down and
                                // shows that error.
                                if ((blockType = dis_1.readByte()) == -95) {
                                    if ((errorCode = dis_1.readByte()) != 0) {
                                        this.disconnect();
                                        this.listener.showErrorMessage(errorCode, null);
                                        break;
                                    }
                                    for (int nI = 0; nI < 16; nI++)
                                        this.serverNonce[nI] = dis_1.readByte();
                                    encryptIV = new byte[16];
                                    for (int nI = 0; nI < encryptIV.length; nI++)
                                        encryptIV[nI] = dis_1.readByte();
                                    encryptKey = new byte[32];
                                    byte[] hashKey = new byte[32];
                                    // Each character keeps only its low 8 bits.
                                    byte[] passwordBytes = new byte[this.passphrase.length()];
                                    for (int nI = 0; nI < passwordBytes.length; nI++)
                                        passwordBytes[nI] = (byte) this.passphrase.charAt(nI);
                                    // Session key: passphrase digest combined with both 16-byte nonces
                                    this.keyDeriver.digest(passwordBytes, hashKey, 0);
                                    this.keyDeriver.derive(hashKey, this.clientNonce, encryptKey, 0);
                                    this.keyDeriver.derive(hashKey, this.serverNonce, encryptKey, 16);
                                    // The encrypting cipher is created once here and reused by
                                    // write for every later message.
                                    this.cipher = new StreamCipher(true, encryptKey, encryptIV);
                                    DataOutputStream dos_1 = new DataOutputStream(this.output);
                                    synchronized (this.writeLock) {
                                        // Passphrase frame: opcode -6, the byte count as an int,
                                        // then the encrypted bytes, written directly to output
                                        // rather than through sendBuffer.
                                        dos_1.writeByte(-6);
                                        dos_1.writeInt(passwordBytes.length);
                                        for (int nI = 0; nI < passwordBytes.length; nI++)
                                            dos_1.writeByte(this.cipher.transform(passwordBytes[nI]));
                                        dos_1.flush();
                                        this.state = STATE_AUTH_PENDING;
                                    }
                                } else {
                                    this.closeConnection(2);
                                }
                            }
                        } catch (IOException e) {
                            this.closeConnection(1);
                        }
                        break;


                    case STATE_AUTH_PENDING:
                        try {
                            if (this.input.available() > 0) {
                                elapsed = 0;
                                DataInputStream dis = new DataInputStream(this.input);
                                // Reply -2 holds a status byte. Status 0 installs the decrypting
                                // reader, which uses a new decrypting cipher with the same key and
                                // IV, and the encrypting writer. Status 14 also carries a message,
                                // and the listener gets the status either way.
                                if ((blockType = dis.readByte()) == -2) {
                                    errorCode = dis.readByte();
                                    String msg = null;
                                    if (errorCode == 0) {
                                        this.state = STATE_CONNECTED;
                                        this.dataIn = new DataInputStream(new DecryptingInputStream(this.input, new StreamCipher(false, encryptKey, encryptIV)));
                                        // From here dataOut writes into this object, so replies
                                        // such as the ping answer are encrypted.
                                        this.dataOut = new DataOutputStream(this);
                                    } else {
                                        if (errorCode == 14)
                                            msg = dis.readUTF();
                                        this.disconnect();
                                    }
                                    listener.showErrorMessage(errorCode, msg);
                                } else {
                                    this.closeConnection(2);
                                }
                            }
                        } catch (IOException e) {
                            this.closeConnection(1);
                        }
                        break;


                    case STATE_CONNECTED:
                        try {

                            if (this.dataIn.available() > 0) {
                                elapsed = 0;
                                blockType = this.dataIn.readByte();
                                int blockLen = 0;
                                // Every block except the -7 ping has an int length after its type
                                // byte; the length is used only to skip blocks a handler leaves
                                // unread.
                                if (blockType != -7) {
                                    blockLen = this.dataIn.readInt();
                                }
                                switch (blockType) {

                                    // Handlers return false when they did not read the block; the
                                    // loop then skips blockLen bytes.
                                    case -17:
                                        if (this.listener.readAccountInfo(this.dataIn) == false)
                                            skipBytes(blockLen);
                                        break;


                                    // -16 confirms the last buy-in with result 0 and the stored
                                    // amount; -50 reports a failure with -1 and an int from the
                                    // server.
                                    case -16:
                                        listener.onBuyInResult(0, buyInAmount);
                                        break;


                                    // Seat result: a status byte, the minimum and maximum buy-in
                                    // as longs, then the seat number.
                                    case -15:
                                        byte statusCode = this.dataIn.readByte();
                                        long minBuyIn = this.dataIn.readLong();
                                        long maxBuyIn = this.dataIn.readLong();
                                        byte seat = this.dataIn.readByte();

                                        this.listener.onSeatResult(statusCode, minBuyIn, maxBuyIn, seat);
                                        break;


                                    case -9:
                                        if (this.listener.readTableList(this.dataIn) == false)
                                            skipBytes(blockLen);
                                        break;


                                    case -50:
                                        this.listener.onBuyInResult(-1, this.dataIn.readInt());
                                        break;


                                    // Ping: the server's long timestamp is echoed back at once
                                    // under opcode -8.
                                    case -7:
                                        long serverTime = this.dataIn.readLong();
                                        synchronized (this.writeLock) {
                                            this.dataOut.writeByte(-8);
                                            this.dataOut.writeLong(serverTime);
                                            this.dataOut.flush();
                                        }
                                        break;


                                    case 80:
                                        if (this.listener.readTableListUpdates(this.dataIn) == false)
                                            skipBytes(blockLen);
                                        break;


                                    // A sub-type byte of 0 is passed on as 0, and any other value
                                    // as -1.
                                    case 102:
                                        blockType = this.dataIn.readByte();
                                        if (blockType == 0) {
                                            if (this.listener.readGameState(0, this.dataIn) == false)
                                                skipBytes(blockLen);
                                            break;
                                        }
                                        if (this.listener.readGameState(-1, this.dataIn) == false)
                                            skipBytes(blockLen);
                                        break;


                                    default:
                                        if (this.listener.handleServerPacket(blockType, this.dataIn) == false)
                                            skipBytes(blockLen);
                                }
                            }
                        } catch (IOException e) {
                            this.closeConnection(1);
                        }
                        break;

                    case STATE_SHUTTING_DOWN:
                        this.closeConnection(666);
                        break;
                }


                // Example: with no incoming data this trips after about 45 s, roughly 1100 passes
                // at the 40 ms sleep; the next pass in STATE_NONE clears elapsed.
                if (elapsed > timeoutMillis) {
                    this.closeConnection(3);
                }


                try {
                    // The loop polls every 40 ms instead of blocking on reads.
                    Thread.sleep(40L);
                } catch (InterruptedException exc) {
                }
            }
        } catch (Throwable t) {
            // Any unchecked exception ends the loop thread after its stack trace is printed;
            // running stays true.
            t.printStackTrace();
        }
    }
}
