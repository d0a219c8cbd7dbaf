package app.character;

import android.widget.ScrollView;

import com.misatec.character.cards.ScrollingScreen;

/**
 * kind picks the action. 0 scrolls to the top and 1 to the bottom, 2 brings listLayout's top into
 * listScroll, and any other value sizes the content.
 */
public final class ScrollRunnable implements Runnable {
    public final int kind;
    public final ScrollingScreen screen;

    public ScrollRunnable(ScrollingScreen scrollingScreen, int kind) {
        this.kind = kind;
        this.screen = scrollingScreen;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.screen.menuScroll.smoothScrollTo(0, 0);
                return;
            case 1: {
                ScrollView scrollView = this.screen.menuScroll;
                // smoothScrollTo clamps its target, so a value past the end still stops at the
                // last scroll position.
                scrollView.smoothScrollTo(0, scrollView.getBottom());
                return;
            }
            case 2: {
                ScrollingScreen screen = this.screen;
                screen.listScroll.smoothScrollTo(0, screen.listLayout.getTop());
                return;
            }
            default: {
                ScrollingScreen screen = this.screen;
                // The content is made at least as tall as the scroll view. scrollThreshold uses integer
                // division, so a 1081-pixel root gives 540.
                screen.upperSpace.setMinimumHeight(screen.menuScroll.getHeight());
                screen.scrollThreshold = screen.menuLayout.getHeight() / 2;
                return;
            }
        }
    }
}
