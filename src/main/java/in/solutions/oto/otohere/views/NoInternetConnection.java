package in.solutions.oto.otohere.views;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import in.solutions.oto.otohere.R;
import in.solutions.oto.otohere.utils.NetworkTools;

public class NoInternetConnection extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet_connection);
        // Polls every 3 seconds off the UI thread and finishes this screen on the UI thread once
        // the network is back. Polling ends when the screen is gone.
        new Thread(()-> {
            boolean con = false;
            while (!con && !isDestroyed()) {
                try {
                    con = NetworkTools.isNetworkAvailable(this);
                    if(con) {
                        runOnUiThread(this::finish);
                        // con is now true, so the loop exits without sleeping.
                        continue;
                    }
                    Thread.sleep(3000);

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception stops polling and leaves this screen open.
                    break;
                }
            }

        }).start();
    }
}
