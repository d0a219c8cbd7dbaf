package app.character;

import androidx.viewpager2.widget.ViewPager2;

import com.misatec.character.cards.P125435;

public class TabPageListener extends ViewPager2.e_2 {
    public final P125435 host;
    public TabPageListener(P125435 activity) {
        host = activity;
    }

    /**
     * Passes each received position straight to host.updateIndicators.
     */
    @Override
    public void c(int position) {
        host.updateIndicators(position);
    }
}
