/*
 * Stores the index of the ViewPager2 page last selected in ResumeViewerActivity's currentPage, and
 * does nothing else.
 */
package app.character;

import androidx.viewpager2.widget.ViewPager2;

import com.misatec.character.cards.ResumeViewerActivity;

public class PageSelectListener extends ViewPager2.OnPageChangeCallback {
    public final ResumeViewerActivity host;

    public PageSelectListener(ResumeViewerActivity activity) {
        host = activity;
    }

    @Override
    public void onPageSelected(int position) {
        host.currentPage = position;
    }
}
