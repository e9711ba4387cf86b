/*
 * Covers three smaller flows: the no-connection screen that a failed request opens and that closes
 * itself once the network returns, the starting text of the search screen, and the lifetime of the
 * shared socket from OldSocketService.
 */
package in.solutions.oto.otohere;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.github.nkzawa.socketio.client.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import in.solutions.oto.otohere.Services.OldSocketService;
import in.solutions.oto.otohere.views.NoInternetConnection;
import in.solutions.oto.otohere.views.OnGoingRide;
import in.solutions.oto.otohere.views.SearchableActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoConnectionSearchAndSocketTest extends AppTestBase {

    @Test
    public void failedRequestWithNoNetworkOpensTheScreenThatClosesOnceItIsBack() {
        storedRide(0);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No network and a stopped server together, so the ongoing-ride screen's first request
        // fails while isNetworkAvailable is false, and the app opens NoInternetConnection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        server.stop();
        start(OnGoingRide.class, new Intent(app, OnGoingRide.class));
        Intent offline = nextStarted(NoInternetConnection.class);

        // The screen is started from the intent the app sent. waitFor keeps idling the main
        // looper, so the screen must notice the restored network and finish within 10 s.
        NoInternetConnection screen = start(NoInternetConnection.class, offline);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        waitFor(screen::isFinishing);
    }

    /**
     * Returns what the search field holds right after SearchableActivity starts with the given
     * searchStart extra.
     */
    private String searchField(String searchStart) {
        SearchableActivity search = start(SearchableActivity.class, new Intent(app, SearchableActivity.class).putExtra("searchStart", searchStart));
        return ((EditText) search.findViewById(R.id.search_keyword)).getText().toString();
    }

    @Test
    public void searchScreenStartsFromTheGivenTextButNotFromTheDropPlaceholder() {
        assertEquals("MG Road", searchField("MG Road"));
        // The drop-point placeholder is not carried into the field; it starts empty.
        assertEquals("", searchField("Set Drop Point"));
    }

    @Test
    public void oneSharedSocketIsMadeOnFirstUseAndDisconnectedByStop() {
        // getSocket makes the socket on its first call and returns that same instance afterwards.
        // stopSocket disconnects it but keeps it, so a later getSocket hands back the disconnected
        // socket.
        Socket socket = OldSocketService.getSocket();
        assertNotNull(socket);
        assertSame(socket, OldSocketService.getSocket());
        OldSocketService.stopSocket();
        assertFalse(socket.connected());
        assertSame(socket, OldSocketService.getSocket());
    }
}
