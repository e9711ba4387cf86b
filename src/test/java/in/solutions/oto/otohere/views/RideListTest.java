/*
 * Robolectric tests of SelectRideList: listing nearby drivers per tab, booking by tap, the model
 * filter dialog, the no-driver case with its offline call button, and promo codes. open starts the
 * screen for a pickup point and waits until loading ends. The helpers read rows by asking the
 * adapter to build each view, and they read messages from the snackbar. The tests share the list
 * field and the global State.filter and State.userStatus, which the filter and promo tests change
 * directly.
 */
package in.solutions.oto.otohere.views;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import in.solutions.oto.otohere.AppTestBase;
import in.solutions.oto.otohere.R;
import in.solutions.oto.otohere.adapters.RideAdapter;
import in.solutions.oto.otohere.ResourceConfigurations.Configuration.State;
import in.solutions.oto.otohere.repository.RideData;

import com.orm.SugarRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RideListTest extends AppTestBase {
    /**
     * Set by open; every helper reads from it, so each test calls open first.
     */
    private SelectRideList list;

    private SelectRideList open(String from) {
        verifiedUser();
        Intent intent = new Intent(app, SelectRideList.class).putExtra("locationFrom", "MG Road").putExtra("locationTo", "Koramangala")
                .putExtra("locationFromLatlang", from).putExtra("locationToLatlang", "12.9352,77.6245");
        list = start(SelectRideList.class, intent);
        // The loading view disappears once the ride fetch has answered. Idling the main looper
        // then runs whatever the answer posted before the rows are read.
        waitFor(() -> list.findViewById(R.id.ride_list_loading).getVisibility() == View.GONE);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private ListView rides() {
        return list.findViewById(R.id.ride_list);
    }

    /** The names shown, row by row. */
    private List<String> shown() {
        List<String> names = new ArrayList<>();
        // Each row is built with a null convertView, so the names come from fresh views whatever
        // was shown before.
        for (int i = 0; i < rides().getAdapter().getCount(); i++)
            names.add(text(rides().getAdapter().getView(i, null, rides()), R.id.driver_name));
        return names;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void tab(int position) {
        TabLayout tabs = list.findViewById(R.id.tabLayout);
        tabs.getTabAt(position).select();
        // Waits for the tab's partner-count message once the tab has been selected.
        waitFor(() -> (list.getString(R.string.no_ride_found) + snackbarText(list)).contains("Partners Found Nearby."));
    }

    private void message(String expected) {
        waitFor(() -> expected.equals(snackbarText(list)));
        // Moves the clock four seconds so this snackbar times out. Without that, the next waitFor
        // could match a message left over from the last answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    @Test
    public void cabsAndAutosNearThePickupAreListedAndATapBooksOne() {
        open("12.9716,77.5946");
        // The first tab lists three drivers at this pickup; row 0 carries the car, rating, ride
        // count and price details.
        assertEquals(List.of("Ravi K.", "Suresh", "Anil"), shown());
        View ravi = rides().getAdapter().getView(0, null, rides());
        assertEquals("Sedan", text(ravi, R.id.car_type));
        assertEquals("KA01AB1001", text(ravi, R.id.car_number));
        assertEquals(4f, ((RatingBar) ravi.findViewById(R.id.vehical_rating)).getRating(), 0);
        assertEquals("120 rides", text(ravi, R.id.rating_desc));
        assertEquals("Rs. 123.00", text(ravi, R.id.approx_cost));
        ((RideAdapter) rides().getAdapter()).drivers.get(1).approx = "";
        assertEquals("a reused card shows no price of its own", "", text(rides().getAdapter().getView(1, ravi, rides()), R.id.approx_cost));

        // Tab 1 holds two other partners, with a price of 77 for Manju.
        tab(1);
        assertEquals("2 Partners Found Nearby.", snackbarText(list));
        assertEquals(List.of("Manju", "Prakash"), shown());
        assertEquals("Rs. 77.00", text(rides().getAdapter().getView(0, null, rides()), R.id.approx_cost));

        // Booking the second row stores a RideData record. It holds the full driver name, though
        // the list shows a short one, the bare fare "77", and a four-digit otp.
        rides().getAdapter().getView(1, null, rides()).performClick();
        Intent ongoing = nextStarted(OnGoingRide.class);
        assertEquals("12.9352,77.6245", ongoing.getStringExtra("locationToLatlang"));
        RideData stored = SugarRecord.listAll(RideData.class).get(0);
        assertEquals("Prakash N", stored.driver_name);
        assertEquals("MG Road", stored._from);
        assertEquals("77", stored.approx);
        assertTrue(stored.otp.matches("\\d{4}"));
    }

    /** Opens the filter dialog and lays out its model pills. */
    private RecyclerView filterTypes() {
        // The RecyclerView creates no child views until it is measured and laid out, and
        // getChildAt needs those children.
        list.findViewById(R.id.filter_fab).performClick();
        RecyclerView types = ShadowDialog.getLatestDialog().findViewById(R.id.type_list_filter);
        types.measure(0, 0);
        types.layout(0, 0, 1000, 100);
        return types;
    }

    @Test
    public void filterLeavesOneModelAndAllBringsTheRestBack() {
        open("12.9716,77.5946");
        RecyclerView types = filterTypes();
        // Four pills: "All" at position 0, and the models after it.
        assertEquals(4, types.getAdapter().getItemCount());
        // Pill 3 is the model that only Anil's row has, so after saving, one row is left.
        types.getChildAt(3).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_filter_save).performClick();
        waitFor(() -> shown().equals(List.of("Anil")));

        // Choosing pill 0 resets the type list to just "All", and saving brings back all three
        // rows.
        filterTypes().getChildAt(0).performClick();
        assertEquals(List.of("All"), State.filter.type);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_filter_save).performClick();
        waitFor(() -> shown().size() == 3);
    }

    @Test
    public void pillReboundForAnotherModelIsNotTakenForAll() {
        open("12.9716,77.5946");
        // Starts the filter at "All" alone.
        State.filter.type.clear();
        State.filter.type.add("All");
        RecyclerView types = filterTypes();
        View reused = types.getChildAt(0);
        // As a scroll does when it reuses the "All" pill's view for the last model.
        ((RecyclerView.Adapter) types.getAdapter()).onBindViewHolder(types.getChildViewHolder(reused), 3);
        // Two clicks toggle pill 1 on and off again. The filter is back to "All", yet the rebound
        // view must not be highlighted as "All".
        types.getChildAt(1).performClick();
        types.getChildAt(1).performClick();
        assertEquals(List.of("All"), State.filter.type);
        assertEquals(list.getResources().getColor(R.color.cardview_light_background),
                ((CardView) reused).getCardBackgroundColor().getDefaultColor());
    }

    @Test
    public void noDriverNearShowsTheFareAndTheOfflineCallButton() {
        // No driver serves this pickup. The screen shows the not-found card, the offline booking
        // card and a fare dialog giving the distance to the drop point.
        open("28.6139,77.2090");
        assertEquals(View.VISIBLE, list.findViewById(R.id.ride_not_found).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.offline_book_card).getVisibility());
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog fare = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Distance: 1743.9 km\n", text(fare.getWindow().getDecorView(), android.R.id.message));
        list.findViewById(R.id.call_offline_btn).performClick();
        assertEquals("tel:05550100100", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void promoCodeAnswers() {
        open("12.9716,77.5946");
        EditText code = list.findViewById(R.id.promo_code_text);
        // Pairs of code and expected message, one for each way the server refuses a code.
        String[][] answers = {{"NOPE1", "Promo code NOPE1 not found."}, {"DIWALI15", "DIWALI15 expired."},
                {"FIRSTRIDE", "Promo code FIRSTRIDE already used."}};
        for (String[] answer : answers) {
            code.setText(answer[0]);
            list.findViewById(R.id.apply_promocode_btn).performClick();
            message(answer[1]);
        }
        // With the phone changed to "12345", the apply call fails and the screen reports an error
        // instead of a refusal.
        State.userStatus.phone = "12345";
        code.setText("WELCOME20");
        list.findViewById(R.id.apply_promocode_btn).performClick();
        message("unable to apply promo code WELCOME20, encountered an error.");

        // The field still holds WELCOME20, so restoring the test phone lets the same click apply
        // it. The promo details are then shown and the code is stored on the user.
        State.userStatus.phone = PHONE;
        list.findViewById(R.id.apply_promocode_btn).performClick();
        waitFor(() -> list.findViewById(R.id.promo_entered).getVisibility() == View.VISIBLE);
        assertEquals("Promo code WELCOME20 applied.", text(list.getWindow().getDecorView(), R.id.promo_details));
        assertEquals("WELCOME20", State.userStatus.currentPromocode);
    }
}
