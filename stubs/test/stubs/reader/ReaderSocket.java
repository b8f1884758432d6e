/*
 * Robolectric shadow of BluetoothSocket for the stand-in reader: when the app connects its RFCOMM
 * socket, the socket's far end is served by CardReader. Listed in robolectric.properties.
 */
package stubs.reader;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;

@Implements(BluetoothSocket.class)
public class ReaderSocket extends ShadowBluetoothSocket {
    /** The size of the socket's pipes. */
    static final int PIPE = 1024;
    private volatile boolean closed;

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
        super.close();
    }

    boolean closed() {
        return closed;
    }

    /** How many answer bytes wait in the pipe for the app to read. */
    int unread() throws IOException {
        return getInputStream().available();
    }
}
