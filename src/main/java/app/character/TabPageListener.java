/*
 * Passes each newly selected ViewPager2 page index to WorkPagerActivity.updateIndicators.
 */
package app.character;

import androidx.viewpager2.widget.ViewPager2;

import com.misatec.character.cards.WorkPagerActivity;

public class TabPageListener extends ViewPager2.OnPageChangeCallback {
    public final WorkPagerActivity host;
    public TabPageListener(WorkPagerActivity activity) {
        host = activity;
    }

    @Override
    public void onPageSelected(int position) {
        host.updateIndicators(position);
    }
}
