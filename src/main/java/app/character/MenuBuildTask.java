/*
 * Runnable that either completes CardListActivity's list screen after layout or scrolls its menu.
 * Code 0 works out how many cards fit on one page. In mode 0 it also inflates a tappable menu
 * whose entries depend on the card total. It then picks a view mode for populateList and reveals
 * the page navigator when there is more than one page. Code 1 scrolls the menu to the top, and any
 * other code scrolls it to the bottom.
 */
package app.character;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.misatec.character.cards.MyFrameLayout;
import com.misatec.character.cards.CardListActivity;
import com.misatec.character.cards.R;

import java.util.ArrayList;
import java.util.List;

public final class MenuBuildTask implements Runnable {
    public final int action;
    public final CardListActivity activity;

    public MenuBuildTask(CardListActivity activity,
                        int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch(action) {
            case 0 :
                int listHeight = activity.scrollList.getHeight() - activity.padding;
                // Row height is the first child's height plus padding, so layFirstList must hold
                // at least one child. For example, a 900px viewport with padding 10 and 80px rows
                // gives 890 / 90 = 9 cards.
                int listItemHeight = activity.layFirstList.getChildAt(0).getHeight() + activity.padding;

                // A zero row height would make the division below throw, so the activity closes
                // before reaching it.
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

                // One slot per visible card, so cardViews has length pageSize.
                activity.cardViews = new View[activity.pageSize];

                // 選択時のタイトル
                if (activity.mode == 0) {
                    // choice menu name
                    List<String> list = new ArrayList<>();
                    // The settings entry is always present. The second entry appears only when
                    // total > 0 and the third only when total > 1. So a total of 1 gives two
                    // entries, and 0 gives one.
                    list.add(activity.getString(R.string.settings_title2));
                    if (activity.total > 0) list.add(activity.getString(R.string.main2_title2));
                    if (activity.total > 1) list.add(activity.getString(R.string.order_title));
                    // The array is sized from the list, so menuStr always matches the entries
                    // actually added.
                    activity.menuStr = new String[list.size()];
                    list.toArray(activity.menuStr);

                    for (String s : activity.menuStr) {
                        View view = activity.getLayoutInflater().inflate(R.layout.list_menu, activity.layMenu, false);
                        TextView tv = view.findViewById(R.id.item_name);
                        tv.setText(s);
                        activity.applyTextStyle(tv, 0);
                        // The menu_item view must really be a MyFrameLayout, or this cast throws
                        // ClassCastException.
                        FrameLayout childView = (MyFrameLayout) view.findViewById(R.id.menu_item);
                        // The activity is the touch listener for every entry, so it receives all
                        // menu taps.
                        childView.setOnTouchListener(activity);
                        activity.layMenu.addView(childView);
                    }
                    // The first entry becomes the default focus. Its up-focus points at itself, so
                    // pressing up there keeps focus on it.
                    View v = activity.layMenu.getChildAt(0);
                    activity.defaultFocus = v;
                    v.setNextFocusUpId(v.getId());
                    activity.pendingMenuIndex = -1;

                    // The spacer above the menu is made at least as tall as the menu's scroll
                    // viewport. The snap point is half the menu's height.
                    activity.layUpperSpace.setMinimumHeight(activity.scrollMenu.getHeight());
                    activity.menuSnapY = activity.layMenu.getHeight() / 2;
                }

                // Any non-zero mode gives 5. In mode 0, an insertion gives 4 once, and the flag is
                // cleared so the next build uses 0.
                int viewMode = 0;
                if (activity.mode != 0) {
                    viewMode = 5;
                } else if (activity.inserted) {
                    viewMode = 4;
                    activity.inserted = false;
                }
                activity.populateList(viewMode);
                // The navigator appears only for modes 4 and 5 with more than one page. The
                // counter text is set before the navigator becomes visible, and isShown skips this
                // when it already shows.
                if ((viewMode == 5 || viewMode == 4) && activity.pageCount > 1) {
                    if (! activity.layNav.isShown()) {
                        ((TextView) activity.findViewById(R.id.tv_counter_hide)).setText(String.valueOf(activity.pageCount));
                        activity.layNav.setVisibility(View.VISIBLE);
                    }
                }
                // Only the mode-5 path calls setBusy(false).
                if (viewMode == 5)
                    activity.setBusy(false);
                break;
            default :
                activity.scrollMenu.smoothScrollTo(0, activity.scrollMenu.getBottom());
                break;

            case 1 :
                activity.scrollMenu.smoothScrollTo(0, 0);
                break;
        }
    }
}
