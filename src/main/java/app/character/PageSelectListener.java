package app.character;

import androidx.viewpager2.widget.ViewPager2;

import com.misatec.character.cards.D112212;

public class PageSelectListener extends ViewPager2.e_2 {
    public final D112212 host;

    public PageSelectListener(D112212 activity) {
        host = activity;
    }

    /**
     * Stores each position it receives in host.currentPage and does nothing else.
     */
    @Override
    public void c(int position) {
        host.currentPage = position;
    }
}
