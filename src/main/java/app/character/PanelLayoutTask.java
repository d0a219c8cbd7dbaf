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
        final WriteActivity a = activity;
        // 0 updates the spacer heights, 1 scrolls the menu to the top, and other values scroll it
        // to the bottom.
        switch(action) {
            case 0 :
                a.upperSpace.setMinimumHeight(a.menuScroll.getHeight());
                a.scrollThreshold = a.menuLayout.getHeight() / 2;

                // Makes bottom_margin at least as tall as the visible list area.
                a.findViewById(R.id.bottom_margin).setMinimumHeight(a.listScroll.getHeight());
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
