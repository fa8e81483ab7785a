/*
 * Lets a lambda act as a TextWatcher, because afterTextChanged is left as the single abstract
 * method.
 */
package app.state;

import android.text.TextWatcher;

/**
 * 只需实现 afterTextChanged 的 TextWatcher,
 * 其余回调默认为空实现.
 */
public interface SimpleTextWatcher extends TextWatcher {

    @Override
    default void beforeTextChanged(CharSequence s, int start, int count, int after){}

    @Override
    default void onTextChanged(CharSequence s, int start, int before, int count){}
}
