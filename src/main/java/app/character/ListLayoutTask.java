/*
 * Runnable that either finishes MainActivity's list setup after layout or scrolls its menu. Code 0
 * works out how many cards fit on one page, allocates cardViews for them, sizes the menu spacer
 * and shows the first page. Code 1 scrolls the menu to the top, and any other code scrolls it to
 * the bottom. Code 0 must run after layout, because getHeight returns 0 before then.
 */
package app.character;

import android.view.View;
import android.widget.Toast;

import com.misatec.character.cards.MainActivity;

public final class ListLayoutTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public ListLayoutTask(MainActivity activity,
                   int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch(action) {
            case 0 :
                // margin is taken once off the viewport and added once to each row. For example, a
                // 1000px scroll with margin 20 and 100px rows gives 980 / 120 = 8 rows. listFirst
                // must already have a child.
                int listHeight = activity.listScroll.getHeight() - activity.margin;
                int listItemHeight = activity.listFirst.getChildAt(0).getHeight() + activity.margin;

                // A zero row height would make the division below throw, so the activity closes
                // instead.
                if (listHeight == 0 || listItemHeight == 0) {
                    activity.finish();
                    break;
                }
                // リストの表示数を決める。
                activity.pageSize = listHeight / listItemHeight;
                if (activity.pageSize == 0) {
                    Toast.makeText(activity, "display to small." , Toast.LENGTH_LONG).show();
                    activity.finish();
                    break;
                }

                activity.cardViews = new View[activity.pageSize];
                activity.upperSpace.setMinimumHeight(activity.menuScroll.getHeight());
                activity.scrollThreshold = activity.menuLayout.getHeight() / 2;
                // If a resume asked for a refresh, showPage gets 4 instead of 0, and the flag is
                // cleared so that the next layout pass uses 0.
                activity.showPage(activity.refreshOnResume ? 4 : 0);
                activity.refreshOnResume = false;
                break;
            default :
                activity.menuScroll.smoothScrollTo(0, activity.menuScroll.getBottom());
                break;

            case 1 :
                activity.menuScroll.smoothScrollTo(0, 0);
                break;
        }
    }
}
