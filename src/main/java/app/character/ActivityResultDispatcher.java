/*
 * Routes the result of a launched activity back to the screen that launched it, choosing the
 * branch by kind. Each branch casts target to its own activity class and checks the result code
 * and data. It then reads the intent's command extra and either sets flags on that activity, such
 * as restartOnResume or needsRefresh, or updates its state and views straight away. Kinds 0 to 11
 * each name one activity class, and every other value goes to the CharacterReadActivity branch.
 * The only state is the two final fields set in the constructor, so one instance serves one target
 * for its whole life.
 */
package app.character;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.misatec.character.cards.WidgetListActivity;
import com.misatec.character.cards.SettingsActivity;
import com.misatec.character.cards.ResumeSettingsActivity;
import com.misatec.character.cards.CharacterImageListActivity;
import com.misatec.character.cards.MainActivity;
import com.misatec.character.cards.PremiumActivity;
import com.misatec.character.cards.SettingChoiceActivity;
import com.misatec.character.cards.CharacterImageActivity;
import com.misatec.character.cards.R;
import com.misatec.character.cards.WriteActivity;
import com.misatec.character.cards.AppSettingsActivity;
import com.misatec.character.cards.SearchInputActivity;
import com.misatec.character.cards.WorkSettingsActivity;
import com.misatec.character.cards.CharacterReadActivity;

public final class ActivityResultDispatcher implements ActivityResultCallback<ActivityResult> {
    /**
     * Branch selector fixed at construction; it must match the class of target, since each case
     * casts before it checks anything else.
     */
    public final int kind;
    /**
     * Held as Object so one dispatcher class can serve every screen; a mismatch with kind throws
     * ClassCastException on the first line of the branch, even for a cancelled result.
     */
    public final Object target;

    /**
     * The parameter is declared as CharacterActivity, so the object passed must also be an
     * instance of the class that kind's case casts to.
     */
    public ActivityResultDispatcher(CharacterActivity characterActivity, int kind) {
        this.kind = kind;
        this.target = characterActivity;
    }

    /**
     * Every case ends in a return, so no case falls through to the next one.
     */
    @Override
    public final void onActivityResult(ActivityResult result) {
        // Every branch acts only when the result code is RESULT_OK and its data is a non-null
        // intent with a recognised command. Anything else returns without changing state.
        boolean cropMode = false;
        switch (kind) {
            // A reboot stores the workNum extra, or -1 when it is absent, and sets restartOnResume
            // whether or not workNum was present.
            case 0: {
                WidgetListActivity widgetListActivity = (WidgetListActivity) this.target;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    if (intent != null && "reboot".equals(intent.getStringExtra("command"))) {
                        widgetListActivity.workNum = intent.getIntExtra("workNum", -1);
                        widgetListActivity.restartOnResume = true;
                        return;
                    }
                    return;
                }
                return;
            }
            case 1: {
                SettingsActivity settingsActivity = (SettingsActivity) this.target;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    if (intent != null) {
                        // reboot and change are tested one after the other, but a single command
                        // string matches at most one of them, so at most one flag is set per
                        // result.
                        if ("reboot".equals(intent.getStringExtra("command"))) {
                            settingsActivity.restart = true;
                        }
                        if ("change".equals(intent.getStringExtra("command"))) {
                            settingsActivity.needsRefresh = true;
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            case 2: {
                ResumeSettingsActivity resumeSettingsActivity = (ResumeSettingsActivity) this.target;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    if (intent != null && "select".equals(intent.getStringExtra("command"))) {
                        // The checked extra, 0 when absent, is written at clickedIndex, which must
                        // lie inside listData or the write throws ArrayIndexOutOfBoundsException
                        // before anything else changes.
                        resumeSettingsActivity.listData[resumeSettingsActivity.clickedIndex] = intent.getIntExtra("checked", 0);
                        // With list 2 a line count is stored as well. Both arrays grow by one
                        // slot only when measureData[1] exceeds total plus measureData[2], e.g. 10
                        // > 6 + 3 grows a length-4 list to 5.
                        if (resumeSettingsActivity.listNumber == 2) {
                            // lineData is indexed by the same clickedIndex, so it must be at least
                            // as long as listData; a missing lines extra stores 0.
                            resumeSettingsActivity.lineData[resumeSettingsActivity.clickedIndex] = intent.getIntExtra("lines", 0);
                            int[] measure = resumeSettingsActivity.measureData;
                            if (measure[1] > resumeSettingsActivity.total + measure[2]) {
                                // Both copies keep every old value at its position and leave the
                                // new last slot at 0, so listData and lineData grow together.
                                int[] oldList = resumeSettingsActivity.listData;
                                resumeSettingsActivity.listData = new int[oldList.length + 1];
                                System.arraycopy(oldList, 0, resumeSettingsActivity.listData, 0, oldList.length);
                                int[] oldLines = resumeSettingsActivity.lineData;
                                resumeSettingsActivity.lineData = new int[oldLines.length + 1];
                                System.arraycopy(oldLines, 0, resumeSettingsActivity.lineData, 0, oldLines.length);
                            }
                        } else {
                            int clicked = resumeSettingsActivity.clickedIndex;
                            int[] oldList = resumeSettingsActivity.listData;
                            // Outside list 2 one slot is added only when the clicked row is the
                            // last one and still below the page limit. Clicking index 3 of a
                            // length-4 list grows it to 5 when itemsPerPage is 10, but not when
                            // itemsPerPage is 4, because 3 < 3 fails.
                            if (clicked == oldList.length - 1 && clicked < resumeSettingsActivity.itemsPerPage - 1) {
                                resumeSettingsActivity.listData = new int[oldList.length + 1];
                                System.arraycopy(oldList, 0, resumeSettingsActivity.listData, 0, oldList.length);
                            }
                        }
                        // These three calls run after any growth, so they see the final arrays; a
                        // select on either list kind always reaches them.
                        resumeSettingsActivity.trimLines();
                        resumeSettingsActivity.updateTitle();
                        resumeSettingsActivity.buildList();
                        return;
                    }
                    return;
                }
                return;
            }
            case 3: {
                CharacterImageListActivity characterImageListActivity = (CharacterImageListActivity) this.target;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    // change only sets needUpdate; the list itself is not touched here.
                    if (intent != null && "change".equals(intent.getStringExtra("command"))) {
                        characterImageListActivity.needUpdate = true;
                        return;
                    }
                    return;
                }
                return;
            }
            case 4: {
                MainActivity mainActivity = (MainActivity) this.target;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    if (intent != null) {
                        // insert asks for a refresh and copies flagKeyboard, false when absent,
                        // into focusPending; reboot only sets restartOnResume. Any other command
                        // changes nothing.
                        if ("insert".equals(intent.getStringExtra("command"))) {
                            mainActivity.refreshOnResume = true;
                            mainActivity.focusPending = intent.getBooleanExtra("flagKeyboard", false);
                            return;
                        } else if ("reboot".equals(intent.getStringExtra("command"))) {
                            mainActivity.restartOnResume = true;
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
            case 5: {
                PremiumActivity premiumActivity = (PremiumActivity) this.target;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    if (intent != null) {
                        SharedPreferences.Editor editor;
                        // select and changeColumn each fill an editor and then share the apply and
                        // showSettingsList after the chain, while changeWorkName applies its own
                        // editor and shows the work list instead. For select, a missing checked
                        // extra stores 0.
                        if ("select".equals(intent.getStringExtra("command"))) {
                            editor = premiumActivity.prefs.edit();
                            // Here selectedNum indexes prefsName, while the other two
                            // commands use listPref.
                            editor.putInt(premiumActivity.prefsName[premiumActivity.selectedNum], intent.getIntExtra("checked", 0));
                        } else if ("changeWorkName".equals(intent.getStringExtra("command"))) {
                            SharedPreferences.Editor workNameEditor = premiumActivity.prefs.edit();
                            // A missing workName extra yields null, and putString with null
                            // removes the key instead of storing a value.
                            workNameEditor.putString(premiumActivity.listPref[premiumActivity.selectedNum], intent.getStringExtra("workName"));
                            // apply updates the in-memory preferences at once and writes to disk
                            // in the background, so a read right after this already sees the new
                            // name.
                            workNameEditor.apply();
                            premiumActivity.showWorkList();
                            return;
                        } else if (!"changeColumn".equals(intent.getStringExtra("command"))) {
                            return;
                        } else {
                            editor = premiumActivity.prefs.edit();
                            // A missing columnName extra likewise yields null and removes the key.
                            editor.putString(premiumActivity.listPref[premiumActivity.selectedNum], intent.getStringExtra("columnName"));
                        }
                        editor.apply();
                        premiumActivity.showSettingsList();
                        return;
                    }
                    return;
                }
                return;
            }
            case 6: {
                SettingChoiceActivity settingChoiceActivity = (SettingChoiceActivity) this.target;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    if (intent != null && "change".equals(intent.getStringExtra("command"))) {
                        // change only sets needsRebuild.
                        settingChoiceActivity.needsRebuild = true;
                        return;
                    }
                    return;
                }
                return;
            }
            case 7: {
                CharacterImageActivity characterImageActivity = (CharacterImageActivity) this.target;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    if (intent != null && "select".equals(intent.getStringExtra("command"))) {
                        characterImageActivity.selectedIndex = intent.getIntExtra("checked", 0);
                        // checked 2 or 4 turns on rescaleOnly, and 3 alone turns on crop mode; any
                        // other value clears both. For example, checked 3 gives rescaleOnly false
                        // and isCropMode true, and checked 4 gives true and false.
                        characterImageActivity.rescaleOnly = characterImageActivity.selectedIndex == 2 || characterImageActivity.selectedIndex == 4;
                        if (characterImageActivity.selectedIndex == 3) {
                            cropMode = true;
                        }
                        characterImageActivity.isCropMode = cropMode;
                        // updateDisplay runs only after all three fields hold the new selection.
                        characterImageActivity.updateDisplay();
                        return;
                    }
                    return;
                }
                return;
            }
            case 8: {
                WriteActivity writeActivity = (WriteActivity) this.target;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    if (intent != null && "add".equals(intent.getStringExtra("command"))) {
                        // add_text becomes null and count becomes -1 when absent; both are only
                        // stored, not acted on here.
                        writeActivity.pendingText = intent.getStringExtra("add_text");
                        writeActivity.pendingIndex = intent.getIntExtra("count", -1);
                        return;
                    }
                    return;
                }
                return;
            }
            case 9: {
                AppSettingsActivity appSettingsActivity = (AppSettingsActivity) this.target;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    if (intent != null && "reboot".equals(intent.getStringExtra("command"))) {
                        // reboot only sets needRestart.
                        appSettingsActivity.needRestart = true;
                        return;
                    }
                    return;
                }
                return;
            }
            case 10: {
                SearchInputActivity searchInputActivity = (SearchInputActivity) this.target;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    if (intent != null && "select".equals(intent.getStringExtra("command"))) {
                        searchInputActivity.listIndex = intent.getIntExtra("checked", 0);
                        // A listIndex at or above the tab's column count is offset into positions,
                        // and a lower one is used as is. With columnCounts[tabIndex] at 5, checked
                        // 7 reads positions.get(2) and checked 3 gives 3.
                        searchInputActivity.selectedIndex = searchInputActivity.listIndex >= searchInputActivity.columnCounts[searchInputActivity.tabIndex] ? searchInputActivity.positions.get(searchInputActivity.listIndex - searchInputActivity.columnCounts[searchInputActivity.tabIndex]) : searchInputActivity.listIndex;
                        // valueText shows the entry at the raw listIndex, so listItems must cover
                        // every index the picker can return.
                        searchInputActivity.valueText.setText(searchInputActivity.listItems[searchInputActivity.listIndex]);
                        if (searchInputActivity.presetCheckBox.isChecked()) {
                            // presetTexts is indexed by the mapped selectedIndex, not by
                            // listIndex, and is read only when the preset box is checked.
                            searchInputActivity.editText.setText(searchInputActivity.presetTexts[searchInputActivity.selectedIndex]);
                        }
                        // The panel is shown before its enter animation starts, and the activity
                        // itself receives the animation callbacks.
                        searchInputActivity.editWrap.setVisibility(View.VISIBLE);
                        Animation enterAnim = AnimationUtils.loadAnimation(searchInputActivity, R.anim.activity_enter);
                        enterAnim.setAnimationListener(searchInputActivity);
                        searchInputActivity.editWrap.startAnimation(enterAnim);
                        return;
                    }
                    return;
                }
                return;
            }
            case 11: {
                WorkSettingsActivity workSettingsActivity = (WorkSettingsActivity) this.target;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    if (intent != null && "reboot".equals(intent.getStringExtra("command"))) {
                        // reboot only sets recreateOnResume.
                        workSettingsActivity.recreateOnResume = true;
                        return;
                    }
                    return;
                }
                return;
            }
            default: {
                CharacterReadActivity characterReadActivity = (CharacterReadActivity) this.target;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    if (intent != null) {
                        // The command is read once and compared in turn; a null command matches
                        // none of the tests and returns.
                        String command = intent.getStringExtra("command");
                        if ("change".equals(command)) {
                            // change reloads the name for the current characterId into tv_name;
                            // nothing else is refreshed.
                            String memberName = characterReadActivity.getMemberName(characterReadActivity.characterId);
                            ((TextView) characterReadActivity.findViewById(R.id.tv_name)).setText(memberName);
                            return;
                        } else if ("update".equals(command)) {
                            // Only the single item at position tabIndex is marked changed.
                            characterReadActivity.pagerAdapter.notifyItemRangeChanged(characterReadActivity.tabIndex, 1);
                            return;
                        } else if ("select".equals(command)) {
                            characterReadActivity.navigatingAway = true;
                            // workNumber resets to -1 unless the member extra is true, and
                            // characterId then takes the cId extra, which is null when absent.
                            if (!intent.getBooleanExtra("member", false)) {
                                characterReadActivity.workNumber = -1;
                            }
                            characterReadActivity.characterId = intent.getStringExtra("cId");
                            return;
                        } else if ("search_next".equals(command) ? !characterReadActivity.noHome : "del".equals(command)) {
                            characterReadActivity.redirected = true;
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
        }
    }
}
