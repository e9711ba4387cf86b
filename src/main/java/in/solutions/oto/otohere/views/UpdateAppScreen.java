package in.solutions.oto.otohere.views;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import in.solutions.oto.otohere.R;

/**
 * Shown by the splash when the server's version differs from app_version: asks the user to update.
 */
public class UpdateAppScreen extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_app_screen);
    }
}
