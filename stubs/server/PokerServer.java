/*
 * Stand-in for the game's server. It is not the game's own server, only a plain local server that
 * speaks the client's protocol (as SocketClient, PokerGameScreen and GameConnection read and
 * write it) so that the online jobs can be played and tested: login against a small account list, account info, table search
 * and list updates, joining a table, seats and buy-ins, heads-up matchmaking, pings, and hands of
 * hold'em against computer players.
 *
 * Start: java -cp target/classes server.PokerServer [port [minimumBuild]]
 * (port 5312 and minimum build 1 by default). Accounts: alice/poker1, bob/chips2, carol/river3.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class PokerServer implements Runnable {

    /** Login answer codes (the client shows its own text for each). */
    public static final int OK = 0, BAD_LOGIN = 1, UPGRADE = 14;

    public static final String UPGRADE_URL = "http://127.0.0.1/MobilePoker.jad";

    static final String[] BOT_NAMES = {"Ada", "Boris", "Cleo", "Dmitri", "Edna", "Felix", "Greta", "Hugo",
        "Ines", "Jasper", "Kiki", "Lars", "Mona", "Nils", "Olga", "Pavel"};

    static final String[] BOT_CHAT = {"gl", "nice hand", "ty", "lol", "wp"};

    private final ServerSocket serverSocket;
    private final int minBuild;
    /**
     * Milliseconds the dealer waits per event it sends, so the client can show them one by one: at
     * least 150, as the client takes one event per 50 ms frame and none while it animates.
     */
    final int pace;
    final Random random = new Random();
    final Map<String, Account> accounts = new HashMap<String, Account>();
    final List<Table> tables = new ArrayList<Table>();
    final List<Session> sessions = new ArrayList<Session>();
    private int nextTableId = 200;
    private volatile boolean running = true;

    public PokerServer(int port, int minBuild, int pace) throws IOException {
        this.serverSocket = new ServerSocket(port);
        this.minBuild = minBuild;
        this.pace = Math.max(pace, 150);
        accounts.put("alice", new Account("alice", "poker1", 50000, 100000));
        accounts.put("bob", new Account("bob", "chips2", 2000, 100000));
        accounts.put("carol", new Account("carol", "river3", 0, 5000));
        // id, game type (0 limit, 1 no limit, 2 pot limit), real money, name, blinds, seats, bots
        addTable(101, 1, false, "Ace High", 25, 50, 10, 6);
        addTable(102, 1, false, "Blue Bay", 25, 50, 10, 3);
        addTable(103, 1, false, "Cedar", 25, 50, 6, 4);
        addTable(104, 0, false, "Delta", 50, 100, 10, 5);
        addTable(105, 2, false, "Emerald", 100, 200, 6, 2);
        addTable(106, 1, true, "Fjord", 25, 50, 10, 7);
        addTable(107, 1, true, "Granite", 100, 200, 6, 3);
        addTable(108, 1, false, "Harbor", 25, 50, 2, 1);
        addTable(109, 1, true, "Ivory", 25, 50, 2, 1);
        // Every money and game type has tables, and a ten-seat one: the client's wizard offers all
        // six, and its heads-up step lists the stakes rows that have size 10.
        addTable(110, 0, true, "Juniper", 50, 100, 10, 5);
        addTable(111, 2, true, "Kestrel", 100, 200, 10, 4);
        addTable(112, 2, false, "Lagoon", 100, 200, 10, 5);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5312;
        int build = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        PokerServer server = new PokerServer(port, build, 400);
        System.out.println("PokerServer (stand-in) listening on port " + server.getPort());
        server.run();
    }

    /** Starts accepting on a daemon thread. */
    public PokerServer start() {
        Thread t = new Thread(this, "PokerServer");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void run() {
        Thread lobby = new Thread(new Runnable() {
            public void run() {
                lobbyLoop();
            }
        }, "PokerServer-lobby");
        lobby.setDaemon(true);
        lobby.start();
        while (running) {
            try {
                Socket s = serverSocket.accept();
                Session session = new Session(this, s);
                synchronized (sessions) {
                    sessions.add(session);
                }
                Thread t = new Thread(session, "PokerServer-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    public void stop() {
        running = false;
        dropConnections();
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
    }

    /** Closes every client link, as a failing network would. */
    public void dropConnections() {
        List<Session> copy;
        synchronized (sessions) {
            copy = new ArrayList<Session>(sessions);
        }
        for (Session s : copy) {
            try {
                // reset, not a polite close: the client learns of it at its next write
                s.socket.setSoLinger(true, 0);
            } catch (IOException e) {
            }
            s.close();
        }
    }

    public Account account(String name) {
        return accounts.get(name);
    }

    /** Opens one more table of the kind given (as a busy lobby would); its id is returned. */
    public int openTable(int type, boolean real, String name, int sb, int bb, int seats, int bots) {
        synchronized (tables) {
            return addTable(nextTableId++, type, real, name, sb, bb, seats, bots).id;
        }
    }

    Table addTable(int id, int type, boolean real, String name, int sb, int bb, int seats, int bots) {
        Table t = new Table(this, id, type, real, name, sb, bb, seats);
        for (int i = 0; i < bots; i++) {
            t.seatBot(t.freeSeat());
        }
        synchronized (tables) {
            tables.add(t);
        }
        return t;
    }

    Table findTable(int id) {
        synchronized (tables) {
            for (Table t : tables) {
                if (t.id == id) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Heads-up matchmaking: a two-seat table of the asked kind with a free seat, or a new one with
     * one computer player waiting.
     */
    Table matchHeadsUp(boolean real, int type, int sb, int bb) {
        synchronized (tables) {
            for (Table t : tables) {
                if (t.seats == 2 && t.real == real && t.type == type && t.sb == sb && t.bb == bb && t.freeSeat() >= 0) {
                    return t;
                }
            }
            return addTable(nextTableId++, type, real, "Duel " + nextTableId, sb, bb, 2, 1);
        }
    }

    /** Players come and go at the tables nobody plays at, so lists change while a client watches. */
    private void lobbyLoop() {
        while (running) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (tables) {
                Table t = tables.get(random.nextInt(tables.size()));
                synchronized (t) {
                    // a table still dealing (its last watcher gone mid-hand) keeps its players
                    if (t.hasHumans() || t.dealer != null) {
                        continue;
                    }
                    int seated = t.seatedCount();
                    if (seated > 1 && (random.nextBoolean() || seated == t.seats)) {
                        int seat;
                        do {
                            seat = random.nextInt(t.seats);
                        } while (t.players[seat] == null);
                        t.players[seat] = null;
                    } else if (seated < t.seats) {
                        t.seatBot(t.freeSeat());
                    }
                    t.handsPerHour = 40 + random.nextInt(40);
                    t.flopPercent = 20 + random.nextInt(50);
                }
            }
        }
    }

    /** Stake rows of the account info: one row per blind level, masks of the table sizes open. */
    void writeAccountInfo(DataOutputStream out, Account a) throws IOException {
        List<int[]> rows = new ArrayList<int[]>();
        synchronized (tables) {
            for (Table t : tables) {
                int[] row = null;
                for (int[] r : rows) {
                    if (r[0] == t.sb && r[1] == t.bb) {
                        row = r;
                    }
                }
                if (row == null) {
                    row = new int[8];
                    row[0] = t.sb;
                    row[1] = t.bb;
                    int at = 0;
                    while (at < rows.size() && rows.get(at)[1] < t.bb) {
                        at++;
                    }
                    rows.add(at, row);
                }
                row[2 + (t.real ? 3 : 0) + t.type] |= 1 << (t.seats - 2);
            }
        }
        out.writeInt(a.real);
        out.writeInt(a.play);
        out.writeByte(0);
        out.writeByte(rows.size());
        for (int[] r : rows) {
            out.writeInt(r[0]);
            out.writeInt(r[1]);
            for (int i = 2; i < 8; i++) {
                out.writeShort(r[i]);
            }
        }
    }

    // ---------------------------------------------------------------- session crypto

    /** Session key as both ends make it: SHA-256 of the password, HMAC-SHA256 of each nonce. */
    public static byte[] sessionKey(String password, byte[] clientNonce, byte[] serverNonce) {
        byte[] pass = new byte[password.length()];
        for (int i = 0; i < pass.length; i++) {
            pass[i] = (byte) password.charAt(i);
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(pass);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(hash, "HmacSHA256"));
            byte[] key = new byte[32];
            System.arraycopy(mac.doFinal(clientNonce), 0, key, 0, 16);
            System.arraycopy(mac.doFinal(serverNonce), 0, key, 16, 16);
            return key;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES-256 CFB-8: each byte given to update comes back at once. */
    public static Cipher cipher(boolean encrypt, byte[] key, byte[] iv) {
        try {
            Cipher c = Cipher.getInstance("AES/CFB8/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return c;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- model

    public static final class Account {
        final String name;
        final String password;
        int real;
        int play;

        Account(String name, String password, int real, int play) {
            this.name = name;
            this.password = password;
            this.real = real;
            this.play = play;
        }

        public int balance(boolean realMoney) {
            return realMoney ? real : play;
        }

        void add(boolean realMoney, int amount) {
            if (realMoney) {
                real += amount;
            } else {
                play += amount;
            }
        }
    }

    static final class Player {
        final String name;
        final Session owner;
        int stack;
        boolean sittingIn;
        boolean inHand;
        boolean allIn;
        boolean acted;
        int bet;
        int total;
        int[] cards = new int[2];

        Player(String name, Session owner, int stack) {
            this.name = name;
            this.owner = owner;
            this.stack = stack;
            this.sittingIn = owner == null;
        }
    }

    static final class Table {
        final PokerServer server;
        final int id, type, sb, bb, seats;
        final boolean real;
        final String name;
        final Player[] players;
        final List<Session> watchers = new ArrayList<Session>();
        int handsPerHour = 60, flopPercent = 35;
        long avgPot;
        Dealer dealer;

        Table(PokerServer server, int id, int type, boolean real, String name, int sb, int bb, int seats) {
            this.server = server;
            this.id = id;
            this.type = type;
            this.real = real;
            this.name = name;
            this.sb = sb;
            this.bb = bb;
            this.seats = seats;
            this.players = new Player[seats];
            this.avgPot = bb * 6L;
        }

        int minBuyIn() {
            return bb * 20;
        }

        int maxBuyIn() {
            return bb * 100;
        }

        synchronized int freeSeat() {
            for (int i = 0; i < seats; i++) {
                if (players[i] == null) {
                    return i;
                }
            }
            return -1;
        }

        synchronized int seatedCount() {
            int n = 0;
            for (int i = 0; i < seats; i++) {
                if (players[i] != null) {
                    n++;
                }
            }
            return n;
        }

        synchronized boolean hasHumans() {
            return !watchers.isEmpty();
        }

        synchronized Player seatBot(int seat) {
            String name;
            boolean taken;
            do {
                name = BOT_NAMES[server.random.nextInt(BOT_NAMES.length)];
                taken = false;
                for (Player p : players) {
                    taken |= p != null && p.name.equals(name);
                }
            } while (taken);
            Player p = new Player(name, null, minBuyIn() + server.random.nextInt(maxBuyIn() - minBuyIn()) / bb * bb);
            players[seat] = p;
            return p;
        }

        synchronized int seatOf(Session s) {
            for (int i = 0; i < seats; i++) {
                if (players[i] != null && players[i].owner == s) {
                    return i;
                }
            }
            return -1;
        }

        /** The list row (TABLE) of the table list and its updates. */
        void writeRow(DataOutputStream out) throws IOException {
            out.writeInt(id);
            out.writeByte(type);
            out.writeBoolean(real);
            out.writeUTF(name);
            out.writeInt(sb);
            out.writeInt(bb);
            out.writeByte(seatedCount());
            out.writeByte(seats);
            out.writeInt(handsPerHour);
            out.writeInt(flopPercent);
            out.writeLong(avgPot);
        }

        /**
         * The table snapshot after result 0 of 0x66, as the client's Game(DataInputStream, ...)
         * reads it: UTF title; int minBuyIn; int maxBuyIn; int bigBlind; byte mySeat; byte dealer;
         * byte street; bool autoSeat (heads-up: take mySeat at once); int pot; 5 board bytes;
         * then per seat: bool occupied [UTF name; int stack; int bet; bool sittingIn; bool inHand;
         * bool allIn; byte card0; byte card1].
         */
        synchronized void writeSnapshot(DataOutputStream out, Session viewer) throws IOException {
            Dealer d = dealer;
            out.writeUTF(name);
            out.writeInt(minBuyIn());
            out.writeInt(maxBuyIn());
            out.writeInt(bb);
            out.writeByte(seatOf(viewer));
            out.writeByte(d != null ? d.button : -1);
            out.writeByte(d != null && d.inHand ? d.street : 0);
            out.writeBoolean(seats == 2 && seatOf(viewer) >= 0);
            out.writeInt(d != null && d.inHand ? d.pot : 0);
            for (int i = 0; i < 5; i++) {
                out.writeByte(d != null && d.inHand && i < d.boardCount ? d.board[i] : -2);
            }
            for (int i = 0; i < seats; i++) {
                Player p = players[i];
                out.writeBoolean(p != null);
                if (p != null) {
                    boolean dealt = d != null && d.inHand && p.inHand;
                    out.writeUTF(p.name);
                    out.writeInt(p.stack);
                    out.writeInt(dealt ? p.bet : 0);
                    out.writeBoolean(p.sittingIn);
                    out.writeBoolean(dealt);
                    out.writeBoolean(dealt && p.allIn);
                    out.writeByte(dealt ? (p.owner == viewer ? p.cards[0] : -1) : -2);
                    out.writeByte(dealt ? (p.owner == viewer ? p.cards[1] : -1) : -2);
                }
            }
        }

        /** Sends a table command to everyone watching. */
        void broadcast(int cmd, byte[] payload) {
            List<Session> copy;
            synchronized (this) {
                copy = new ArrayList<Session>(watchers);
            }
            for (Session s : copy) {
                s.send(cmd, payload);
            }
        }

        void startDealerIfNeeded() {
            synchronized (this) {
                if (dealer != null || watchers.isEmpty()) {
                    return;
                }
                dealer = new Dealer(this);
            }
            Thread t = new Thread(dealer, "PokerServer-dealer-" + id);
            t.setDaemon(true);
            t.start();
        }
    }

    /** Builds a command payload. */
    static final class Payload extends DataOutputStream {
        Payload() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    // ---------------------------------------------------------------- one client link

    static final class Session implements Runnable {
        final PokerServer server;
        final Socket socket;
        private OutputStream out;
        private Cipher outCipher;
        private final Object writeLock = new Object();
        Account account;
        Table table;
        boolean receiveChat = true;
        boolean autoPost;
        /** Table list filter while the client shows the list, with the seated counts it was sent. */
        private int[] listFilter;
        private Map<Integer, Integer> listed;
        private long lastPing;
        /** The hero's action for the dealer: 1 check/call, 2 bet/raise/post (amount), 4 fold. */
        private int action, actionAmount;
        private volatile boolean closed;
        /** The seat of the current table was granted (0xF1 status 0). */
        private volatile boolean granted;

        Session(PokerServer server, Socket socket) {
            this.server = server;
            this.socket = socket;
        }

        public void run() {
            try {
                socket.setTcpNoDelay(true);
                DataInputStream in = handshake();
                if (in == null) {
                    return;
                }
                Thread timer = new Thread(new Runnable() {
                    public void run() {
                        timerLoop();
                    }
                }, "PokerServer-timer");
                timer.setDaemon(true);
                timer.start();
                while (!closed) {
                    command(in.readByte(), in);
                }
            } catch (IOException e) {
                // the link is gone
            } finally {
                close();
            }
        }

        /** Login. Returns the decrypted command stream, or null when refused. */
        private DataInputStream handshake() throws IOException {
            DataInputStream raw = new DataInputStream(socket.getInputStream());
            DataOutputStream plain = new DataOutputStream(socket.getOutputStream());
            if (raw.readByte() != (byte) 0xFB) {
                return null;
            }
            raw.readUTF();
            raw.readByte();
            int build = raw.readInt();
            String user = raw.readUTF();
            byte[] clientNonce = new byte[16];
            raw.readFully(clientNonce);
            byte[] serverNonce = new byte[16];
            byte[] iv = new byte[16];
            SecureRandom rnd = new SecureRandom();
            rnd.nextBytes(serverNonce);
            rnd.nextBytes(iv);
            plain.writeByte(0xA1);
            plain.writeByte(0);
            plain.write(serverNonce);
            plain.write(iv);
            plain.flush();
            if (raw.readByte() != (byte) 0xFA) {
                return null;
            }
            byte[] sent = new byte[raw.readInt()];
            raw.readFully(sent);
            Account a = server.account(user);
            // An unknown name is checked against a password nobody has, so it fails the same way.
            String password = a != null ? a.password : "\u0000";
            byte[] key = sessionKey(password, clientNonce, serverNonce);
            Cipher inCipher = cipher(false, key, iv);
            boolean match = a != null && sent.length == password.length();
            for (int i = 0; i < sent.length; i++) {
                match &= inCipher.update(sent, i, 1)[0] == (byte) password.charAt(Math.min(i, password.length() - 1));
            }
            plain.writeByte(0xFE);
            if (!match) {
                plain.writeByte(BAD_LOGIN);
                plain.flush();
                return null;
            }
            if (build < server.minBuild) {
                plain.writeByte(UPGRADE);
                plain.writeUTF(UPGRADE_URL);
                plain.flush();
                return null;
            }
            plain.writeByte(OK);
            plain.flush();
            account = a;
            out = socket.getOutputStream();
            outCipher = cipher(true, key, iv);
            lastPing = System.currentTimeMillis();
            final InputStream encrypted = socket.getInputStream();
            final Cipher c = inCipher;
            return new DataInputStream(new InputStream() {
                public int read() throws IOException {
                    int b = encrypted.read();
                    return b < 0 ? -1 : c.update(new byte[]{(byte) b})[0] & 255;
                }
            });
        }

        /** Pings within the client's 45 s and list updates while it shows the table list. */
        private void timerLoop() {
            long lastList = System.currentTimeMillis();
            while (!closed) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    return;
                }
                long now = System.currentTimeMillis();
                if (now - lastPing > 20000) {
                    lastPing = now;
                    try {
                        Payload p = new Payload();
                        p.writeLong(now);
                        send(0xF9, p.bytes());
                    } catch (IOException e) {
                    }
                }
                if (now - lastList > 2500) {
                    lastList = now;
                    sendListUpdate();
                }
            }
        }

        /** Frames a block (type, length unless 0xF9, payload) and encrypts it. */
        void send(int type, byte[] payload) {
            synchronized (writeLock) {
                if (closed || out == null) {
                    return;
                }
                try {
                    byte[] frame = new byte[payload.length + (type == 0xF9 ? 1 : 5)];
                    frame[0] = (byte) type;
                    int at = 1;
                    if (type != 0xF9) {
                        int n = payload.length;
                        frame[1] = (byte) (n >> 24);
                        frame[2] = (byte) (n >> 16);
                        frame[3] = (byte) (n >> 8);
                        frame[4] = (byte) n;
                        at = 5;
                    }
                    System.arraycopy(payload, 0, frame, at, payload.length);
                    out.write(outCipher.update(frame));
                    out.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }

        void close() {
            if (closed) {
                return;
            }
            closed = true;
            leaveTable(false);
            try {
                socket.close();
            } catch (IOException e) {
            }
            synchronized (server.sessions) {
                server.sessions.remove(this);
            }
        }

        /** Reads one client command and its payload and does it. */
        private void command(byte cmd, DataInputStream in) throws IOException {
            switch (cmd & 255) {
                case 0xD4: // client info
                    in.readUTF();
                    break;
                case 0xDF: {
                    Payload p = new Payload();
                    server.writeAccountInfo(p, account);
                    send(0xEF, p.bytes());
                    break;
                }
                case 0x65: { // table search
                    int money = in.readByte(), size = in.readByte(), min = in.readInt(), max = in.readInt(), type = in.readByte();
                    // a client that searches is at no table (a seat held for it is given up)
                    leaveTable(false);
                    sendTableList(new int[]{money, size, min, max, type});
                    break;
                }
                case 0xF4: { // join
                    int id = in.readInt();
                    receiveChat = in.readBoolean();
                    listFilter = null;
                    join(server.findTable(id), -1);
                    break;
                }
                case 0xF2: { // heads-up matchmaking
                    boolean real = in.readByte() != 0;
                    int type = in.readByte(), min = in.readInt(), max = in.readInt();
                    in.readBoolean();
                    listFilter = null;
                    Table t = server.matchHeadsUp(real, type, min, max);
                    Payload p = new Payload();
                    p.writeInt(t.id);
                    p.writeByte(t.type);
                    p.writeByte(t.real ? 1 : 0);
                    p.writeByte(t.seats);
                    send(0x6B, p.bytes());
                    join(t, t.freeSeat());
                    break;
                }
                case 0xF8: // ping answer
                    in.readLong();
                    break;
                case 0x9B: { // table ping
                    Payload p = new Payload();
                    p.writeLong(in.readLong());
                    send(0x9A, p.bytes());
                    break;
                }
                case 0x67:
                    requestSeat(in.readByte());
                    break;
                case 0xE0:
                    buyIn(in.readLong());
                    break;
                case 0x01:
                    act(1, 0);
                    break;
                case 0x02:
                    act(2, in.readInt());
                    break;
                case 0x04:
                    act(4, 0);
                    break;
                case 0x05:
                    sitIn(true);
                    break;
                case 0x06:
                    sitIn(false);
                    break;
                case 0x07:
                    autoPost = in.readBoolean();
                    break;
                case 0x08:
                    in.readBoolean();
                    break;
                case 0xD3:
                    receiveChat = in.readBoolean();
                    break;
                case 0x68:
                case 0x69:
                    break;
                case 0x9C:
                    chat(in.readUTF());
                    break;
                case 0xF1: // leave
                    in.readBoolean();
                    leaveTable(true);
                    break;
                default:
                    throw new IOException("unknown command " + cmd);
            }
        }

        private boolean matches(Table t, int[] f) {
            return t.real == (f[0] == 1) && t.seats == f[1] && t.sb >= f[2] && t.bb <= f[3] && t.type == f[4];
        }

        private void sendTableList(int[] filter) throws IOException {
            Payload p = new Payload();
            Map<Integer, Integer> sent = new HashMap<Integer, Integer>();
            List<Table> rows = new ArrayList<Table>();
            synchronized (server.tables) {
                for (Table t : server.tables) {
                    if (matches(t, filter)) {
                        rows.add(t);
                    }
                }
            }
            p.writeShort(rows.size());
            for (Table t : rows) {
                t.writeRow(p);
                sent.put(t.id, t.seatedCount());
            }
            synchronized (this) {
                listFilter = filter;
                listed = sent;
            }
            send(0xF7, p.bytes());
        }

        /** 0x50: tables gone from the filter, changed seated counts, new tables. */
        private void sendListUpdate() {
            try {
                Payload p = new Payload();
                List<Integer> removed = new ArrayList<Integer>();
                List<Table> changed = new ArrayList<Table>();
                List<Table> added = new ArrayList<Table>();
                synchronized (this) {
                    if (listFilter == null) {
                        return;
                    }
                    Map<Integer, Integer> now = new HashMap<Integer, Integer>();
                    synchronized (server.tables) {
                        for (Table t : server.tables) {
                            if (matches(t, listFilter)) {
                                now.put(t.id, t.seatedCount());
                                Integer was = listed.get(t.id);
                                if (was == null) {
                                    added.add(t);
                                } else if (was.intValue() != t.seatedCount()) {
                                    changed.add(t);
                                }
                            }
                        }
                    }
                    for (Iterator<Integer> it = listed.keySet().iterator(); it.hasNext();) {
                        Integer id = it.next();
                        if (!now.containsKey(id)) {
                            removed.add(id);
                        }
                    }
                    listed = now;
                }
                if (removed.isEmpty() && changed.isEmpty() && added.isEmpty()) {
                    return;
                }
                p.writeByte(removed.size());
                for (Integer id : removed) {
                    p.writeInt(id.intValue());
                }
                p.writeByte(changed.size());
                for (Table t : changed) {
                    p.writeInt(t.id);
                    p.writeByte(t.seatedCount());
                }
                p.writeByte(added.size());
                for (Table t : added) {
                    t.writeRow(p);
                }
                send(0x50, p.bytes());
            } catch (IOException e) {
            }
        }

        /** 0x66 with the snapshot; a heads-up seat is held for the client and granted at once. */
        private void join(Table t, int holdSeat) throws IOException {
            leaveTable(false);
            Payload p = new Payload();
            if (t == null) {
                p.writeByte(1);
                send(0x66, p.bytes());
                return;
            }
            synchronized (t) {
                table = t;
                granted = false;
                t.watchers.add(this);
                if (holdSeat >= 0) {
                    t.players[holdSeat] = new Player(account.name, this, 0);
                }
                p.writeByte(0);
                t.writeSnapshot(p, this);
            }
            send(0x66, p.bytes());
            t.startDealerIfNeeded();
            if (holdSeat >= 0) {
                // the client asks for the held seat once its table is shown; if it does not, the
                // seat is granted anyway
                final Table held = t;
                final int seat = holdSeat;
                Thread grant = new Thread(new Runnable() {
                    public void run() {
                        pause(3000);
                        try {
                            if (!granted && table == held) {
                                grantSeat(seat);
                            }
                        } catch (IOException e) {
                        }
                    }
                });
                grant.setDaemon(true);
                grant.start();
            }
        }

        private void grantSeat(int seat) throws IOException {
            Table t = table;
            granted = true;
            Payload p = new Payload();
            p.writeByte(0);
            p.writeLong(t.minBuyIn());
            p.writeLong(t.maxBuyIn());
            p.writeByte(seat);
            send(0xF1, p.bytes());
            Payload j = new Payload();
            j.writeByte(seat);
            j.writeUTF(account.name);
            j.writeInt(0);
            t.broadcast(0x4C, j.bytes());
        }

        private void requestSeat(int seat) throws IOException {
            Table t = table;
            boolean ok = false;
            if (t != null) {
                synchronized (t) {
                    int mine = t.seatOf(this);
                    if (mine == seat || mine == -1 && seat >= 0 && seat < t.seats && t.players[seat] == null) {
                        if (mine == -1) {
                            t.players[seat] = new Player(account.name, this, 0);
                        }
                        ok = true;
                    }
                }
            }
            if (ok) {
                grantSeat(seat);
            } else {
                Payload p = new Payload();
                p.writeByte(1);
                p.writeLong(0);
                p.writeLong(0);
                p.writeByte(-1);
                send(0xF1, p.bytes());
            }
        }

        /** 0xE0: the wanted stack; the difference comes from the balance. */
        private void buyIn(long wanted) throws IOException {
            Table t = table;
            Player me = null;
            int refusal = 0;
            synchronized (t) {
                int seat = t.seatOf(this);
                if (seat < 0) {
                    refusal = 1;
                } else {
                    me = t.players[seat];
                    long add = wanted - me.stack;
                    if (me.inHand && t.dealer != null && t.dealer.inHand) {
                        refusal = 2;
                    } else if (wanted < t.minBuyIn() || wanted > t.maxBuyIn() || add < 0) {
                        refusal = 3;
                    } else if (add > account.balance(t.real)) {
                        refusal = 4;
                    } else {
                        account.add(t.real, (int) -add);
                        me.stack = (int) wanted;
                    }
                }
            }
            if (refusal != 0) {
                Payload p = new Payload();
                p.writeInt(refusal);
                send(0xCE, p.bytes());
                return;
            }
            send(0xF0, new byte[0]);
            int seat = t.seatOf(this);
            Payload s = new Payload();
            s.writeByte(seat);
            s.writeInt(me.stack);
            t.broadcast(0x54, s.bytes());
            if (!me.sittingIn) {
                sitIn(true);
            }
        }

        private void sitIn(boolean in) {
            Table t = table;
            if (t == null) {
                return;
            }
            int seat;
            synchronized (t) {
                seat = t.seatOf(this);
                if (seat < 0 || t.players[seat].sittingIn == in || in && t.players[seat].stack == 0) {
                    return;
                }
                t.players[seat].sittingIn = in;
            }
            t.broadcast(in ? 0x38 : 0x52, bytes(seat));
            if (!in) {
                // a player who sits out while the dealer waits for him folds
                act(4, 0);
            }
        }

        private synchronized void act(int kind, int amount) {
            action = kind;
            actionAmount = amount;
            notifyAll();
        }

        /**
         * Sends the prompt and waits for the hero's action; 0 when none came in time. The old
         * action is cleared before the prompt goes out, so a quick answer is not lost.
         */
        synchronized int awaitAction(int cmd, byte[] payload, long millis) {
            action = 0;
            send(cmd, payload);
            long end = System.currentTimeMillis() + millis;
            while (action == 0 && !closed && table != null) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
            return action;
        }

        int actionAmount() {
            return actionAmount;
        }

        /** Hero chat goes to the other watchers (never back); a computer player may answer. */
        private void chat(String text) throws IOException {
            Table t = table;
            if (t == null) {
                return;
            }
            int seat = t.seatOf(this);
            Payload p = new Payload();
            p.writeByte(seat);
            p.writeUTF(text);
            List<Session> copy;
            synchronized (t) {
                copy = new ArrayList<Session>(t.watchers);
            }
            for (Session s : copy) {
                if (s != this && s.receiveChat) {
                    s.send(0x4A, p.bytes());
                }
            }
            int bot = -1;
            synchronized (t) {
                for (int i = 0; i < t.seats && bot < 0; i++) {
                    if (t.players[i] != null && t.players[i].owner == null) {
                        bot = i;
                    }
                }
            }
            if (bot >= 0 && receiveChat) {
                Payload a = new Payload();
                a.writeByte(bot);
                a.writeUTF(BOT_CHAT[server.random.nextInt(BOT_CHAT.length)]);
                send(0x4A, a.bytes());
            }
        }

        /** Gives up the seat (its chips go back to the balance); answers a leave with 0x42. */
        void leaveTable(boolean answer) {
            Table t = table;
            if (t == null) {
                return;
            }
            int seat;
            synchronized (t) {
                seat = t.seatOf(this);
                if (seat >= 0) {
                    Player me = t.players[seat];
                    if (t.dealer != null && t.dealer.inHand) {
                        // what he put in stays in the pot
                        t.dealer.deadMoney += me.total;
                    }
                    me.inHand = false;
                    account.add(t.real, me.stack);
                    me.stack = 0;
                    t.players[seat] = null;
                }
                t.watchers.remove(this);
                table = null;
            }
            if (answer) {
                send(0x42, bytes(seat));
            }
            if (seat >= 0) {
                t.broadcast(0x42, bytes(seat));
            }
            synchronized (this) {
                notifyAll();
            }
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    // ---------------------------------------------------------------- hands

    /** Deals hands at one table while anyone watches it. */
    static final class Dealer implements Runnable {
        final Table t;
        final Random random;
        int button = -1;
        int handNo = 1000;
        boolean inHand;
        int street;
        int pot;
        int[] board = new int[5];
        int boardCount;
        int currentBet, lastRaise;
        /** Chips of players who left during the hand. */
        int deadMoney;

        Dealer(Table t) {
            this.t = t;
            this.random = t.server.random;
        }

        public void run() {
            // the first watcher's client needs about a second to show the table
            pause(1500);
            while (true) {
                synchronized (t) {
                    if (t.watchers.isEmpty()) {
                        t.dealer = null;
                        return;
                    }
                }
                if (!playHand()) {
                    pause(500);
                }
            }
        }

        private void send(int cmd, byte[] payload, int events) {
            t.broadcast(cmd, payload);
            pause((long) t.server.pace * events);
        }

        private int next(int seat, boolean dealtOnly) {
            for (int i = 1; i <= t.seats; i++) {
                int s = (seat + i) % t.seats;
                Player p = t.players[s];
                if (p != null && (dealtOnly ? p.inHand : p.sittingIn && p.stack > 0)) {
                    return s;
                }
            }
            return -1;
        }

        private int inHandCount(boolean canAct) {
            int n = 0;
            for (Player p : t.players) {
                if (p != null && p.inHand && (!canAct || !p.allIn)) {
                    n++;
                }
            }
            return n;
        }

        /** One hand from the deal to the pot awards. False when too few players sit in. */
        boolean playHand() {
            int[] deck = new int[52];
            int ready = 0;
            synchronized (t) {
                for (Player p : t.players) {
                    if (p != null && p.sittingIn && p.stack > 0) {
                        ready++;
                    }
                }
                if (ready < 2) {
                    return false;
                }
                for (int i = 0; i < 52; i++) {
                    deck[i] = i;
                }
                for (int i = 51; i > 0; i--) {
                    int j = random.nextInt(i + 1);
                    int c = deck[i];
                    deck[i] = deck[j];
                    deck[j] = c;
                }
                inHand = true;
                street = 0;
                pot = 0;
                deadMoney = 0;
                boardCount = 0;
                int d = 0;
                for (Player p : t.players) {
                    if (p != null) {
                        p.inHand = p.sittingIn && p.stack > 0;
                        p.allIn = false;
                        p.bet = 0;
                        p.total = 0;
                        if (p.inHand) {
                            p.cards[0] = deck[d++];
                            p.cards[1] = deck[d++];
                        }
                    }
                }
                for (int i = 0; i < 5; i++) {
                    board[i] = deck[d++];
                }
                button = next(button < 0 ? random.nextInt(t.seats) : button, false);
            }
            try {
                handNo++;
                Payload h = new Payload();
                h.writeUTF(Integer.toString(handNo));
                send(0x3A, h.bytes(), 1);
                send(0x39, bytes(button), 1);
                int sbSeat = ready == 2 ? button : next(button, true);
                int bbSeat = next(sbSeat, true);
                if (!postBlind(sbSeat, t.sb) | !postBlind(bbSeat, t.bb)) {
                    // a refused blind sits the player out; the hand goes on without them
                    if (inHandCount(false) < 2) {
                        return finish();
                    }
                }
                deal();
                street = 2;
                send(0x3B, new byte[0], 1);
                currentBet = t.bb;
                lastRaise = t.bb;
                if (bettingRound(next(bbSeat, true))) {
                    for (street = 3; street <= 5; street++) {
                        int n = street == 3 ? 3 : 1;
                        Payload b = new Payload();
                        b.writeByte(n);
                        for (int i = 0; i < n; i++) {
                            b.writeByte(board[boardCount++]);
                            b.writeByte(-1);
                        }
                        send(0x3E, b.bytes(), n + 1);
                        send(0x3B, new byte[0], 1);
                        currentBet = 0;
                        lastRaise = t.bb;
                        if (inHandCount(true) >= 2 && !bettingRound(next(button, true))) {
                            break;
                        }
                    }
                }
                return finish();
            } catch (IOException e) {
                inHand = false;
                return true;
            }
        }

        private boolean postBlind(int seat, int amount) throws IOException {
            Player p = t.players[seat];
            if (p == null || !p.inHand) {
                return false;
            }
            if (p.owner != null && !p.owner.autoPost) {
                Payload r = new Payload();
                r.writeInt(amount);
                r.writeByte(seat);
                int a = p.owner.awaitAction(0x4B, r.bytes(), 20000);
                if (a != 2) {
                    synchronized (t) {
                        p.inHand = false;
                        p.sittingIn = false;
                    }
                    send(0x52, bytes(seat), 1);
                    return false;
                }
            }
            commit(p, Math.min(amount, p.stack));
            Payload b = new Payload();
            b.writeInt(p.bet);
            b.writeByte(seat);
            send(0x3C, b.bytes(), 2);
            return true;
        }

        private void commit(Player p, int add) {
            synchronized (t) {
                p.stack -= add;
                p.bet += add;
                p.total += add;
                if (p.stack == 0) {
                    p.allIn = true;
                }
            }
        }

        /** 0x53: the mask of dealt seats; each hero gets his own two cards. */
        private void deal() {
            int mask = 0;
            int events = 0;
            for (int i = 0; i < t.seats; i++) {
                if (t.players[i] != null && t.players[i].inHand) {
                    mask |= 1 << i;
                    events += 2;
                }
            }
            List<Session> copy;
            synchronized (t) {
                copy = new ArrayList<Session>(t.watchers);
            }
            for (Session s : copy) {
                try {
                    Payload p = new Payload();
                    p.writeShort(mask);
                    int mine = t.seatOf(s);
                    if (mine >= 0 && (mask & 1 << mine) != 0) {
                        p.writeByte(t.players[mine].cards[0]);
                        p.writeByte(t.players[mine].cards[1]);
                    }
                    s.send(0x53, p.bytes());
                } catch (IOException e) {
                }
            }
            pause((long) t.server.pace * events / 2);
        }

        /** One betting round from the given seat. False when the hand ended (one player left). */
        private boolean bettingRound(int first) throws IOException {
            for (Player p : t.players) {
                if (p != null) {
                    p.acted = false;
                }
            }
            int seat = first;
            while (seat >= 0 && inHandCount(false) > 1) {
                Player p = t.players[seat];
                if (p != null && p.inHand && !p.allIn && (!p.acted || p.bet < currentBet)) {
                    if (inHandCount(true) == 1 && p.bet >= currentBet) {
                        break;
                    }
                    act(seat, p);
                }
                if (roundDone()) {
                    break;
                }
                seat = next(seat, true);
            }
            int bets = 0;
            synchronized (t) {
                for (Player p : t.players) {
                    if (p != null) {
                        bets += p.bet;
                        p.bet = 0;
                    }
                }
                pot += bets;
            }
            if (bets > 0) {
                Payload e = new Payload();
                e.writeInt(pot);
                send(0x41, e.bytes(), 2);
            }
            return inHandCount(false) > 1;
        }

        private boolean roundDone() {
            for (Player p : t.players) {
                if (p != null && p.inHand && !p.allIn && (!p.acted || p.bet < currentBet)) {
                    return false;
                }
            }
            return true;
        }

        private int maxRaise(Player p) {
            int all = p.bet + p.stack;
            if (t.type == 0) {
                return Math.min(all, currentBet + (street >= 4 ? 2 * t.bb : t.bb));
            }
            if (t.type == 2) {
                int live = pot;
                for (Player q : t.players) {
                    if (q != null) {
                        live += q.bet;
                    }
                }
                return Math.min(all, currentBet + live + (currentBet - p.bet));
            }
            return all;
        }

        private void act(int seat, Player p) throws IOException {
            int toCall = Math.min(currentBet - p.bet, p.stack);
            int minRaise = Math.min(p.bet + p.stack, t.type == 0 ? maxRaise(p) : currentBet + lastRaise);
            int maxRaise = maxRaise(p);
            int kind;
            int amount = 0;
            if (p.owner != null) {
                Payload y = new Payload();
                y.writeInt(toCall);
                y.writeInt(minRaise);
                y.writeInt(t.type == 1 ? -1 : maxRaise);
                kind = p.owner.awaitAction(0x40, y.bytes(), 15000);
                if (kind == 0 && p.inHand && p.sittingIn) {
                    kind = p.owner.awaitAction(0x55, new byte[0], 10000);
                }
                if (kind == 0 || !p.inHand || !p.sittingIn) {
                    kind = toCall == 0 ? 1 : 4;
                }
                amount = p.owner.actionAmount();
            } else {
                pause(t.server.pace);
                int strength = strength(p);
                int roll = random.nextInt(100);
                if (toCall > 0 && strength + roll < 60 && toCall > t.bb / 2) {
                    kind = 4;
                } else if (strength + roll > 130 && p.stack > toCall) {
                    kind = 2;
                    amount = Math.min(maxRaise, minRaise + random.nextInt(3) * t.bb);
                } else {
                    kind = 1;
                }
            }
            p.acted = true;
            if (kind == 4 && toCall == 0) {
                kind = 1;
            }
            if (kind == 2 && p.stack <= toCall) {
                kind = 1;
            }
            if (kind == 4) {
                synchronized (t) {
                    p.inHand = false;
                }
                send(0x47, bytes(seat), 2);
            } else if (kind == 1) {
                if (toCall == 0) {
                    send(0x46, bytes(seat), 2);
                } else {
                    commit(p, toCall);
                    send(0x44, bytes(seat, p.allIn ? 1 : 0), 2);
                }
            } else {
                amount = Math.max(minRaise, Math.min(amount, maxRaise));
                commit(p, amount - p.bet);
                if (p.bet > currentBet) {
                    lastRaise = Math.max(lastRaise, p.bet - currentBet);
                    currentBet = p.bet;
                }
                Payload b = new Payload();
                b.writeInt(p.bet);
                b.writeByte(seat);
                send(0x3C, b.bytes(), 2);
            }
        }

        /** 0..100: pairs and high cards before the flop, the hand category after it. */
        private int strength(Player p) {
            if (boardCount == 0) {
                int r0 = p.cards[0] % 13, r1 = p.cards[1] % 13;
                return (r0 == r1 ? 50 + r0 * 4 : (r0 + r1) * 2) + (p.cards[0] / 13 == p.cards[1] / 13 ? 8 : 0);
            }
            return Math.min(100, 15 + (rank(p.cards, board, boardCount) >> 20) * 22);
        }

        /** Shows the hands left, takes the rake, awards every (side) pot. */
        private boolean finish() throws IOException {
            int contenders = inHandCount(false);
            List<Player> shown = new ArrayList<Player>();
            if (contenders > 1) {
                while (boardCount < 5) {
                    Payload b = new Payload();
                    b.writeByte(1);
                    b.writeByte(board[boardCount++]);
                    b.writeByte(-1);
                    send(0x3E, b.bytes(), 2);
                }
                for (int i = 0; i < t.seats; i++) {
                    Player p = t.players[i];
                    if (p != null && p.inHand) {
                        shown.add(p);
                    }
                }
                // each watcher sees the others' cards; his own he knows
                List<Session> copy;
                synchronized (t) {
                    copy = new ArrayList<Session>(t.watchers);
                }
                for (Session s : copy) {
                    Payload r = new Payload();
                    int n = 0;
                    for (Player p : shown) {
                        if (p.owner != s) {
                            n++;
                        }
                    }
                    r.writeByte(n * 2);
                    for (int i = 0; i < t.seats; i++) {
                        Player p = t.players[i];
                        if (p != null && p.inHand && p.owner != s) {
                            r.writeByte(p.cards[0]);
                            r.writeByte(i);
                            r.writeByte(p.cards[1]);
                            r.writeByte(i);
                        }
                    }
                    s.send(0x3E, r.bytes());
                }
                pause((long) t.server.pace * shown.size() * 2);
            }
            int total = deadMoney;
            synchronized (t) {
                for (Player p : t.players) {
                    if (p != null) {
                        total += p.total;
                        p.bet = 0;
                    }
                }
            }
            int rake = t.real && boardCount >= 3 ? Math.min(total * 5 / 100, 3 * t.bb) : 0;
            // one pot per all-in level, each shared by the best hands that paid up to it
            int[] won = new int[t.seats];
            int[] category = new int[t.seats];
            int previous = 0;
            int rakeLeft = rake;
            int dead = deadMoney;
            while (true) {
                int level = Integer.MAX_VALUE;
                for (Player p : t.players) {
                    if (p != null && p.inHand && p.total > previous) {
                        level = Math.min(level, p.total);
                    }
                }
                if (level == Integer.MAX_VALUE) {
                    break;
                }
                int amount = 0;
                for (Player p : t.players) {
                    if (p != null) {
                        amount += Math.min(p.total, level) - Math.min(p.total, previous);
                    }
                }
                amount += dead;
                dead = 0;
                int cut = Math.min(rakeLeft, amount);
                rakeLeft -= cut;
                amount -= cut;
                int best = -1;
                List<Integer> winners = new ArrayList<Integer>();
                for (int i = 0; i < t.seats; i++) {
                    Player p = t.players[i];
                    if (p != null && p.inHand && p.total >= level) {
                        int v = contenders > 1 ? rank(p.cards, board, 5) : 0;
                        if (v > best) {
                            best = v;
                            winners.clear();
                        }
                        if (v == best) {
                            winners.add(i);
                        }
                    }
                }
                for (int w = 0; w < winners.size(); w++) {
                    int seat = winners.get(w);
                    won[seat] += amount / winners.size() + (w == 0 ? amount % winners.size() : 0);
                    category[seat] = contenders > 1 ? best >> 20 : -1;
                }
                previous = level;
            }
            Payload k = new Payload();
            k.writeShort(rake);
            send(0x4E, k.bytes(), 1);
            Payload a = new Payload();
            int n = 0;
            for (int i = 0; i < t.seats; i++) {
                if (won[i] > 0) {
                    n++;
                }
            }
            a.writeByte(n);
            synchronized (t) {
                for (int i = 0; i < t.seats; i++) {
                    if (won[i] > 0) {
                        a.writeInt(won[i]);
                        a.writeByte(i);
                        a.writeByte(category[i]);
                        t.players[i].stack += won[i];
                    }
                }
                t.avgPot = (t.avgPot * 9 + total) / 10;
                inHand = false;
            }
            send(0x43, a.bytes(), 4 + n);
            afterHand();
            return true;
        }

        /** Stacks are set right, broke computer players leave and others sit down, a broke hero sits out. */
        private void afterHand() throws IOException {
            for (int i = 0; i < t.seats; i++) {
                Player p = t.players[i];
                if (p == null) {
                    continue;
                }
                p.inHand = false;
                Payload s = new Payload();
                s.writeByte(i);
                s.writeInt(p.stack);
                send(0x54, s.bytes(), 1);
                if (p.stack == 0 && p.owner == null) {
                    synchronized (t) {
                        t.players[i] = null;
                    }
                    send(0x42, bytes(i), 1);
                } else if (p.stack == 0 && p.sittingIn) {
                    synchronized (t) {
                        p.sittingIn = false;
                    }
                    send(0x52, bytes(i), 1);
                }
            }
            int free = t.freeSeat();
            if (free >= 0 && t.seatedCount() < Math.max(2, t.seats / 2)) {
                Player b = t.seatBot(free);
                Payload j = new Payload();
                j.writeByte(free);
                j.writeUTF(b.name);
                j.writeInt(b.stack);
                send(0x4C, j.bytes(), 1);
                Payload s = new Payload();
                s.writeByte(free);
                s.writeInt(b.stack);
                send(0x54, s.bytes(), 1);
                send(0x38, bytes(free), 1);
            }
            pause(t.server.pace * 4L);
        }
    }

    /**
     * Best five of two hole cards and the board: category (0 high card .. 8 straight flush, 9 royal
     * flush, as the client counts them) from bit 20, then the ranks that break ties.
     */
    static int rank(int[] hole, int[] board, int boardCount) {
        int[] all = new int[2 + boardCount];
        all[0] = hole[0];
        all[1] = hole[1];
        System.arraycopy(board, 0, all, 2, boardCount);
        int best = 0;
        int[] five = new int[5];
        for (int m = 0; m < 1 << all.length; m++) {
            if (Integer.bitCount(m) == 5) {
                int k = 0;
                for (int i = 0; i < all.length; i++) {
                    if ((m & 1 << i) != 0) {
                        five[k++] = all[i];
                    }
                }
                best = Math.max(best, rankFive(five));
            }
        }
        return best;
    }

    private static int rankFive(int[] c) {
        int[] count = new int[13];
        boolean flush = true;
        for (int i = 0; i < 5; i++) {
            count[c[i] % 13]++;
            if (i > 0 && c[i] / 13 != c[0] / 13) {
                flush = false;
            }
        }
        // ranks ordered by (count, rank) descending make the tie-break nibbles
        int kickers = 0;
        int[] groups = new int[5];
        for (int times = 4; times >= 1; times--) {
            for (int r = 12; r >= 0; r--) {
                if (count[r] == times) {
                    kickers = kickers << 4 | r;
                    groups[times]++;
                }
            }
        }
        int top = -1;
        if (groups[1] == 5) {
            int high = 12;
            while (count[high] == 0) {
                high--;
            }
            int low = 0;
            while (count[low] == 0) {
                low++;
            }
            if (high - low == 4) {
                top = high;
            } else if (count[12] == 1 && count[0] == 1 && count[1] == 1 && count[2] == 1 && count[3] == 1) {
                top = 3;
            }
        }
        int cat;
        if (top >= 0 && flush) {
            cat = top == 12 ? 9 : 8;
            kickers = top;
        } else if (groups[4] > 0) {
            cat = 7;
        } else if (groups[3] > 0 && groups[2] > 0) {
            cat = 6;
        } else if (flush) {
            cat = 5;
        } else if (top >= 0) {
            cat = 4;
            kickers = top;
        } else if (groups[3] > 0) {
            cat = 3;
        } else if (groups[2] > 1) {
            cat = 2;
        } else if (groups[2] > 0) {
            cat = 1;
        } else {
            cat = 0;
        }
        return cat << 20 | kickers & 0xFFFFF;
    }
}
