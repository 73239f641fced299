/*
 * Holds optional account details, a message and an error; every field is nullable.
 */
package ir.pelnenex.taxi

data class BankAccountResponse(
    val has_account: Boolean?,
    val sheba_number: String?,
    val sheba_owner_name: String?,
    val bank_name: String?,
    val message: String?,
    val error: String?,
)
