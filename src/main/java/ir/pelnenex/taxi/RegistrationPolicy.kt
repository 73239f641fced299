/*
 * Holds registration rules: the terms shown to users, a check-digit test for a ten-digit national
 * ID, and a Gregorian-to-Jalali conversion used to validate Jalali birth dates. It also picks the
 * login error text by HTTP status. Month lengths for Esfand come from the gap between two Nowruz
 * dates found with registrationJalali.
 */
package ir.pelnenex.taxi

internal val RegistrationTerms = listOf(
    "اطلاعات وارد شده باید صحیح و معتبر باشد.",
    "مدارک باید متعلق به شخص شما باشد.",
    "در صورت عدم رعایت قوانین، حساب کاربری شما مسدود خواهد شد.",
    "شرکت در هر زمان حق تغییر قوانین را دارد."
)
internal const val REGISTRATION_TERMS_VERSION = "2026-10-14"

internal fun validRegistrationNationalId(value: String): Boolean {
    if (value.length != 10 || value.any { it !in '0'..'9' }) return false
    // Ten equal digits can pass the checksum, so they are refused outright.
    if (value.toSet().size == 1) return false
    val sum = value.take(9).mapIndexed { index, char -> (char - '0') * (10 - index) }.sum()
    val check = sum % 11
    // Weights run from 10 down to 2. A remainder of 7 expects check digit 4, and a remainder of 0
    // or 1 expects itself.
    val expected = if (check < 2) check else 11 - check
    return value.last() - '0' == expected
}

internal fun registrationJalali(gyInput: Int, gm: Int, gd: Int): Triple<Int, Int, Int> {
    // Years after 1600 count from 1600, which maps to Jalali 979, and earlier years count from
    // 621.
    val (gy, jyBase) = if (gyInput > 1_600) (gyInput - 1_600) to 979 else (gyInput - 621) to 0
    val gy2 = if (gm > 2) gy + 1 else gy
    var days = 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 - 80 + gd +
        intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)[gm - 1]
    // 12,053 days make a 33-year cycle and 1,461 days a 4-year block.
    val cycle = days / 12_053
    days %= 12_053
    var jy = jyBase + 33 * cycle + 4 * (days / 1_461)
    days %= 1_461
    if (days > 365) {
        jy += (days - 1) / 365
        days = (days - 1) % 365
    }
    // The first 186 days are six 31-day months, so day index 186 gives month 7, day 1.
    return if (days < 186) Triple(jy, days / 31 + 1, days % 31 + 1)
    else {
        val rest = days - 186
        Triple(jy, rest / 30 + 7, rest % 30 + 1)
    }
}

private fun registrationNowruz(year: Int): Long = ((18..23).first {
    // Nowruz falls on a March day from 18 to 23, and first throws if none matches.
    registrationJalali(year + 621, 3, it) == Triple(year, 1, 1)
}).let { gregorianDay ->
    java.util.GregorianCalendar(java.util.TimeZone.getTimeZone("UTC")).run {
        clear()
        set(year + 621, java.util.Calendar.MARCH, gregorianDay)
        timeInMillis
    }
}

internal fun registrationMonthDays(year: Int?, month: Int?): Int = when (month) {
    // An unknown month allows up to 31 days.
    null -> 31
    // Zero days makes every day fail validRegistrationBirthDate.
    !in 1..12 -> 0
    in 1..6 -> 31
    in 7..11 -> 30
    else -> when (year) {
        null -> 30
        // The first eleven months hold 336 days, so a 365-day year leaves 29 and a 366-day year
        // leaves 30.
        !in 1200..1500 -> 0
        // Esfand has 29 or 30 days, depending on the distance to the next Nowruz.
        else -> ((registrationNowruz(year + 1) - registrationNowruz(year)) / 86_400_000L - 336L)
            .toInt()
    }
}

internal fun validRegistrationBirthDate(year: Int?, month: Int?, day: Int?): Boolean =
    year in 1200..1500 && month != null && day != null &&
        day in 1..registrationMonthDays(year, month)

internal fun loginErrorMessage(status: Int, serverMessage: String?): String =
    serverMessage?.takeIf { it.isNotBlank() } ?: when (status) {
        403 -> "دسترسی حساب شما مسدود است؛ با دفتر تماس بگیرید."
        429 -> "تعداد تلاش\u200cها زیاد است؛ کمی بعد دوباره امتحان کنید."
        in 500..599 -> "سرویس ورود موقتاً در دسترس نیست؛ دوباره تلاش کنید."
        else -> "کد نامعتبر یا منقضی است؛ کد را بررسی کنید."
    }
