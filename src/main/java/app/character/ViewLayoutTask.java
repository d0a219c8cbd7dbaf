/*
 * Runnable that either finishes SearchListActivity's result list after layout or scrolls its menu.
 * Code 0 works out how many rows fit on one page, allocates listViews, sizes the menu spacer,
 * fills the list through populateList(5) and reveals the page navigator when there are several
 * pages. Code 1 scrolls the menu to the top, and any other code scrolls it to the bottom.
 */
package app.character;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.misatec.character.cards.SearchListActivity;
import com.misatec.character.cards.R;

public final class ViewLayoutTask implements Runnable {
    public final int action;
    public final SearchListActivity activity;

    public ViewLayoutTask(SearchListActivity activity,
                   int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch(action) {
            case 0:
                // margin is taken once off the viewport and added once per row, so list1 must
                // already have a child. For example, 600px with margin 12 and 84px rows gives 588
                // / 96 = 6 rows.
                int listHeight = activity.listScroll.getHeight() - activity.margin;
                int listItemHeight = activity.list1.getChildAt(0).getHeight() + activity.margin;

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

                // One slot per visible row, so listViews has length pageSize.
                activity.listViews = new View[activity.pageSize];
                activity.upperSpace.setMinimumHeight(activity.menuScroll.getHeight());
                activity.scrollThreshold = activity.menuList.getHeight() / 2;
                activity.populateList(5);
                // The counter text is set to pageCount before the navigator becomes visible.
                // isShown skips this when the navigator already shows, and it is also false while
                // any ancestor is hidden.
                if (activity.pageCount > 1 && ! activity.navLayout.isShown()) {
                    ((TextView)activity.findViewById(R.id.tv_counter_hide))
                            .setText(String.valueOf(activity.pageCount));
                    activity.navLayout.setVisibility(View.VISIBLE);
                }
                // setBusy(false) is reached only on this path, not when an early finish breaks out
                // above.
                activity.setBusy(false);
                break;
            default:
                activity.menuScroll.smoothScrollTo(0, activity.menuScroll.getBottom());
                break;
            case 1:
                activity.menuScroll.smoothScrollTo(0, 0);
                break;
        }
    }
}
