/*
 * Key function that yields null for every item, whatever is passed.
 */
package app.magnetite.ui

object ItemNoKey : (Any?) -> Nothing? {

    override fun invoke(t: Any?): Nothing? = null
}
