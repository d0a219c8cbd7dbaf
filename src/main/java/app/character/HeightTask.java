/*
 * Runnable posted with an action code to do layout-dependent work on a CharacterReadActivity. Code
 * 0 sizes the spacer above the menu and sets the scroll threshold, code 1 scrolls the menu to the
 * top, and any other code scrolls it to the bottom.
 */
package app.character;

import com.misatec.character.cards.CharacterReadActivity;

public final class HeightTask implements Runnable {

    public final int action;
    public final CharacterReadActivity activity;

    public HeightTask(CharacterReadActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch(action) {
            case 0 :
                activity.upperSpace.setMinimumHeight(activity.menuScroll.getHeight());
                // The threshold is half the menu list's height, so a 300px list gives 150.
                activity.scrollThreshold = activity.menuList.getHeight() / 2;
                break;

            // Although default is written before case 1, it only catches codes that have no case
            // of their own.
            default :
                activity.menuScroll.smoothScrollTo(0, activity.menuScroll.getBottom());
                break;

            case 1 :
                activity.menuScroll.smoothScrollTo(0, 0);
                break;
        }
    }
}
