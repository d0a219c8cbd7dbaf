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
        final CardListActivity a = activity;
        // Action 0 builds the list and menu, 1 scrolls the menu to the top, and any other value
        // scrolls it to the bottom.
        switch(action) {
            case 0 :
                int listHeight = a.scrollList.getHeight() - a.padding;
                int listItemHeight = a.layFirstList.getChildAt(0).getHeight() + a.padding;

                // A zero result ends the activity instead of dividing by zero.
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

                // 選択時のタイトル
                if (a.mode == 0) {
                    // choice menu name
                    List<String> list = new ArrayList<>();
                    // The settings entry is always added, so the menu has one to three items and
                    // child 0 exists below.
                    list.add(a.getString(R.string.settings_title2));
                    if (a.total > 0) list.add(a.getString(R.string.main2_title2));
                    if (a.total > 1) list.add(a.getString(R.string.order_title));
                    a.menuStr = new String[list.size()];
                    list.toArray(a.menuStr);

                    for (String s : a.menuStr) {
                        View view = a.getLayoutInflater().inflate(R.layout.list_menu, a.layMenu, false);
                        TextView tv = view.findViewById(R.id.item_name);
                        tv.setText(s);
                        a.applyTextStyle(tv, 0);
                        FrameLayout childView = (MyFrameLayout) view.findViewById(R.id.menu_item);
                        childView.setOnTouchListener(a);
                        a.layMenu.addView(childView);
                    }
                    View v = a.layMenu.getChildAt(0);
                    a.defaultFocus = v;
                    // Pointing up-focus at itself keeps focus from leaving the first menu item
                    // upward.
                    v.setNextFocusUpId(v.getId());
                    a.pendingMenuIndex = -1;

                    a.layUpperSpace.setMinimumHeight(a.scrollMenu.getHeight());
                    a.menuSnapY = a.layMenu.getHeight() / 2;
                }

                int viewMode = 0;
                // A non-zero mode uses view mode 5; otherwise a pending insert uses 4 once and
                // clears the flag, else 0.
                if (a.mode != 0) {
                    viewMode = 5;
                } else if (a.inserted) {
                    viewMode = 4;
                    a.inserted = false;
                }
                a.populateList(viewMode);
                // The page counter appears only in view modes 4 and 5, and only with more than one
                // page.
                if ((viewMode == 5 || viewMode == 4) && a.pageCount > 1) {
                    if (! a.layNav.isShown()) {
                        ((TextView) a.findViewById(R.id.tv_counter_hide)).setText(String.valueOf(a.pageCount));
                        a.layNav.setVisibility(View.VISIBLE);
                    }
                }
                // Busy state is cleared only for view mode 5.
                if (viewMode == 5)
                    a.setBusy(false);
                break;
            default :
                a.scrollMenu.smoothScrollTo(0, a.scrollMenu.getBottom());
                break;

            case 1 :
                a.scrollMenu.smoothScrollTo(0, 0);
                break;
        }
    }
}
