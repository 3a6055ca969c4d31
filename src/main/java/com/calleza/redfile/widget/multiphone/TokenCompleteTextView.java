package com.calleza.redfile.widget.multiphone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.MultiAutoCompleteTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * An input that turns what is typed into token objects. Text ended by a separator (comma,
 * semicolon, space or enter), text left when the view loses focus or the IME action is pressed,
 * and a suggestion picked from the drop-down each become a token, shown as a rounded chip.
 * Deleting any part of a chip removes the whole token. A token limit above zero caps the count;
 * a token over the limit is not added and the listener's showMaxCountTip is called instead.
 */
public abstract class TokenCompleteTextView<T> extends MultiAutoCompleteTextView {

    public enum TokenClickStyle {
        /** Tapping a token does nothing. */
        None,
        /** Tapping a token removes it. */
        Delete,
        /** Tapping a token selects it; a backspace then removes it. */
        Select
    }

    public interface TokenListener<T> {
        void onTokenAdded(T token);

        void onTokenRemoved(T token);

        void onTokenDisplayed(T token);

        void showMaxCountTip(int maxSize);
    }

    /**
     * Full-width and ASCII comma and semicolon, plus space and newline. The space that ends each
     * chip's text is one of these.
     */
    private static final String SEPARATORS = ",，;； \n";

    private TokenListener<T> tokenListener;
    private TokenClickStyle tokenClickStyle = TokenClickStyle.None;
    /**
     * -1, like any value of zero or less, means no limit.
     */
    private int tokenLimit = -1;
    /** Set while this class edits the text itself, so the watcher leaves those edits alone. */
    private boolean internalEdit = false;
    /** The object of the drop-down row being completed, between convertSelectionToString and replaceText. */
    private Object pendingSelection;
    /**
     * Filled by beforeTextChanged and emptied by afterTextChanged of the same user edit.
     */
    private final List<TokenSpan> spansBeingDeleted = new ArrayList<>();
    private final SeparatorTokenizer tokenizer = new SeparatorTokenizer();

    public TokenCompleteTextView(Context context) {
        super(context);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The superclass also uses this tokenizer to find the word it completes from the
        // drop-down.
        setTokenizer(tokenizer);
        addTextChangedListener(new TokenWatcher());
    }

    /** The object for text the user typed, or null when the text makes no token. */
    @Nullable
    protected abstract T defaultObject(@NonNull String completionText);

    /** The text shown on the chip of a token. */
    @NonNull
    protected abstract CharSequence getTokenText(@NonNull T token);

    public void setTokenListener(TokenListener<T> listener) {
        this.tokenListener = listener;
    }

    public void setTokenClickStyle(TokenClickStyle style) {
        this.tokenClickStyle = style;
    }

    /** The most tokens the view holds; zero or less means no limit. */
    public void setTokenLimit(int limit) {
        this.tokenLimit = limit;
    }

    /** The tokens in the order they stand in the text. */
    public List<T> getObjects() {
        List<T> objects = new ArrayList<>();
        for (TokenSpan span : sortedSpans()) {
            objects.add(tokenOf(span));
        }
        return objects;
    }

    /** Adds a token after the existing ones, unless the limit is reached. */
    public void addObject(T token) {
        if (token == null) {
            return;
        }
        Editable text = getText();
        // The new chip goes after the end of the last chip. With no chips it goes at 0, ahead of
        // any typed text. For example, chips at [0,4) and [4,9) give position 9.
        int position = 0;
        for (TokenSpan span : sortedSpans()) {
            position = Math.max(position, text.getSpanEnd(span));
        }
        insertToken(token, position, position);
    }

    /** Removes the token holding this object (the same instance first, else an equal one). */
    public void removeObject(T token) {
        TokenSpan found = null;
        for (TokenSpan span : sortedSpans()) {
            // Identity is tried first so that, of two equal tokens, the very instance passed in is
            // removed.
            if (span.token == token) {
                found = span;
                break;
            }
        }
        if (found == null) {
            for (TokenSpan span : sortedSpans()) {
                if (span.token != null && span.token.equals(token)) {
                    found = span;
                    break;
                }
            }
        }
        if (found != null) {
            removeSpan(found);
        }
    }

    @SuppressWarnings("unchecked")
    private T tokenOf(TokenSpan span) {
        return (T) span.token;
    }

    /** Removes every token and any typed text. */
    public void clear() {
        // The spans are collected before clear(), which drops them.
        List<TokenSpan> spans = sortedSpans();
        // internalEdit keeps the watcher from treating this as user deletions and notifying twice.
        // Listeners are told afterwards, once the text is final.
        internalEdit = true;
        try {
            Editable text = getText();
            for (TokenSpan span : spans) {
                text.removeSpan(span);
            }
            text.clear();
        } finally {
            internalEdit = false;
        }
        for (TokenSpan span : spans) {
            notifyRemoved(tokenOf(span));
        }
    }

    private List<TokenSpan> sortedSpans() {
        final Editable text = getText();
        if (text == null) {
            return new ArrayList<>();
        }
        TokenSpan[] spans = text.getSpans(0, text.length(), TokenSpan.class);
        // Sorted by start so that every caller sees the tokens in text order.
        Arrays.sort(spans, new Comparator<TokenSpan>() {
            @Override
            public int compare(TokenSpan a, TokenSpan b) {
                return Integer.compare(text.getSpanStart(a), text.getSpanStart(b));
            }
        });
        return new ArrayList<>(Arrays.asList(spans));
    }

    /**
     * Replaces [start, end) of the text with a chip for the token, and tells the listener. Returns
     * false when the limit is reached, leaving the text as it is.
     */
    private boolean insertToken(T token, int start, int end) {
        // At the limit the text is left untouched. Each caller decides what happens to the typed
        // word.
        if (tokenLimit > 0 && sortedSpans().size() >= tokenLimit) {
            if (tokenListener != null) {
                tokenListener.showMaxCountTip(tokenLimit);
            }
            return false;
        }
        CharSequence label = getTokenText(token);
        // The chip's text ends with a separator, so the tokenizer starts the next word after it.
        String chipText = label + " ";
        // The padding is 8dp converted to pixels.
        TokenSpan span = new TokenSpan(token, label, 8 * getResources().getDisplayMetrics().density);
        internalEdit = true;
        try {
            Editable text = getText();
            // The chip replaces the typed word, and the separator too when it is in [start, end).
            text.replace(start, end, chipText);
            // EXCLUSIVE_EXCLUSIVE keeps text typed right before or after the chip out of the span.
            text.setSpan(span, start, start + chipText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            setSelection(text.length());
        } finally {
            internalEdit = false;
        }
        // Listeners run after internalEdit is reset, so any edit they make goes through the
        // watcher like a user edit.
        if (tokenListener != null) {
            tokenListener.onTokenDisplayed(token);
            tokenListener.onTokenAdded(token);
        }
        return true;
    }

    private void removeSpan(TokenSpan span) {
        internalEdit = true;
        try {
            Editable text = getText();
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            // A span no longer attached reports -1. Only a real range is deleted, but the listener
            // is told in either case.
            if (start >= 0 && end > start) {
                text.delete(start, end);
            }
        } finally {
            internalEdit = false;
        }
        notifyRemoved(tokenOf(span));
    }

    private void notifyRemoved(T token) {
        if (tokenListener != null) {
            tokenListener.onTokenRemoved(token);
        }
    }

    private static boolean isSeparator(char c) {
        return SEPARATORS.indexOf(c) >= 0;
    }

    private static boolean insideSpan(Spanned text, int index) {
        for (TokenSpan span : text.getSpans(index, index + 1, TokenSpan.class)) {
            // The bounds check keeps only a chip that actually covers index, not one that just
            // ends or starts there.
            if (text.getSpanStart(span) <= index && index < text.getSpanEnd(span)) {
                return true;
            }
        }
        return false;
    }

    /** Turns each typed word that a separator ends into a token and drops the separators. */
    private void convertSeparatedText(Editable text) {
        int index = 0;
        while (index < text.length()) {
            char c = text.charAt(index);
            // Separators inside a chip, such as its trailing space or a space in a name, belong to
            // the chip and are skipped.
            if (!isSeparator(c) || insideSpan(text, index)) {
                index++;
                continue;
            }
            int start = tokenizer.findTokenStart(text, index);
            String word = text.subSequence(start, index).toString().trim();
            T token = word.isEmpty() ? null : defaultObject(word);
            // With no token, or with the limit reached, only the separator is deleted and the word
            // stays as typed text. With the limit reached, "abc," becomes "abc".
            if (token == null || !insertToken(token, start, index + 1)) {
                // Without internalEdit this delete would re-enter the watcher and convert again.
                internalEdit = true;
                try {
                    text.delete(index, index + 1);
                } finally {
                    internalEdit = false;
                }
            }
            // The text before index may have changed length, so scanning starts over.
            index = 0;
        }
    }

    /** Turns the typed text after the last token, if any, into a token. */
    private void convertPendingText() {
        Editable text = getText();
        if (text == null) {
            return;
        }
        int end = text.length();
        // When the text ends with a chip, start equals end and nothing is converted.
        int start = tokenizer.findTokenStart(text, end);
        String word = text.subSequence(start, end).toString().trim();
        if (word.isEmpty()) {
            return;
        }
        T token = defaultObject(word);
        if (token != null) {
            insertToken(token, start, end);
        }
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        // Kept for replaceText, which receives only the row's string.
        pendingSelection = selectedItem;
        return super.convertSelectionToString(selectedItem);
    }

    /** A drop-down row was picked: its object replaces the word being typed. */
    @Override
    @SuppressWarnings("unchecked")
    protected void replaceText(CharSequence text) {
        Object selection = pendingSelection;
        pendingSelection = null;
        // Without a picked row nothing is inserted, so the row's plain string never enters the
        // text.
        if (selection == null) {
            return;
        }
        // Clearing the composing text first stops the IME's composing region from still covering
        // the word being replaced.
        clearComposingText();
        Editable editable = getText();
        int end = getSelectionEnd();
        int start = tokenizer.findTokenStart(editable, end);
        // The drop-down adapter's items must be of type T, or the cast fails later where the token
        // is used as T.
        insertToken((T) selection, start, end);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            // Leaving the field keeps unfinished text as a token and clears the chip selection.
            convertPendingText();
            setSelectedSpan(null);
        }
    }

    @Override
    public void onEditorAction(int actionCode) {
        // Runs before the superclass handles the action, so the token already exists when the
        // action is handled.
        convertPendingText();
        super.onEditorAction(actionCode);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The superclass still gets the event for cursor and focus handling. A tap on a chip is
        // then reported as handled.
        boolean handled = super.onTouchEvent(event);
        if (tokenClickStyle != TokenClickStyle.None
                && event.getActionMasked() == MotionEvent.ACTION_UP) {
            TokenSpan span = spanAt(event.getX(), event.getY());
            if (span != null) {
                if (tokenClickStyle == TokenClickStyle.Delete) {
                    removeSpan(span);
                } else {
                    setSelectedSpan(span);
                }
                return true;
            }
            setSelectedSpan(null);
        }
        return handled;
    }

    @Nullable
    private TokenSpan spanAt(float x, float y) {
        Layout layout = getLayout();
        if (layout == null) {
            return null;
        }
        // Touch coordinates become layout coordinates: padding is removed and scroll is added.
        float lx = x - getTotalPaddingLeft() + getScrollX();
        int line = layout.getLineForVertical((int) (y - getTotalPaddingTop() + getScrollY()));
        Editable text = getText();
        for (TokenSpan span : sortedSpans()) {
            int start = text.getSpanStart(span);
            // A chip is one replacement span and cannot wrap, so only chips that start on the
            // tapped line can be hit.
            if (layout.getLineForOffset(start) != line) {
                continue;
            }
            float left = layout.getPrimaryHorizontal(start);
            // span.width comes from the last getSize and includes the gap after the chip, so a tap
            // in the gap also hits it. It stays 0 until the chip is measured.
            if (lx >= left && lx < left + span.width) {
                return span;
            }
        }
        return null;
    }

    private void setSelectedSpan(@Nullable TokenSpan selected) {
        Editable text = getText();
        for (TokenSpan span : sortedSpans()) {
            // At most one chip is selected. Passing null deselects all of them.
            boolean select = span == selected;
            if (span.selected != select) {
                span.selected = select;
                // Setting the span again makes the text draw that chip anew.
                text.setSpan(span, text.getSpanStart(span), text.getSpanEnd(span),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    @Nullable
    private TokenSpan selectedSpan() {
        for (TokenSpan span : sortedSpans()) {
            if (span.selected) {
                return span;
            }
        }
        return null;
    }

    /** A backspace with a selected token removes that token. */
    private boolean deleteSelectedSpan() {
        TokenSpan span = selectedSpan();
        if (span == null) {
            return false;
        }
        removeSpan(span);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Covers the hardware delete key. Soft-keyboard deletions through the input connection are
        // handled by the wrapper below.
        if (keyCode == KeyEvent.KEYCODE_DEL && deleteSelectedSpan()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public InputConnection onCreateInputConnection(@NonNull EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        if (connection == null) {
            return null;
        }
        return new InputConnectionWrapper(connection, true) {
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // Only a purely backward delete removes the selected chip. Any other delete is
                // left to the watcher, which drops every chip it touches.
                if (beforeLength > 0 && afterLength == 0 && deleteSelectedSpan()) {
                    return true;
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }

    /**
     * Watches edits the user makes: a chip touched by a deletion is removed whole, and separators
     * typed or pasted turn the words before them into tokens.
     */
    private final class TokenWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (internalEdit || !(s instanceof Spanned)) {
                return;
            }
            spansBeingDeleted.clear();
            // A pure insertion removes no chip.
            if (count == 0) {
                return;
            }
            Spanned spanned = (Spanned) s;
            for (TokenSpan span : spanned.getSpans(start, start + count, TokenSpan.class)) {
                // Half-open overlap test. For a chip at [0,4), deleting [3,4) gives 0 < 4 and 4 >
                // 3, so the whole chip goes.
                if (spanned.getSpanStart(span) < start + count && spanned.getSpanEnd(span) > start) {
                    spansBeingDeleted.add(span);
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (internalEdit) {
                return;
            }
            // Copied and cleared before any edit or callback, so a nested edit starts from an
            // empty list.
            List<TokenSpan> deleted = new ArrayList<>(spansBeingDeleted);
            spansBeingDeleted.clear();
            internalEdit = true;
            try {
                for (TokenSpan span : deleted) {
                    // The user's edit may have shrunk the chip. What is left of it is deleted
                    // here.
                    int start = s.getSpanStart(span);
                    int end = s.getSpanEnd(span);
                    s.removeSpan(span);
                    if (start >= 0 && end > start) {
                        s.delete(start, end);
                    }
                }
            } finally {
                internalEdit = false;
            }
            for (TokenSpan span : deleted) {
                notifyRemoved(tokenOf(span));
            }
            // Separators are converted only after the removed chips are gone, so their ranges no
            // longer count as inside a chip.
            convertSeparatedText(s);
        }
    }

    /** Finds the word being typed: it starts after the last separator or chip before the cursor. */
    private static final class SeparatorTokenizer implements Tokenizer {
        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int start = cursor;
            while (start > 0 && !isSeparator(text.charAt(start - 1))) {
                start--;
            }
            if (text instanceof Spanned) {
                Spanned spanned = (Spanned) text;
                for (TokenSpan span : spanned.getSpans(0, cursor, TokenSpan.class)) {
                    int spanEnd = spanned.getSpanEnd(span);
                    // The start never moves back into a chip: a chip ending after the last
                    // separator moves the start to the chip's end.
                    if (spanEnd <= cursor && spanEnd > start) {
                        start = spanEnd;
                    }
                }
            }
            return start;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int end = cursor;
            while (end < text.length() && !isSeparator(text.charAt(end))) {
                end++;
            }
            return end;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            // The trailing space is a separator, which ends the completed word.
            return text + " ";
        }
    }

    /** Draws a token's text on a rounded chip; a selected chip is drawn in the accent colour. */
    private static final class TokenSpan extends ReplacementSpan {
        final Object token;
        private final String label;
        private final float padding;
        boolean selected = false;
        float width;
        private final RectF rect = new RectF();

        TokenSpan(Object token, CharSequence label, float padding) {
            this.token = token;
            // A null or empty label is stored as an empty string.
            this.label = TextUtils.isEmpty(label) ? "" : label.toString();
            this.padding = padding;
        }

        @Override
        public int getSize(@NonNull Paint paint, CharSequence text, int start, int end,
                           @Nullable Paint.FontMetricsInt fm) {
            if (fm != null) {
                // The chip copies the paint's metrics, so a line holding chips is as tall as a
                // plain line.
                Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
                fm.ascent = metrics.ascent;
                fm.descent = metrics.descent;
                fm.top = metrics.top;
                fm.bottom = metrics.bottom;
                fm.leading = metrics.leading;
            }
            // Chip plus a gap of half a padding after it.
            width = paint.measureText(label) + padding * 2.5f;
            return (int) Math.ceil(width);
        }

        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x,
                         int top, int y, int bottom, @NonNull Paint paint) {
            int color = paint.getColor();
            Paint.Style style = paint.getStyle();
            float chipWidth = paint.measureText(label) + padding * 2;
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // y is the baseline. The chip reaches from ascent to descent, plus a quarter padding
            // above and below.
            rect.set(x, y + metrics.ascent - padding / 4, x + chipWidth, y + metrics.descent + padding / 4);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(selected ? Color.parseColor("#FF3D7BF7") : Color.parseColor("#FFE8EEF8"));
            canvas.drawRoundRect(rect, rect.height() / 2, rect.height() / 2, paint);
            paint.setColor(selected ? Color.WHITE : Color.parseColor("#FF333333"));
            canvas.drawText(label, x + padding, y, paint);
            // The paint is shared with the rest of the text, so its colour and style are restored.
            paint.setColor(color);
            paint.setStyle(style);
        }
    }
}
