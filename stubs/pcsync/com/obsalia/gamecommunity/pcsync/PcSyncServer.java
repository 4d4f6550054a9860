/*
 * Stand-in for the PC-side sync program: the host program on the user's PC that the app's "应用同步"
 * connects to (it is not part of this project and can't be had). It speaks the phone's `sync` wire
 * protocol for real, on a loopback port only (127.0.0.1):
 *   - a command socket: 100 is answered with one 101 packet listing the games of a folder
 *     (label, package, PNG name, APK name); 105 (the phone's own apps) is taken and kept;
 *   - a size socket: 109 is answered with the file's size (4 bytes, little-endian; 0 = missing);
 *   - part sockets: 103 is answered with the asked bytes of the file, then the socket is closed;
 *   - an icon socket: each 110 is answered with the PNG's size (4 bytes) and its bytes.
 * The folder holds games.txt, one game a line: label|package|png name|apk name ('#' starts a
 * comment), and the files it names. A PNG or APK file that is missing is generated on start
 * (SampleGames: a solid PNG, a small APK-like zip with the package's manifest).
 * Run: java com.obsalia.gamecommunity.pcsync.PcSyncServer FOLDER PORT
 * It prints the QR text the phone scans: http://pc.sync/?ip=<int>_<mask>&port=<n> for 127.0.0.1/8.
 */
package com.obsalia.gamecommunity.pcsync;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PcSyncServer {
    public static final String INDEX_FILE = "games.txt";
    private static final byte[] HEAD = {'<', 'X', 'I', 'N'};
    private static final byte[] TAIL = {'T', 'I', 'A', '>'};
    private static final int HEAD_SIZE = 12;
    private static final int NAME_LEN = 129;
    private static final int GAME_ITEM_LEN = 4 * NAME_LEN + 1;
    private static final int APP_ITEM_LEN = 128 + 256 + 256 + 256;

    /** A game of the folder, as listed in packet 101. */
    public static class Game {
        public final String label, packageName, pngName, apkName;

        Game(String label, String packageName, String pngName, String apkName) {
            this.label = label;
            this.packageName = packageName;
            this.pngName = pngName;
            this.apkName = apkName;
        }
    }

    /** An app of the phone, as uploaded in packet 105. */
    public static class PhoneApp {
        public final String label, packageName, apkUrl;

        PhoneApp(String label, String packageName, String apkUrl) {
            this.label = label;
            this.packageName = packageName;
            this.apkUrl = apkUrl;
        }
    }

    private final File folder;
    private final ServerSocket serverSocket;
    private final List<PhoneApp> phoneApps = Collections.synchronizedList(new ArrayList<PhoneApp>());

    /** Listens on 127.0.0.1:port (0 takes a free port) and makes the files games.txt names but lacks. */
    public PcSyncServer(File folder, int port) throws IOException {
        this.folder = folder;
        for (Game game : readGames()) {
            SampleGames.makeMissing(folder, game);
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The QR text the phone scans: the address and mask as big-endian ints, and the port. */
    public String getQrText() {
        long ip = 0x7f000001L;
        long mask = 0xff000000L;
        return "http://pc.sync/?ip=" + ip + "_" + mask + "&port=" + getPort();
    }

    /** The apps the phone uploaded (105) so far. */
    public List<PhoneApp> getPhoneApps() {
        synchronized (phoneApps) {
            return new ArrayList<PhoneApp>(phoneApps);
        }
    }

    /** Accepts connections on a daemon thread; each one is served on its own thread. */
    public PcSyncServer start() {
        Thread acceptor = new Thread("pcsync-accept") {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        Thread worker = new Thread("pcsync-conn") {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        };
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    /** The games of games.txt, in its order. */
    public List<Game> readGames() throws IOException {
        List<Game> games = new ArrayList<Game>();
        for (String line : Files.readAllLines(new File(folder, INDEX_FILE).toPath(), Charset.forName("UTF-8"))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\|");
            if (parts.length != 4) {
                throw new IOException("bad line in " + INDEX_FILE + ": " + line);
            }
            games.add(new Game(parts[0].trim(), parts[1].trim(), parts[2].trim(), parts[3].trim()));
        }
        return games;
    }

    /** Tells the socket's kind by its first packet's function id and serves it until the phone closes it. */
    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] head = readHead(in);
            while (head != null) {
                int funcId = ByteBuffer.wrap(head, 10, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
                byte[] body = new byte[le(head, 4) - HEAD_SIZE];
                in.readFully(body);
                if (funcId == 100) {
                    out.write(gameListPacket(readGames()));
                } else if (funcId == 105) {
                    takePhoneApps(body);
                } else if (funcId == 109) {
                    out.write(leInt((int) fileOf(nameOf(body)).length()));
                } else if (funcId == 103) {
                    sendPart(out, fileOf(nameOf(body)), le(body, NAME_LEN), le(body, NAME_LEN + 4));
                    break;
                } else if (funcId == 110) {
                    sendPng(out, fileOf(nameOf(body)));
                }
                out.flush();
                head = readHead(in);
            }
        } catch (IOException e) {
            System.out.println("pcsync: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    /** The next packet head, or null when the phone closed the socket. */
    private static byte[] readHead(DataInputStream in) throws IOException {
        byte[] head = new byte[HEAD_SIZE];
        try {
            in.readFully(head);
        } catch (EOFException e) {
            return null;
        }
        for (int i = 0; i < 4; i++) {
            if (head[i] != HEAD[i]) {
                throw new IOException("not a sync packet");
            }
        }
        return head;
    }

    /** 101: count, then per game label, package, png, apk (129 bytes each, UTF-8) and bDel (0). */
    static byte[] gameListPacket(List<Game> games) throws IOException {
        int size = HEAD_SIZE + 4 + games.size() * GAME_ITEM_LEN + 4;
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(HEAD).putInt(size).putShort((short) 1).putShort((short) 101).putInt(games.size());
        for (Game game : games) {
            putField(buffer, game.label, NAME_LEN);
            putField(buffer, game.packageName, NAME_LEN);
            putField(buffer, game.pngName, NAME_LEN);
            putField(buffer, game.apkName, NAME_LEN);
            buffer.put((byte) 0);
        }
        buffer.put(TAIL);
        return buffer.array();
    }

    /** A zero-padded field; at most size-1 bytes, so the phone always finds the end. */
    private static void putField(ByteBuffer buffer, String text, int size) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        if (bytes.length >= size) {
            throw new IOException("name too long for the protocol: " + text);
        }
        buffer.put(bytes).put(new byte[size - bytes.length]);
    }

    /** 105: count, then per app label[128], package[256], png url[256], apk url[256]. */
    private void takePhoneApps(byte[] body) throws IOException {
        int count = le(body, 0);
        List<PhoneApp> apps = new ArrayList<PhoneApp>();
        for (int i = 0, at = 4; i < count; i++, at += APP_ITEM_LEN) {
            apps.add(new PhoneApp(text(body, at, 128, "UTF-8"), text(body, at + 128, 256, "UTF-8"),
                    text(body, at + 640, 256, "UTF-8")));
        }
        synchronized (phoneApps) {
            phoneApps.clear();
            phoneApps.addAll(apps);
        }
        System.out.println("pcsync: the phone has " + count + " apps");
        for (PhoneApp app : apps) {
            System.out.println("pcsync:   " + app.label + " " + app.packageName + " " + app.apkUrl);
        }
    }

    /** The file name of a 109/103/110 request: the phone sends it GB2312-encoded. */
    private static String nameOf(byte[] body) throws IOException {
        return text(body, 0, NAME_LEN, "GB2312");
    }

    /** A file of the folder; a name reaching outside it is treated as missing. */
    private File fileOf(String name) throws IOException {
        File file = new File(folder, name);
        if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            return new File(folder, "\0missing");
        }
        return file;
    }

    /** 103: exactly len bytes from pos (fewer if the file is shorter). */
    private static void sendPart(OutputStream out, File file, int pos, int len) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            raf.seek(pos);
            byte[] buf = new byte[64 * 1024];
            while (len > 0) {
                int n = raf.read(buf, 0, Math.min(buf.length, len));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                len -= n;
            }
        } finally {
            raf.close();
        }
    }

    /** 110: the size and the bytes in one write; a missing PNG is size 0. */
    private static void sendPng(OutputStream out, File file) throws IOException {
        byte[] bytes = file.isFile() ? readAll(new FileInputStream(file)) : new byte[0];
        ByteBuffer buffer = ByteBuffer.allocate(4 + bytes.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(bytes.length).put(bytes);
        out.write(buffer.array());
    }

    /** All the stream's bytes; the stream is closed (the backend replacement reads with it too). */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static String text(byte[] bytes, int at, int size, String charset) throws IOException {
        int end = at;
        while (end < at + size && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, at, end - at, charset);
    }

    private static int le(byte[] bytes, int at) {
        return ByteBuffer.wrap(bytes, at, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private static byte[] leInt(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.out.println("usage: PcSyncServer FOLDER PORT");
            return;
        }
        PcSyncServer server = new PcSyncServer(new File(args[0]), Integer.parseInt(args[1]));
        server.start();
        for (Game game : server.readGames()) {
            System.out.println("pcsync: game " + game.label + " " + game.packageName);
        }
        System.out.println(server.getQrText());
        Thread.sleep(Long.MAX_VALUE);
    }
}
