/*
 * Static helpers for text input: a password format check, hiding the soft keyboard, and detecting
 * Chinese characters.
 */
package com.selrelia.android.supay.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * 输入框相关校验和软键盘处理
 */
public class EditTextInputUtils {

    /**
     * 登录密码规则：6-20位字母和数字，不能全是数字或全是字母
     */
    public static boolean checkLoginPasswordRule(String password) {
        // The two lookaheads reject all-digit and all-letter strings, and the main group allows 6
        // to 20 ASCII letters or digits. For example, "abc123" passes and "123456" fails. A null
        // password throws.
        return password.matches("(?!^[0-9]*$)(?!^[a-zA-Z]*$)^([a-zA-Z0-9]{6,20})$");
    }

    /**
     * 隐藏软键盘
     */
    public static void hideSoftInput(EditText editText, Context context) {
        try {
            InputMethodManager imManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
    }

    /**
     * 是否包含中文
     */
    public static boolean isContainCH(String str) {
        // find() returns true as soon as any one character lies in the basic CJK ideograph range.
        return Pattern.compile("[\\u4e00-\\u9fa5]").matcher(str).find();
    }
}
