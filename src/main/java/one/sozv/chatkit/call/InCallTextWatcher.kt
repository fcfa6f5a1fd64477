/*
 * Adapts TextWatcher to one callback that receives the full current text on every change. A null
 * sequence becomes an empty string.
 */
package one.sozv.chatkit.call

import android.text.Editable
import android.text.TextWatcher

internal class InCallTextWatcher(
    private val onTextChangedValue: (String) -> Unit,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        onTextChangedValue(s?.toString().orEmpty())
    }

    override fun afterTextChanged(s: Editable?) {
    }
}
