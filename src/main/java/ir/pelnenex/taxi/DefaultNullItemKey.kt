/*
 * A key function that returns null for any item it receives.
 */
package ir.pelnenex.taxi

val defaultNullItemKey: (Any?) -> Nothing? = { null }
