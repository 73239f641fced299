/*
 * Holds a sheba string and an owner name, both non-null.
 */
package ir.pelnenex.taxi

data class BankAccountBody(
    val sheba: String,
    val owner_name: String,
)
