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
        final MainActivity a = activity;
        // 0 sizes the list, 1 scrolls the menu to the top, and any other value scrolls it to the
        // bottom.
        switch(action) {
            case 0 :
                int listHeight = a.listScroll.getHeight() - a.margin;
                int listItemHeight = a.listFirst.getChildAt(0).getHeight() + a.margin;

                // A zero result ends the activity instead of dividing by zero below.
                if (listHeight == 0 || listItemHeight == 0) {
                    a.finish();
                    break;
                }
                // リストの表示数を決める。
                a.pageSize = listHeight / listItemHeight;
                if (a.pageSize == 0) {
                    Toast.makeText(a, "display to small." , Toast.LENGTH_LONG).show();
                    a.finish();
                    break;
                }

                a.cardViews = new View[a.pageSize];
                a.upperSpace.setMinimumHeight(a.menuScroll.getHeight());
                a.scrollThreshold = a.menuLayout.getHeight() / 2;
                // Unlike ViewLayoutTask, this path neither shows the page counter nor clears busy
                // state.
                a.showPage(a.refreshOnResume ? 4 : 0);
                a.refreshOnResume = false;
                break;
            default :
                a.menuScroll.smoothScrollTo(0, a.menuScroll.getBottom());
                break;

            case 1 :
                a.menuScroll.smoothScrollTo(0, 0);
                break;
        }
    }
}
