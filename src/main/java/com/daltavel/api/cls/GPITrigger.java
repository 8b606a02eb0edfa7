/*
 * Combines several small callbacks in one class, with classId choosing how provideSummary formats
 * a preference summary. The static handleDeleteSurroundingText works out a delete range around a
 * collapsed cursor. It counts in chars or, through codePointBeforeIndex and codePointAfterIndex,
 * in code points, then widens the range over every TypefaceEmojiSpan it touches. selectModule
 * compares two versions read from the passed IVersions and records the outcome in a
 * RelativePadding. The menu callbacks and the last two methods return fixed results.
 */
package com.daltavel.api.cls;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.emoji2.text.TypefaceEmojiSpan;
import androidx.emoji2.viewsintegration.EmojiInputConnection;
import androidx.fragment.app.FragmentManagerImpl;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.SummaryProvider;

import com.google.android.gms.dynamite.DynamiteModule.VersionPolicy;
import com.google.android.gms.dynamite.DynamiteModule.VersionPolicy.IVersions;
import com.google.android.material.internal.ViewUtils.RelativePadding;
import com.dortarix.rfid.R;

public class GPITrigger implements MenuPresenter.Callback, SummaryProvider, VersionPolicy {

    /**
     * Chooses the provideSummary branch: 11 shows the edit text or the not_set resource, and any
     * other value, such as the 9 set by the FragmentManagerImpl constructor, appends " ms".
     */
    public final int classId;

    public static GPITrigger singleton;
    public static GPITrigger sSimpleSummaryProvider;

    @Override
    public void onCloseMenu(
            androidx.appcompat.view.menu.MenuBuilder menu, boolean allMenusAreClosing) {}

    @Override
    public boolean onOpenSubMenu(androidx.appcompat.view.menu.MenuBuilder subMenu) {
        return false;
    }

    /**
     * Returns true only after deleting a range that overlaps at least one emoji span. Null
     * content, negative lengths, a missing or non-empty selection, a broken surrogate pair, or a
     * range that touches no emoji span all return false and leave content unchanged.
     */
    public static boolean handleDeleteSurroundingText(
            androidx.emoji2.viewsintegration.EmojiInputConnection inputConnection,
            Editable content,
            int beforeLength,
            int afterLength,
            boolean inCodePoints) {
        // Short circuit the most common and easiest cases.
        if (content == null || beforeLength < 0 || afterLength < 0) {
            return false;
        }
        int selectionStart = Selection.getSelectionStart(content);
        int selectionEnd = Selection.getSelectionEnd(content);

        // Only a collapsed cursor goes on, so start and end are equal until the range is widened.
        if (selectionStart == -1 || selectionEnd == -1 || selectionStart != selectionEnd) {
            return false;
        }

        if (inCodePoints) {
            int newStart = selectionStart;
            int remainingBefore = Math.max(beforeLength, 0);
            newStart = codePointBeforeIndex(content, newStart, remainingBefore);
            if (newStart == -1) {
                return false;
            }

            int newEnd = selectionEnd;
            int remainingAfter =
                    Math.max(afterLength, 0);
            newEnd = codePointAfterIndex(content, newEnd, remainingAfter);
            if (newEnd == -1) {
                return false;
            }

            selectionStart = newStart;
            selectionEnd = newEnd;
        } else {
            // Char counts are clamped to the text bounds; e.g. cursor 5 with beforeLength 10 and
            // afterLength 3 in a 6-char text gives the range 0 to 6.
            selectionStart = Math.max(selectionStart - beforeLength, 0);
            selectionEnd = Math.min(selectionEnd + afterLength, content.length());
        }
        // Widen the range to cover any emoji spans it touches.
        TypefaceEmojiSpan[] spans =
                content.getSpans(selectionStart, selectionEnd, TypefaceEmojiSpan.class);
        // Each overlapping span pushes the bounds outward, so a range that reaches only part of an
        // emoji removes all of it; e.g. range 4–5 touching a span at 3–5 becomes 3–5.
        if (spans != null && spans.length > 0) {
            for (TypefaceEmojiSpan span : spans) {
                int spanStart = content.getSpanStart(span);
                int spanEnd = content.getSpanEnd(span);
                selectionStart = Math.min(spanStart, selectionStart);
                selectionEnd = Math.max(spanEnd, selectionEnd);
            }
            selectionStart = Math.max(selectionStart, 0);
            selectionEnd = Math.min(selectionEnd, content.length());

            // The delete runs inside a batch edit so the input connection sees it as one change.
            inputConnection.beginBatchEdit();
            content.delete(selectionStart, selectionEnd);
            inputConnection.endBatchEdit();
            return true;
        }
        return false;
    }

    // Steps back over the given number of code points; -1 on bad input or a broken surrogate pair.
    private static int codePointBeforeIndex(Editable content, int index, int codePoints) {
        int length = content.length();
        if (index < 0 || length < index || codePoints < 0) {
            return -1;
        }
        boolean waitingForHighSurrogate = false;
        while (codePoints != 0) {
            index--;
            if (index < 0) {
                return waitingForHighSurrogate ? -1 : 0;
            }
            char c = content.charAt(index);
            if (waitingForHighSurrogate) {
                if (!Character.isHighSurrogate(c)) {
                    return -1;
                }
                waitingForHighSurrogate = false;
                codePoints--;
            } else if (!Character.isSurrogate(c)) {
                codePoints--;
            } else if (Character.isHighSurrogate(c)) {
                return -1;
            } else {
                waitingForHighSurrogate = true;
            }
        }
        return index;
    }

    // Steps forward over the given number of code points; -1 on bad input or a broken surrogate pair.
    private static int codePointAfterIndex(Editable content, int index, int codePoints) {
        int length = content.length();
        if (index < 0 || length < index || codePoints < 0) {
            return -1;
        }
        boolean waitingForLowSurrogate = false;
        while (codePoints != 0) {
            if (index >= length) {
                return waitingForLowSurrogate ? -1 : length;
            }
            char c = content.charAt(index);
            if (waitingForLowSurrogate) {
                if (!Character.isLowSurrogate(c)) {
                    return -1;
                }
                waitingForLowSurrogate = false;
                codePoints--;
                index++;
            } else if (!Character.isSurrogate(c)) {
                codePoints--;
                index++;
            } else if (Character.isLowSurrogate(c)) {
                return -1;
            } else {
                index++;
                waitingForLowSurrogate = true;
            }
        }
        return index;
    }

    public GPITrigger(int i) {
        this.classId = i;
    }

    // SummaryProvider

    @Override
    public CharSequence provideSummary(Preference preference) {
        // The casts in both branches are unchecked, so a preference of another type throws
        // ClassCastException.
        switch (this.classId) {
            case 11:
                EditTextPreference editTextPreference2 = (EditTextPreference) preference;
                if (TextUtils.isEmpty(editTextPreference2.getText())) {
                    return editTextPreference2.getContext().getString(R.string.not_set);
                }
                return editTextPreference2.getText();
            // e.g. edit text "250" gives "250 ms"; a preference that is neither EditTextPreference
            // nor ListPreference gets a null summary.
            default:
                if (preference instanceof EditTextPreference) {
                    EditTextPreference editTextPreference = (EditTextPreference) preference;
                    return editTextPreference.getText() + " ms";
                }
                if (preference instanceof ListPreference) {
                    ListPreference listPreference = (ListPreference) preference;
                    return listPreference.getEntry() + " ms";
                }
                return null;
        }
    }

    /**
     * Always sets classId to 9, which takes the default branch in provideSummary.
     */
    public GPITrigger(androidx.fragment.app.FragmentManagerImpl simpleSummaryProvider) {
        this.classId = 9;
    }

    // used by DynamiteModule

    @Override
    public RelativePadding selectModule(
            Context context, String moduleId, IVersions versions) {
        // start holds the zza version and end the zzb version queried with true; bottom is 0 when
        // both are 0, -1 when start is at least end (e.g. 5 and 3), and 1 otherwise (e.g. 2 and
        // 4).
        RelativePadding selection = new RelativePadding();
        int moduleVersion =
                versions.zza(context, moduleId);
        selection.start = moduleVersion;
        int remoteVersion = versions.zzb(context, moduleId, true);
        selection.end = remoteVersion;

        if (selection.start == 0 && remoteVersion == 0) {
            selection.bottom = 0;
        } else {
            moduleVersion = selection.start;
            if (moduleVersion >= selection.end) {
                selection.bottom = -1;
            } else {
                selection.bottom = 1;
            }
        }
        return selection;
    }

    public boolean isPrecomputedText(CharSequence text) {
        return false;
    }

    /**
     * Returns startPadding unchanged without reading data or offset.
     */
    public int encryptData(byte[] data, int offset, int startPadding) {
        return startPadding;
    }
}
