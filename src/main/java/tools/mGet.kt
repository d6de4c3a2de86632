package tools

import java.lang.ref.WeakReference

/**
 * The referent, or null once it has been collected.
 */
fun <T> WeakReference<T>.mGet(): T? = get()
