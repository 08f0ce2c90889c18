/*
 * Turns each click into a call of the stored String function, passing whatever string the Ref
 * holder contains at that moment.
 */
package unnamed

import android.view.View
import kotlin.jvm.internal.Ref

class StringClickListener(val mode: Int, val callback: Any, val holder: Any): View.OnClickListener {
    override fun onClick(view: View?) {
        // Modes 0 and 1 behave identically; any other mode throws NullPointerException.
        if (mode == 0) (callback as (String)->Unit)((holder as Ref.ObjectRef<*>).element as String)
        else if (mode == 1) (callback as (String)->Unit)((holder as Ref.ObjectRef<*>).element as String)
        else throw NullPointerException()
    }
}
