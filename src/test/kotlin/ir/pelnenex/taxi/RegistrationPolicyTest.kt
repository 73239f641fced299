/*
 * Checks the pure registration rules with plain JUnit and no Android runner: each test feeds fixed
 * inputs to one rule function and asserts its answer.
 */
package ir.pelnenex.taxi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The registration rules: national-ID checksum, Jalali calendar and birth dates, plate input. */
class RegistrationPolicyTest {
    @Test
    fun nationalIdNeedsTenDigitsAndTheCheckDigit() {
        assertTrue(validRegistrationNationalId("0013542419"))
        assertTrue(validRegistrationNationalId("1234567891")) // remainder under 2: the check digit is the remainder
        assertFalse(validRegistrationNationalId("0013542418"))
        assertFalse(validRegistrationNationalId("1111111111")) // one repeated digit
        assertFalse(validRegistrationNationalId("001354241"))
        assertFalse(validRegistrationNationalId("00135424a9"))
    }

    @Test
    fun gregorianDaysTurnIntoJalaliDates() {
        assertEquals(Triple(1400, 1, 1), registrationJalali(2021, 3, 21))
        // Month 1 of 1400 starts on 21 March 2021, so the day before is the 30th of month 12 of
        // 1399.
        assertEquals(Triple(1399, 12, 30), registrationJalali(2021, 3, 20))
        assertEquals(Triple(1403, 7, 1), registrationJalali(2024, 9, 22))
    }

    @Test
    fun birthDatesFollowTheJalaliMonthsAndLeapEsfand() {
        assertTrue(validRegistrationBirthDate(1370, 6, 31))
        // Per these asserts, month 6 has 31 days but month 7 does not.
        assertFalse(validRegistrationBirthDate(1370, 7, 31))
        assertTrue(validRegistrationBirthDate(1399, 12, 30)) // leap year
        // Month 12 reaches day 30 in 1399 and 1403 but not in 1400.
        assertFalse(validRegistrationBirthDate(1400, 12, 30))
        assertTrue(validRegistrationBirthDate(1403, 12, 30))
        assertFalse(validRegistrationBirthDate(1199, 1, 1))
        assertFalse(validRegistrationBirthDate(1370, 13, 1))
        // A missing month is rejected, not defaulted.
        assertFalse(validRegistrationBirthDate(1370, null, 1))
    }

    @Test
    fun plateBoxesTakePersianDigitsAndLettersOnly() {
        // Persian digits come back as ASCII and are cut to the given length: "۱۲۳" with 2 gives
        // "12".
        assertEquals("12", plateDigits("۱۲۳", 2))
        // The Latin letter is dropped and the Arabic-Indic four becomes 4, leaving "345".
        assertEquals("345", plateDigits("3a٤5", 3))
        // Non-letters are dropped from the letter box.
        assertEquals("الف", plateLetter("الف1"))
    }
}
