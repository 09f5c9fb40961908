/*
 * Builds an on-screen keyboard from plain Buttons and attaches it to the bottom of the activity's
 * content frame. The typed characters live in this class's own buffer, not in the edit view. Every
 * change to that buffer goes through showText, which rewrites the edit view with either the real
 * characters or one '*' per character, then puts the cursor at the end. Key presses call input,
 * delete or shift. The keyboard starts hidden, so callers show it with showKeyboard; the done key
 * only hides it again.
 */
package com.calmeza.safeinputlib;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.selrelia.android.supay.activity.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用内密码键盘：键盘视图加在 Activity 内容区底部，输入的密码只保存在本类中，
 * 输入框里显示明文（setShowKey(true)）或同样长度的掩码。
 */
public class SafeKeyboard {

    /**
     * Each string is one row of keys, one key per character; only the last row gets the shift and
     * delete keys around it.
     */
    private static final String[] KEY_ROWS = {"1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm"};

    private static final char MASK_CHAR = '*';

    private SafeEditView mEditView;

    /**
     * The real input; the edit view only mirrors it, so getText reads from here and never from the
     * view.
     */
    private StringBuilder mText = new StringBuilder();

    private boolean isShowKey;

    /**
     * Letter keys start lowercase; each shift press flips this and relabels every letter key.
     */
    private boolean isUpper = false;

    private LinearLayout mKeyboardView;

    /**
     * Filled only while createKeyboardView runs and holds only letter keys, so shift never
     * relabels the digit keys.
     */
    private List<Button> mLetterKeys = new ArrayList<Button>();

    /**
     * pwd may be null, which starts the buffer empty. The keyboard is added to the content frame
     * with gravity BOTTOM, so it sits over the lower part of the page rather than taking space in
     * the page's own layout.
     */
    public SafeKeyboard(Activity activity, SafeEditView editView, String pwd, boolean isShow) {
        this.mEditView = editView;
        this.isShowKey = isShow;
        if (pwd != null) {
            mText.append(pwd);
        }
        mKeyboardView = createKeyboardView(activity);
        mKeyboardView.setVisibility(View.GONE);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(mKeyboardView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Shows a preset pwd in the edit view at once, masked unless isShow is true.
        showText();
    }

    /**
     * 输入的密码
     */
    public String getText() {
        return mText.toString();
    }

    /**
     * 输入框显示明文或掩码
     */
    public void setShowKey(boolean isShow) {
        this.isShowKey = isShow;
        showText();
    }

    public void clear() {
        mText.setLength(0);
        showText();
    }

    public View getKeyboardView() {
        return mKeyboardView;
    }

    public void showKeyboard() {
        mKeyboardView.setVisibility(View.VISIBLE);
    }

    public void hideKeyboard() {
        mKeyboardView.setVisibility(View.GONE);
    }

    /**
     * The mask has exactly one '*' per stored character, so "ab1" shows as "***". The cursor is
     * placed from the view's own text length, not from mText, so it lands at the end even when the
     * view has cut the text short.
     */
    private void showText() {
        if (isShowKey) {
            mEditView.setText(mText.toString());
        } else {
            StringBuilder mask = new StringBuilder();
            for (int i = 0; i < mText.length(); i++) {
                mask.append(MASK_CHAR);
            }
            mEditView.setText(mask.toString());
        }
        mEditView.setSelection(mEditView.getText().length());
    }

    private void input(String key) {
        mText.append(key);
        showText();
        // 输入框有长度限制(maxLength)时，超出的输入不保留
        if (mEditView.getText().length() < mText.length()) {
            mText.setLength(mText.length() - key.length());
            showText();
        }
    }

    private void delete() {
        // Deleting from an empty buffer does nothing and skips the redraw.
        if (mText.length() > 0) {
            mText.setLength(mText.length() - 1);
            showText();
        }
    }

    /**
     * Labels are changed from their current text, and input sends a key's current label, so a
     * letter is typed in whatever case shift was set to when it was pressed.
     */
    private void shift() {
        isUpper = !isUpper;
        for (Button key : mLetterKeys) {
            String label = key.getText().toString();
            key.setText(isUpper ? label.toUpperCase() : label.toLowerCase());
        }
    }

    private LinearLayout createKeyboardView(Activity activity) {
        LinearLayout keyboard = new LinearLayout(activity);
        keyboard.setId(R.id.keyboard_view);
        keyboard.setOrientation(LinearLayout.VERTICAL);
        keyboard.setBackgroundColor(0xFFD1D5DB);
        // A clickable container takes taps that land between keys, so they do not pass through to
        // the page underneath.
        keyboard.setClickable(true);
        for (int i = 0; i < KEY_ROWS.length; i++) {
            LinearLayout row = newRow(activity, keyboard);
            if (i == KEY_ROWS.length - 1) {
                Button shiftKey = newKey(activity, row, activity.getString(R.string.label_shift), 1.5f);
                shiftKey.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shift();
                    }
                });
            }
            String keys = KEY_ROWS[i];
            for (int j = 0; j < keys.length(); j++) {
                final Button key = newKey(activity, row, String.valueOf(keys.charAt(j)), 1f);
                key.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the button's label at click time rather than the captured
                        // character, so shifted keys type uppercase.
                        input(key.getText().toString());
                    }
                });
                if (Character.isLetter(keys.charAt(j))) {
                    mLetterKeys.add(key);
                }
            }
            if (i == KEY_ROWS.length - 1) {
                Button deleteKey = newKey(activity, row, "删除", 1.5f);
                deleteKey.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        delete();
                    }
                });
            }
        }
        // The done key sits alone in its own row, so with weight 1 it takes the full width.
        LinearLayout row = newRow(activity, keyboard);
        Button doneKey = newKey(activity, row, activity.getString(R.string.label_done), 1f);
        doneKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });
        return keyboard;
    }

    private LinearLayout newRow(Activity activity, LinearLayout keyboard) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        keyboard.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private Button newKey(Activity activity, LinearLayout row, String label, float weight) {
        Button key = new Button(activity);
        key.setText(label);
        key.setAllCaps(false);
        key.setPadding(0, 0, 0, 0);
        key.setBackgroundResource(R.drawable.btn_keyboard_key);
        // Keys that cannot take focus leave focus on the edit view while they are pressed.
        key.setFocusable(false);
        row.addView(key, keyParams(activity, weight));
        return key;
    }

    private LinearLayout.LayoutParams keyParams(Activity activity, float weight) {
        // On a screen with density 2.0 this gives keys 96 px high with 4 px margins; width 0 with
        // a weight splits the row by weight, so shift and delete (1.5) are one and a half times a
        // letter key.
        int height = (int) (48 * activity.getResources().getDisplayMetrics().density);
        int margin = (int) (2 * activity.getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, height, weight);
        params.setMargins(margin, margin, margin, margin);
        return params;
    }
}
