package app.state;

import androidx.lifecycle.k_2;

/**
 * Has no members of its own; a fresh instance is passed when WidgetListActivity builds its launcher.
 */
public final class SavedStateViewModel extends k_2 {
}
