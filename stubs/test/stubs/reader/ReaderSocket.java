/*
 * Robolectric shadow of BluetoothSocket for the stand-in reader: when the app connects its RFCOMM
 * socket, the socket's far end is served by CardReader. Listed in robolectric.properties. Its two
 * streams are plain byte pipes: unlike Java's piped streams, which Robolectric's socket uses, they
 * keep working when a thread that used them ends, as a phone's socket does.
 */
package stubs.reader;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

@Implements(BluetoothSocket.class)
public class ReaderSocket extends ShadowBluetoothSocket {
    /** The size of the socket's pipes. */
    static final int PIPE = 1024;
    private volatile boolean closed;
    private final Pipe toApp = new Pipe();
    private final Pipe fromApp = new Pipe();

    @Implementation
    @Override
    protected void connect() throws IOException {
        super.connect();
        CardReader.serve(this);
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        closed = true;
        toApp.shut();
        fromApp.shut();
        super.close();
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return toApp.in;
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return fromApp.out;
    }

    boolean closed() {
        return closed;
    }

    /** What the reader writes for the app to read. */
    OutputStream toApp() {
        return toApp.out;
    }

    /** What the app has written for the reader. */
    InputStream fromApp() {
        return fromApp.in;
    }

    /** How many answer bytes wait in the pipe for the app to read. */
    int unread() throws IOException {
        return toApp.in.available();
    }

    /** One direction of the socket: bytes written wait until they are read, by any thread. */
    private static final class Pipe {
        private byte[] bytes = new byte[0];
        private boolean shut;

        synchronized void shut() {
            shut = true;
            notifyAll();
        }

        final InputStream in = new InputStream() {
            @Override
            public int available() {
                synchronized (Pipe.this) {
                    return bytes.length;
                }
            }

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                synchronized (Pipe.this) {
                    while (bytes.length == 0) {
                        if (shut) return -1;
                        try {
                            Pipe.this.wait();
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                    int n = Math.min(len, bytes.length);
                    System.arraycopy(bytes, 0, b, off, n);
                    bytes = Arrays.copyOfRange(bytes, n, bytes.length);
                    return n;
                }
            }

            @Override
            public void close() {
                shut();
            }
        };

        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                synchronized (Pipe.this) {
                    if (shut) throw new IOException("closed");
                    byte[] more = Arrays.copyOf(bytes, bytes.length + len);
                    System.arraycopy(b, off, more, bytes.length, len);
                    bytes = more;
                    Pipe.this.notifyAll();
                }
            }

            @Override
            public void close() {
                shut();
            }
        };
    }
}
