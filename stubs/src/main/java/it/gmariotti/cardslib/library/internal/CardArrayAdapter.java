// Stand-in for the unavailable cardslib library (it.gmariotti.cardslib): an ArrayAdapter of cards
// that shows each card's inner layout and lets the card fill it.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class CardArrayAdapter extends ArrayAdapter<Card> {

    public CardArrayAdapter(Context context, List<Card> cards) {
        super(context, 0, cards);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Card card = getItem(position);
        View view = convertView;
        // A recycled view is reused only for a card with the same inner layout
        if (view == null || !Integer.valueOf(card.getInnerLayout()).equals(view.getTag())) {
            view = LayoutInflater.from(getContext()).inflate(card.getInnerLayout(), parent, false);
            view.setTag(card.getInnerLayout());
        }
        card.setupInnerViewElements(parent, view);
        return view;
    }
}
