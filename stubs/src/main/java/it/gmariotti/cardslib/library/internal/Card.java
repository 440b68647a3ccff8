// Stand-in for the unavailable cardslib library (it.gmariotti.cardslib): a card is an inner
// layout that CardArrayAdapter inflates and hands to setupInnerViewElements to fill.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class Card {

    protected Context mContext;
    protected int mInnerLayout;

    public Card(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public Context getContext() {
        return mContext;
    }

    public int getInnerLayout() {
        return mInnerLayout;
    }

    /**
     * Fills the inflated inner layout. Subclasses bind their data here.
     */
    public void setupInnerViewElements(ViewGroup parent, View view) {
        // The plain card shows its layout as inflated
    }
}
