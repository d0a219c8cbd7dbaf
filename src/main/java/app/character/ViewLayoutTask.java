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
        final SearchListActivity a = activity;
        // Action 0 sizes the list, 1 scrolls the menu to the top, and any other value scrolls it
        // to the bottom.
        switch(action) {
            case 0:
                int listHeight = a.listScroll.getHeight() - a.margin;
                int listItemHeight = a.list1.getChildAt(0).getHeight() + a.margin;

                // A zero result ends the activity instead of dividing by zero below.
                if (listHeight == 0 || listItemHeight == 0) {
                    a.finish();
                    break;
                }
                // リストの表示数を決める。
                a.pageSize = listHeight / listItemHeight;
                // Integer division floors: scroll height 1020, margin 20, first item 180 gives
                // 1000 / 200 = 5; less than one whole item gives 0.
                if (a.pageSize == 0) {
                    Toast.makeText(a, "display to small." , Toast.LENGTH_LONG).show();
                    a.finish();
                    break;
                }

                a.listViews = new View[a.pageSize];
                a.upperSpace.setMinimumHeight(a.menuScroll.getHeight());
                a.scrollThreshold = a.menuList.getHeight() / 2;
                a.populateList(5);
                if (a.pageCount > 1 && ! a.navLayout.isShown()) {
                    ((TextView)a.findViewById(R.id.tv_counter_hide))
                            .setText(String.valueOf(a.pageCount));
                    a.navLayout.setVisibility(View.VISIBLE);
                }
                // Busy state is cleared only on this success path; the earlier finish() exits
                // leave it set.
                a.setBusy(false);
                break;
            default:
                a.menuScroll.smoothScrollTo(0, a.menuScroll.getBottom());
                break;
            case 1:
                a.menuScroll.smoothScrollTo(0, 0);
                break;
        }
    }
}
