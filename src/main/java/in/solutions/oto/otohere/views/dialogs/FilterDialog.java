/*
 * Builds a non-cancelable filter sheet pinned to the bottom of the screen, with two horizontal
 * pill lists filled from Seed facilities and types. Pressing save starts the host activity's
 * onFilter on a new thread and dismisses the sheet. The host must be a SelectRideList, or the cast
 * in the save handler fails.
 */
package in.solutions.oto.otohere.views.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import in.solutions.oto.otohere.R;
import in.solutions.oto.otohere.ResourceConfigurations.Configuration.Seed;
import in.solutions.oto.otohere.adapters.StringPillsAdapter;
import in.solutions.oto.otohere.utils.Animations;
import in.solutions.oto.otohere.views.SelectRideList;

public class FilterDialog {
    public void showDialog(final Activity activity){
        final Dialog dialog = new Dialog(activity);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back press and outside touches won't close it, so the save button is the only way out.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.filter_dialog);

        Window window = dialog.getWindow();

        WindowManager.LayoutParams wlp = window.getAttributes();
        // A transparent window background lets the layout's own card shape show instead of the
        // default dialog frame.
        window.setBackgroundDrawableResource(R.color.pureTransparent);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Gravity only takes effect once the changed attributes are written back by setAttributes
        // below.
        wlp.gravity = Gravity.BOTTOM;
        window.setAttributes(wlp);

        final Button dialog_filter_save = dialog.findViewById(R.id.dialog_filter_save);
        final View d_card = dialog.findViewById(R.id.d_card);
        final RecyclerView facilityList = dialog.findViewById(R.id.facility_list_filter);
        final RecyclerView typeList = dialog.findViewById(R.id.type_list_filter);
        facilityList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        typeList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        facilityList.setAdapter(new StringPillsAdapter(activity, Seed.facilities, false));
        typeList.setAdapter(new StringPillsAdapter(activity, Seed.types, true));

        dialog_filter_save.setOnClickListener(view -> {
            // onFilter runs off the main thread, and dismiss does not wait for it to finish.
            new Thread(() -> ((SelectRideList) activity).onFilter()).start();
            dialog.dismiss();
        });

        // If the activity's root view isn't shown, the dialog is built but never displayed.
        if(activity.getWindow().getDecorView().getRootView().isShown()) {
            dialog.show();
            // The card slides up from the bottom over 300 ms, matching the bottom gravity set
            // above.
            Animations.Instance(activity).ShowView(d_card, Animations.SLIDE.BOTTOM, 300L);
        }
    }
}
