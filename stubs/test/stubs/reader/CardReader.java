/*
 * Stand-in for the handheld ID-card reader with its fingerprint module (the device can't be had
 * here). It sits at the other end of the app's RFCOMM socket and answers the frames HSBlueApi
 * sends, each after a short real delay as a device takes:
 *   AA AA AA 96 69 frames: find (20 01), select (20 02), read (30 10), SAM number (12 FF);
 *   55 AA frames of the fingerprint module: connect (80), feature (81), probe for a finger (82).
 * A card is laid from a card file (see lay) and served to one full read; then no card is there.
 */
package stubs.reader;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class CardReader {
    /** The name the reader is paired under, the one HSBlueApi looks for. */
    public static final String NAME = "CVR-100B";
    public static final String ADDRESS = "00:15:83:0C:10:0B";
    private static final int DELAY_MS = 20;
    private static final int PRINT = 512;
    private static final int PRINT_DATA = 8;

    /** Field name and size in bytes, in the order of the card's text block. */
    private static final Object[][] RESIDENT = {{"name", 30}, {"sex", 2}, {"nation", 4}, {"birth", 16},
            {"address", 70}, {"id", 36}, {"office", 30}, {"from", 16}, {"to", 16}, {"pass", 18}, {"issues", 4}};
    private static final Object[][] FOREIGN = {{"name", 120}, {"sex", 2}, {"id", 30}, {"nationality", 6},
            {"cname", 30}, {"from", 16}, {"to", 16}, {"birth", 16}, {"version", 4}, {"office", 8}};

    private static volatile byte[] card;
    private static volatile String finger;
    private static volatile boolean fingerprintModule = true;
    private static volatile boolean power = true;
    private static final AtomicInteger connections = new AtomicInteger();

    /** Takes the reader back to its first state: no card, no finger, module on. */
    public static void reset() {
        card = null;
        finger = null;
        fingerprintModule = true;
        power = true;
    }

    /**
     * Lays a card written as a properties file: type (empty for a resident ID card, J for a
     * residence permit, I for a foreign permanent resident card), the fields of that type's text
     * block (name sex nation birth address id office from to, J also pass issues; I: name sex id
     * nationality cname from to birth version office), photo (a picture file, beside the card
     * file), print1 and print2 (finger code, quality, the word the print is made from).
     */
    public static void lay(File cardFile) throws IOException {
        Properties p = new Properties();
        try (InputStreamReader in = new InputStreamReader(Files.newInputStream(cardFile.toPath()), StandardCharsets.UTF_8)) {
            p.load(in);
        }
        String type = p.getProperty("type", "").trim();
        byte[] text = new byte[256];
        for (int i = 0; i < text.length; i += 2) text[i] = ' ';
        int at = 0;
        for (Object[] f : type.equals("I") ? FOREIGN : RESIDENT) {
            byte[] v = p.getProperty((String) f[0], "").getBytes(StandardCharsets.UTF_16LE);
            System.arraycopy(v, 0, text, at, Math.min(v.length, (Integer) f[1]));
            at += (Integer) f[1];
        }
        if (!type.isEmpty()) text[248] = (byte) type.charAt(0);
        String photo = p.getProperty("photo");
        byte[] thumb = photo == null ? new byte[1024] : thumbnail(new File(cardFile.getParentFile(), photo));
        byte[] prints = new byte[1024];
        for (int n = 0; n < 2; n++) {
            String print = p.getProperty("print" + (n + 1));
            if (print == null) continue;
            String[] parts = print.split(",", 3);
            prints[n * PRINT + 4] = 1;
            prints[n * PRINT + 5] = (byte) Integer.parseInt(parts[0].trim());
            prints[n * PRINT + 6] = (byte) Integer.parseInt(parts[1].trim());
            System.arraycopy(madeFrom(parts[2].trim()), 0, prints, n * PRINT + PRINT_DATA, PRINT - PRINT_DATA);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(new byte[]{1, 0, 4, 0, 4, 0});
        data.write(text);
        data.write(thumb);
        data.write(prints);
        card = data.toByteArray();
    }

    /** Puts a finger on the module, made from a word; null takes it away. */
    public static void finger(String word) {
        finger = word;
    }

    /** Switches the fingerprint module on or off; off, it answers nothing. */
    public static void fingerprintModule(boolean on) {
        fingerprintModule = on;
    }

    /** Switches the reader on or off; off, it takes no connection and answers nothing. */
    public static void power(boolean on) {
        power = on;
    }

    /** How many app sockets the reader is serving now. */
    public static int connections() {
        return connections.get();
    }

    /** The bytes of a print made from a word: the same for a card's print and a live finger. */
    static byte[] madeFrom(String word) {
        byte[] bytes = new byte[PRINT - PRINT_DATA];
        new Random(word.hashCode()).nextBytes(bytes);
        return bytes;
    }

    private static byte[] thumbnail(File picture) throws IOException {
        BufferedImage small = new BufferedImage(32, 32, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = small.createGraphics();
        g.drawImage(ImageIO.read(picture), 0, 0, 32, 32, null);
        g.dispose();
        byte[] grey = new byte[1024];
        small.getRaster().getDataElements(0, 0, 32, 32, grey);
        return grey;
    }

    /**
     * Serves one connected socket. The pipes are polled, never waited on, so a closed socket ends
     * the service at once.
     */
    static void serve(ReaderSocket socket) throws IOException {
        if (!power) throw new IOException("the reader is off");
        connections.incrementAndGet();
        Thread device = new Thread(() -> {
            try {
                InputStream fromApp = socket.fromApp();
                while (true) {
                    int b = readByte(socket, fromApp);
                    byte[] answer = null;
                    if (b == 0xAA) {
                        byte[] head = readFully(socket, fromApp, 6);
                        byte[] body = readFully(socket, fromApp, ((head[4] & 0xFF) << 8) | (head[5] & 0xFF));
                        answer = answerCard(body[0] & 0xFF, body[1] & 0xFF);
                    } else if (b == 0x55) {
                        answer = answerFinger(readFully(socket, fromApp, 11)[7] & 0xFF);
                    }
                    if (answer == null || !power) continue;
                    Thread.sleep(DELAY_MS);
                    write(socket, answer);
                }
            } catch (IOException | InterruptedException e) {
                // the socket was closed
            }
            connections.decrementAndGet();
        }, "card reader");
        device.setDaemon(true);
        device.start();
    }

    private static int readByte(ReaderSocket socket, InputStream in) throws IOException, InterruptedException {
        while (in.available() == 0) {
            if (socket.closed()) throw new IOException("closed");
            Thread.sleep(2);
        }
        return in.read();
    }

    private static byte[] readFully(ReaderSocket socket, InputStream in, int n) throws IOException, InterruptedException {
        byte[] bytes = new byte[n];
        for (int i = 0; i < n; i++) bytes[i] = (byte) readByte(socket, in);
        return bytes;
    }

    /** Writes no more than the pipe has room for at a time, as the app reads. */
    private static void write(ReaderSocket socket, byte[] answer) throws IOException, InterruptedException {
        OutputStream toApp = socket.toApp();
        for (int at = 0; at < answer.length; ) {
            int room = Math.min(ReaderSocket.PIPE - socket.unread(), answer.length - at);
            if (room > 0) {
                toApp.write(answer, at, room);
                toApp.flush();
                at += room;
            } else {
                if (socket.closed()) throw new IOException("closed");
                Thread.sleep(2);
            }
        }
    }

    private static byte[] answerCard(int command, int parameter) {
        byte[] laid = card;
        if (command == 0x20 && parameter == 0x01) return frame(laid != null ? 0x9F : 0x80, new byte[4]);
        if (command == 0x20 && parameter == 0x02) return frame(laid != null ? 0x90 : 0x81, new byte[8]);
        if (command == 0x30 && parameter == 0x10) {
            if (laid == null) return frame(0x41, new byte[0]);
            card = null;
            return frame(0x90, laid);
        }
        if (command == 0x12 && parameter == 0xFF) {
            // the reader's SAM number 05.01-20260801-0012345678-0000004321
            return frame(0x90, new byte[]{5, 0, 1, 0, (byte) 0xC1, 0x27, 0x35, 0x01, 0x4E, 0x61, (byte) 0xBC, 0,
                    (byte) 0xE1, 0x10, 0, 0});
        }
        return null;
    }

    /** AA AA AA 96 69, length from SW1 to the checksum, 00 00 SW3, data, XOR checksum. */
    private static byte[] frame(int status, byte[] data) {
        int len = 3 + data.length + 1;
        byte[] f = new byte[7 + len];
        f[0] = f[1] = f[2] = (byte) 0xAA;
        f[3] = (byte) 0x96;
        f[4] = 0x69;
        f[5] = (byte) (len >> 8);
        f[6] = (byte) len;
        f[9] = (byte) status;
        System.arraycopy(data, 0, f, 10, data.length);
        byte check = 0;
        for (int i = 5; i < f.length - 1; i++) check ^= f[i];
        f[f.length - 1] = check;
        return f;
    }

    private static byte[] answerFinger(int command) {
        if (!fingerprintModule) return null;
        String word = finger;
        boolean yes = command == 0x80 || word != null;
        byte[] head = new byte[12];
        head[0] = 0x55;
        head[1] = (byte) 0xAA;
        head[8] = (byte) (yes ? 0 : 1);
        if (command != 0x81 || word == null) return head;
        // the feature, in two chunks: 2 bytes, more flag, length, data, 2 bytes
        byte[] feature = madeFrom(word);
        int half = feature.length / 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head, 0, head.length);
        for (int c = 0; c < 2; c++) {
            out.write(new byte[]{0x55, (byte) 0xAA, (byte) (c == 0 ? 1 : 0), (byte) half}, 0, 4);
            out.write(feature, c * half, half);
            out.write(new byte[2], 0, 2);
        }
        return out.toByteArray();
    }
}
