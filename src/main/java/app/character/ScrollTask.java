/*
 * Runnable for ImageRegisterActivity's menu. Code 0 sizes the spacer above the menu to the scroll
 * viewport and sets the threshold to half the menu list's height. Code 1 scrolls to the top, and
 * any other code scrolls to the bottom.
 */
package app.character;

import com.misatec.character.cards.ImageRegisterActivity;

public final class ScrollTask implements Runnable {
    public final int action;
    public final ImageRegisterActivity activity;

    public ScrollTask(ImageRegisterActivity activity,
               int action) {
        this.action = action;
        this.activity = activity;
    }
    @Override
    public final void run() {
        switch(action) {
            case 0 :
                activity.upperSpace.setMinimumHeight(activity.menuScroll.getHeight());
                activity.scrollThreshold = activity.menuList.getHeight() / 2;
                break;
            // Default is written before case 1 but only catches codes that have no case of their
            // own.
            default :
                activity.menuScroll.smoothScrollTo(0, activity.menuScroll.getBottom());
                break;

            case 1 :
                activity.menuScroll.smoothScrollTo(0, 0);
                break;
        }
    }
}
