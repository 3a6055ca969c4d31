/*
 * An AppCompat edit text whose paste and paste-as-plain-text menu actions both insert clipboard
 * text reduced to digits, with every "+86" sequence removed. The first clip item replaces the
 * current selection, and any further items are appended on new lines after it. Other menu actions
 * fall through to the normal handling.
 */
package com.calleza.redfile.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Selection;
import android.text.Spanned;
import android.util.AttributeSet;

import androidx.appcompat.R;

public class FilterEditText extends androidx.appcompat.widget.AppCompatEditText {

    public FilterEditText(Context context) {
        this(context, null);
    }

    public FilterEditText(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.editTextStyle);
    }

    public FilterEditText(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * For example, text "abc" with "b" selected and a clip of "+86 138-0000" gives "a1380000c".
     * Moving the cursor to the end of the range first leaves the selection end right after the
     * pasted text, which is where later items are inserted.
     */
    private void pasteClipboard(int start, int end, boolean pastePlain) {
        int pastePriority = 0;
        ClipboardManager clipBoard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = clipBoard.getPrimaryClip();
        if (clipData != null) {

            for (int i = 0; i < clipData.getItemCount(); i++) {
                CharSequence pasteText = null;
                if (pastePlain)
                    pasteText = clipData.getItemAt(i).coerceToStyledText(getContext()).toString().replaceAll("\\+86|[^\\d]", "");
                else {
                    pasteText = clipData.getItemAt(i).coerceToText(getContext());
                    // Spanned results are turned into plain strings, so any styling in the pasted
                    // text is dropped.
                    pasteText = (pasteText instanceof Spanned) ? pasteText.toString() : pasteText;
                }
                if (pasteText != null) {
                    if (pastePriority == 0) {
                        Selection.setSelection(getText(), end);
                        getText().replace(start, end, pasteText);
                        pastePriority = 1;
                    } else {
                        getText().insert(getSelectionEnd(), "\n");
                        getText().insert(getSelectionEnd(), pasteText);
                    }

                }

            }

        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        int min = 0;
        int max = getText().length();

        // When the view is unfocused, the range is the whole text, so a paste replaces everything.
        // When it is focused, start and end are ordered because a selection can run backwards, and
        // clamped at 0 because the selection can be -1.
        if (isFocused()) {
            final int selStart = getSelectionStart();
            final int selEnd = getSelectionEnd();

            min = Math.max(0, Math.min(selStart, selEnd));
            max = Math.max(0, Math.max(selStart, selEnd));
        }

        switch (id) {
            case android.R.id.paste:
                pasteClipboard(min, max, true);

                return true;

            case android.R.id.pasteAsPlainText:
                pasteClipboard(min, max, true);
                return true;
        }
        return super.onTextContextMenuItem(id);
    }
}
