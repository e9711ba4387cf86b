/*
 * Shows a list of Driver objects as driver cards with name, vehicle, rating, ride count and
 * approximate price. Tapping a card hands that driver to the hosting context, which must implement
 * driverViewClickListner.
 */
package in.solutions.oto.otohere.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.TextView;

import in.solutions.oto.otohere.R;
import in.solutions.oto.otohere.entity.Driver;

import java.util.ArrayList;

public class RideAdapter extends BaseAdapter {
    Context context;
    public ArrayList<Driver> drivers;

    LayoutInflater inflater;

    public RideAdapter(Context context, ArrayList<Driver> drivers) {
        this.drivers = drivers;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return drivers.size();
    }

    @Override
    public Driver getItem(int i) {
        return drivers.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id comes from the license's hash, so two drivers with equal licenses share an id.
        return drivers.get(i).license.hashCode();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {


        // A new Holder is made on every call and the views are looked up again, even on a recycled
        // card.
        final Holder holder = new Holder();
        if (view == null) {
            view = inflater.inflate(R.layout.vehical_item_card, null);
        }

        holder.car_number = view.findViewById(R.id.car_number);
        holder.car_type = view.findViewById(R.id.car_type);
        holder.ratingBar = view.findViewById(R.id.vehical_rating);
        holder.driver_name = view.findViewById(R.id.driver_name);
        holder.raitingInfo = view.findViewById(R.id.rating_desc);
        holder.approx = view.findViewById(R.id.approx_cost);

        holder.driver = drivers.get(i);

        // Only the text before the first '#' is shown, trimmed, so "A B#12" shows as "A B".
        holder.driver_name.setText(holder.driver.full_name.split("#")[0].trim());
        holder.car_type.setText(holder.driver.vehicle.model);
        holder.car_number.setText(holder.driver.vehicle.number_plate);
        holder.ratingBar.setRating(holder.driver.vehicle.rating);
        holder.raitingInfo.setText(holder.driver.vehicle.rides + " rides");

        // The price shows only when it is non-empty, e.g. "120" becomes "Rs. 120.00"; a reused
        // card shows no price for a driver without one.
        if(!holder.driver.approx.equals(""))
            holder.approx.setText("Rs. " + holder.driver.approx + ".00");
        else holder.approx.setText("");

        // The position is stored under the car_number key, and the click listener reads it back to
        // find the driver it opens.
        view.setTag(R.id.car_number, i);
        // The cast throws ClassCastException if the context passed to the constructor does not
        // implement driverViewClickListner.
        view.setOnClickListener(view1 -> ((driverViewClickListner)context).onClickOfDriverListItem(drivers.get((int) view1.getTag(R.id.car_number))));

        return view;
    }
    public interface driverViewClickListner{
        void onClickOfDriverListItem(Driver driver);
    }

    public class Holder {
        TextView car_number;
        TextView car_type;
        TextView driver_name;
        TextView raitingInfo;
        TextView approx;
        RatingBar ratingBar;
        CheckBox select;
        Driver driver;
    }
}
