/*
 * Keeps the host's tabIndex equal to the selected ViewPager2 page and, unless the host's
 * isCemetery flag is set, swaps the icon of its second action button so that it matches that page.
 */
package app.character;

import androidx.viewpager2.widget.ViewPager2;

import com.misatec.character.cards.R;
import com.misatec.character.cards.CharacterReadActivity;

public class BottomPageListener extends ViewPager2.OnPageChangeCallback {
    public final CharacterReadActivity host;

    public BottomPageListener(CharacterReadActivity activity) {
        host = activity;
    }

    @Override
    public void onPageSelected(int position) {
        host.tabIndex = position;
        if (!host.isCemetery) {
            int resource;
            // Page 2 gets the work icon only while workNumber is 0 or more. Otherwise page 2 falls
            // through to the image icon, as do page 0 and every other index. For example,
            // workNumber -1 with position 2 gives fab_img_image.
            if (host.workNumber > -1 && position == 2) {
                resource = R.drawable.fab_img_work;
            } else if (position == 1) {
                resource = R.drawable.fab_img_link;
            } else {
                resource = R.drawable.fab_img_image;
            }
            host.actionButtons[1].setImageDrawable(host.getDrawable(resource));
        }
    }
}
