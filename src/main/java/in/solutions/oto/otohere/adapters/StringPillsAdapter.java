/*
 * Shows a list of strings as toggle pills in a RecyclerView and writes the picks into a shared
 * static filter set: State.filter.type when type is true, State.filter.facilities otherwise. The
 * pill at position 0 is treated as "All" and works alone: picking it clears the other picks,
 * picking anything else clears it, and an empty set gets "All" back. The pills list maps each
 * position to its bound holder, so a tap can restyle pills other than the one tapped. Each pill's
 * checked state is kept as the view tag R.string.pill_checked.
 */
package in.solutions.oto.otohere.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.solutions.oto.otohere.R;
import in.solutions.oto.otohere.ResourceConfigurations.Configuration.State;

import java.util.ArrayList;
import java.util.List;

public class StringPillsAdapter extends RecyclerView.Adapter<StringPillsAdapter.ItemRowHolder> {

    private ArrayList<String> dataList;
    private Context mContext;
    /**
     * Chooses the set this adapter edits and reads: true for State.filter.type, false for
     * State.filter.facilities.
     */
    private boolean type;
    /**
     * The holder bound at each adapter position, or null where none is. Resets and pills.get(0)
     * take the first entry as the "All" pill.
     */
    private ArrayList<StringPillsAdapter.ItemRowHolder> pills;

    public StringPillsAdapter(Context context, ArrayList<String> dataList, boolean type) {
        this.dataList = dataList;
        this.mContext = context;
        this.type = type;
        pills = new ArrayList<>();
    }

    @Override
    public StringPillsAdapter.ItemRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_pills, null);
        return new StringPillsAdapter.ItemRowHolder(v);
    }

    @Override
    public void onBindViewHolder(final StringPillsAdapter.ItemRowHolder itemRowHolder, int i) {
        // Stored at its adapter position; a holder bound again elsewhere leaves its old place.
        if (pills.indexOf(itemRowHolder) != -1) pills.set(pills.indexOf(itemRowHolder), null);
        while (pills.size() <= i) pills.add(null);
        pills.set(i, itemRowHolder);
        itemRowHolder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int color;
                int	textColor;
                // A missing tag counts as unchecked, so the first tap on a freshly bound pill
                // selects it.
                if (v.getTag(R.string.pill_checked) == null || v.getTag(R.string.pill_checked).equals(false)) {
                    v.setTag(R.string.pill_checked, true);
                    String s = itemRowHolder.itemTitle.getText().toString();


                    // Selecting a pill removes "All" and unstyles pill 0. Choosing "All" also
                    // unstyles every other pill and empties the set before "All" is added back.
                    // Example: the set is {All} and the user taps "X", so the set becomes {X} and
                    // pill 0 turns light.
                    if (!type) {
                        State.filter.facilities.remove("All");
                        ResetView(pills.subList(0, 1));

                        if (s.equals("All")) {
                            ResetView(pills.subList(1, pills.size()));
                            State.filter.facilities.clear();
                        }
                        State.filter.facilities.add(s);
                    } else {
                        State.filter.type.remove("All");
                        ResetView(pills.subList(0, 1));

                        if (s.equals("All")) {
                            ResetView(pills.subList(1, pills.size()));
                            State.filter.type.clear();
                        }
                        State.filter.type.add(s);
                    }
                    color = R.color.colorPrimary;
                    textColor = R.color.TextColor;
                } else {
                    // Deselecting removes the pill's own title text from whichever set this
                    // adapter edits.
                    if (type) State.filter.type.remove(itemRowHolder.itemTitle.getText().toString());
                    else State.filter.facilities.remove(itemRowHolder.itemTitle.getText().toString());
                    color = R.color.cardview_light_background;
                    v.setTag(R.string.pill_checked, false);
                    textColor = R.color.colorPrimary;
                }


                // Each set that ends up empty gets "All" back. Either case resets every pill of
                // this adapter and then gives pill 0 the selected colours.
                if (State.filter.facilities.size() == 0) {
                    State.filter.facilities.add("All");
                    ResetView(pills);
                    if (pills.get(0) != null) {
                        ((CardView) pills.get(0).root).setCardBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary));
                        pills.get(0).itemTitle.setTextColor(mContext.getResources().getColor(R.color.TextColor));
                    }
                }
                if (State.filter.type.size() == 0) {
                    State.filter.type.add("All");
                    ResetView(pills);
                    if (pills.get(0) != null) {
                        ((CardView) pills.get(0).root).setCardBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary));
                        pills.get(0).itemTitle.setTextColor(mContext.getResources().getColor(R.color.TextColor));
                    }
                }
                // A tap on the "All" pill always leaves its set as "All", so it stays selected.
                if (pills.get(0) == itemRowHolder) {
                    v.setTag(R.string.pill_checked, true);
                    color = R.color.colorPrimary;
                    textColor = R.color.TextColor;
                }

                ((CardView) v).setCardBackgroundColor(mContext.getResources().getColor(color));
                itemRowHolder.itemTitle.setTextColor(mContext.getResources().getColor(textColor));

            }
        });
        // The text is set first and then styled from set membership, so a recycled holder shows
        // the current state and not its previous pill's state.
        itemRowHolder.itemTitle.setText(dataList.get(i));
        RefreshView(itemRowHolder, dataList.get(i));
    }

    /**
     * Gives each holder the unchecked tag and light colours, and skips null slots for positions
     * never bound. It does not change the filter sets.
     */
    private void ResetView(List<ItemRowHolder> subList) {
        for (int i = 0; i < subList.size(); i++) {
            ItemRowHolder holder = subList.get(i);
            if (holder == null) continue;

            holder.root.setTag(R.string.pill_checked, false);

            ((CardView) holder.root).setCardBackgroundColor(mContext.getResources().getColor(R.color.cardview_light_background));
            holder.itemTitle.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
        }

    }

    /**
     * Derives the tag and colours only from whether s is in the chosen set. Example: with type
     * false and facilities {All}, only the pill titled "All" is drawn as selected.
     */
    private void RefreshView(ItemRowHolder holder, String s) {
        int color;
        int textColor;
        if (type) {
            if (!State.filter.type.contains(s)) {
                holder.root.setTag(R.string.pill_checked, false);
                color = R.color.cardview_light_background;
                textColor = R.color.colorPrimary;
            } else {
                holder.root.setTag(R.string.pill_checked, true);
                color = R.color.colorPrimary;
                textColor = R.color.TextColor;
            }
        } else {
            if (!State.filter.facilities.contains(s)) {
                holder.root.setTag(R.string.pill_checked, false);
                color = R.color.cardview_light_background;
                textColor = R.color.colorPrimary;
            } else {
                holder.root.setTag(R.string.pill_checked, true);
                color = R.color.colorPrimary;
                textColor = R.color.TextColor;
            }

        }

        ((CardView) holder.root).setCardBackgroundColor(mContext.getResources().getColor(color));
        holder.itemTitle.setTextColor(mContext.getResources().getColor(textColor));
    }

    @Override
    public int getItemCount() {
        // A null dataList gives zero items instead of an exception.
        return (null != dataList ? dataList.size() : 0);
    }

    /**
     * Holds the inflated root, which other code casts to CardView, so the filter_pills layout root
     * must be a CardView. It also holds the filter_key text view.
     */
    public class ItemRowHolder extends RecyclerView.ViewHolder {
        protected View root;
        protected TextView itemTitle;

        public ItemRowHolder(View view) {
            super(view);
            root = view;
            this.itemTitle = view.findViewById(R.id.filter_key);
        }
    }
}
