/*
 * Runnable for LinkSelectActivity's menu. Here code 0 scrolls to the top and code 1 scrolls to the
 * bottom, the reverse of the other layout tasks. Any other code sizes the spacer above the menu
 * and sets the scroll threshold to half the menu container's height.
 */
package app.character;

import com.misatec.character.cards.LinkSelectActivity;

public final class ScrollPositionTask implements Runnable {
    public final int action;
    public final LinkSelectActivity activity;

    public ScrollPositionTask(LinkSelectActivity activity,
                       int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch(action) {
            default :
                // These reads need a finished layout, so this task has to be posted after the
                // views are measured.
                activity.upperSpace.setMinimumHeight(activity.menuScroll.getHeight());
                activity.scrollThreshold = activity.menuContainer.getHeight() / 2;
                break;
            case 0 :
                activity.menuScroll.smoothScrollTo(0, 0);
                break;
            case 1 :
                activity.menuScroll.smoothScrollTo(0, activity.menuScroll.getBottom());
                break;
        }
    }
}
