/*
 * Shows a location search field and fills it with the "searchStart" text from the starting intent.
 * When that text is the "Set Drop Point" prompt, the field keeps whatever the layout gives it.
 */
package in.solutions.oto.otohere.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import in.solutions.oto.otohere.R;

public class SearchableActivity extends Activity {
    private EditText search;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_location);
        search = findViewById(R.id.search_keyword);
        Intent intent = getIntent();
        String msg=intent.getStringExtra("searchStart");
        if (!msg.equals("Set Drop Point")) {
            // Pre-fill the field with the current location text
            search.setText(msg);
        }

    }




}
