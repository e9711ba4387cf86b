/*
 * Lazily creates one shared socket.io client and connects it on the first getSocket call. If the
 * URL cannot be parsed it returns null, and since the field stays null, the next call tries again.
 */
package in.solutions.oto.otohere.Services;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.net.URISyntaxException;

public class OldSocketService {

    static final String SOCKET_API_URL = "https://socket-api.example/";

    private static Socket mSocket;

    public static Socket getSocket() {

        if (mSocket == null) {
            try {

                mSocket = IO.socket(SOCKET_API_URL);
                mSocket.connect();

            } catch (URISyntaxException e) {
                return null;
            }
        }

        return mSocket;
    }

    public static void stopSocket() {
        // The instance is kept, so later getSocket calls return the same disconnected socket.
        mSocket.disconnect();
    }
}
