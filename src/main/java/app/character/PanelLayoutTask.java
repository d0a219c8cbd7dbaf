/*
 * Runnable for layout-dependent work on WriteActivity. Code 0 sizes the menu spacer, sets the
 * scroll threshold to half the menu's height and sizes a bottom spacer. Code 1 scrolls the menu to
 * the top, and any other code scrolls it to the bottom.
 */
package app.character;

import com.misatec.character.cards.R;
import com.misatec.character.cards.WriteActivity;

public final class PanelLayoutTask implements Runnable {
    public final int action;
    public final WriteActivity activity;

    public PanelLayoutTask(WriteActivity activity,
                    int action) {
        this.action = action;
        this.activity = activity;
    }
    @Override
    public final void run() {
        switch(action) {
            case 0 :
                activity.upperSpace.setMinimumHeight(activity.menuScroll.getHeight());
                activity.scrollThreshold = activity.menuLayout.getHeight() / 2;

                // The bottom_margin view gets at least the height of listScroll's viewport, which
                // is only known after layout.
                activity.findViewById(R.id.bottom_margin).setMinimumHeight(activity.listScroll.getHeight());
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
