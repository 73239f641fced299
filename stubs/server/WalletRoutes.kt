// Part of the backend replacement (stubs/server) written for tests and runs, not app code:
// driver and passenger wallets with their transactions, top-up in test mode (request + idempotent
// verify), withdrawals and the payout bank account (bank name read from the sheba's bank code).
package ir.pelnenex.taxi.stubs

import java.math.BigInteger
import okhttp3.mockwebserver.MockResponse

const val DEBT_LIMIT = 200_000L
const val MIN_WITHDRAW = 50_000L
const val MIN_TOPUP = 10_000L
const val COMMISSION_PERCENT = 15L

private val KIND_NAMES = mapOf(
    "topup" to "شارژ کیف پول", "fare" to "کرایه سفر", "refund" to "برگشت وجه", "commission" to "کمیسیون سفر",
    "trip_income" to "درآمد سفر", "withdraw" to "تسویه", "withdraw_refund" to "برگشت تسویه", "adjust" to "اصلاح دفتر",
)

private val BANKS = mapOf(
    "010" to "بانک مرکزی", "011" to "بانک صنعت و معدن", "012" to "بانک ملت", "013" to "بانک رفاه کارگران",
    "014" to "بانک مسکن", "015" to "بانک سپه", "016" to "بانک کشاورزی", "017" to "بانک ملی ایران",
    "018" to "بانک تجارت", "019" to "بانک صادرات ایران", "020" to "بانک توسعه صادرات", "021" to "پست بانک",
    "022" to "بانک توسعه تعاون", "053" to "بانک کارآفرین", "054" to "بانک پارسیان", "055" to "بانک اقتصاد نوین",
    "056" to "بانک سامان", "057" to "بانک پاسارگاد", "058" to "بانک سرمایه", "059" to "بانک سینا",
    "062" to "بانک آینده", "066" to "بانک دی", "069" to "بانک ایران زمین", "078" to "بانک خاورمیانه",
)

/** The 24 sheba digits (after "IR"): 2 check digits, 3 bank-code digits, 19 account digits. */
private fun shebaChecks(digits: String) =
    BigInteger(digits.substring(2) + "1827" + digits.substring(0, 2)).mod(BigInteger.valueOf(97)).toInt() == 1

fun bankName(digits: String): String? = BANKS[digits.substring(2, 5)]

/** A valid sheba (24 digits, no "IR") at [bankCode], for tests that save a bank account. */
fun sampleSheba(bankCode: String = "017", account: String = "0000001234567890123"): String {
    val check = 98 - BigInteger(bankCode + account + "182700").mod(BigInteger.valueOf(97)).toInt()
    return "%02d".format(check) + bankCode + account
}

internal fun StubBackend.post(w: Wallet, amount: Long, kind: String, tripCode: String?, description: String?) {
    w.balance += amount
    w.updatedAt = System.currentTimeMillis()
    w.txns += Txn(newId(), amount, kind, KIND_NAMES[kind] ?: kind, tripCode, w.balance, description, w.updatedAt)
}

/** One page of [w]'s transactions, newest first, filtered by kind ("" for all). */
private fun Call.page(w: Wallet): Pair<List<Txn>, Boolean> {
    val kind = q("kind").orEmpty()
    val all = w.txns.filter { kind.isEmpty() || it.kind == kind }.reversed()
    val offset = (q("offset")?.toIntOrNull() ?: 0).coerceAtLeast(0)
    val limit = (q("limit")?.toIntOrNull() ?: 20).coerceIn(1, 100)
    return all.drop(offset).take(limit) to (offset + limit < all.size)
}

private fun txnJson(t: Txn, withId: Boolean) = linkedMapOf(
    "id" to t.id.takeIf { withId }, "amount" to t.amount, "kind" to t.kind, "kind_display" to t.display,
    "trip_code" to t.tripCode, "balance_after" to t.balanceAfter, "description" to t.description,
    "created_at" to iso(t.at), "created_at_jalali" to jalali(t.at),
)

private fun withdrawalJson(w: Withdrawal) = linkedMapOf(
    "id" to w.id, "amount" to w.amount, "sheba_number" to "IR" + w.sheba, "sheba_owner_name" to w.owner,
    "bank_name" to w.bank, "status" to w.status,
    "status_display" to mapOf("pending" to "در انتظار بررسی", "paid" to "پرداخت شد", "rejected" to "رد شد")
        .getOrDefault(w.status, "لغو شد"),
    "admin_note" to w.note, "ref_id" to w.refId, "created_at" to iso(w.at), "created_at_jalali" to jalali(w.at),
    "decided_at" to w.decidedAt?.let(::iso), "decided_at_jalali" to w.decidedAt?.let(::jalali),
)

private fun withdrawable(a: Account) = maxOf(0L, a.wallet.balance)

private fun canGo(b: StubBackend, a: Account) = a.driver?.let { b.canGoOnline(it) } ?: false

/** Checks and stores a payout account; returns the bank name. */
private fun saveAccount(a: Account, rawSheba: String?, rawOwner: String?): String {
    val digits = asciiDigits(rawSheba.orEmpty()).uppercase().removePrefix("IR").filter { !it.isWhitespace() }
    if (!Regex("\\d{24}").matches(digits) || !shebaChecks(digits)) throw Refuse(400, "شماره شبا معتبر نیست")
    val bank = bankName(digits) ?: throw Refuse(400, "بانک این شماره شبا شناخته نشد")
    val owner = rawOwner?.trim().orEmpty()
    if (owner.length < 3) throw Refuse(400, "نام صاحب حساب را وارد کنید")
    a.sheba = digits
    a.shebaOwner = owner
    return bank
}

private fun StubBackend.topupRequest(c: Call, passenger: Boolean): Map<String, Any?> {
    val amount = c.l("amount") ?: 0
    if (amount < MIN_TOPUP) throw Refuse(400, "حداقل مبلغ شارژ ۱۰٬۰۰۰ تومان است")
    if (amount > 50_000_000) throw Refuse(400, "حداکثر مبلغ شارژ ۵۰ میلیون تومان است")
    val p = Payment(newId(), c.me.mobile, passenger, amount)
    payments[p.id] = p
    return mapOf(
        "message" to "درخواست پرداخت ساخته شد", "payment_id" to p.id, "gateway_url" to "${baseUrl}pay/${p.id}/",
        "test_mode" to topupTestMode,
    )
}

/** Credits a payment once; later calls answer the same balance without a second credit. */
private fun StubBackend.topupVerify(c: Call, passenger: Boolean): Map<String, Any?> {
    val p = payments[c.l("payment_id")?.toInt() ?: -1]
        ?.takeIf { it.mobile == c.me.mobile && it.passenger == passenger }
        ?: throw Refuse(404, "پرداخت پیدا نشد")
    val a = account(p.mobile)
    val w = if (passenger) a.passengerWallet else a.wallet
    val message = if (p.settled) "این پرداخت قبلاً تأیید شده است" else {
        if (!topupTestMode && !p.paid) throw Refuse(400, "پرداخت هنوز انجام نشده است")
        p.settled = true
        post(w, p.amount, "topup", null, "شارژ آزمایشی")
        "کیف پول شارژ شد"
    }
    return mapOf(
        "message" to message, "amount" to p.amount, "new_balance" to w.balance,
        "can_go_online" to if (passenger) null else canGo(this, a),
    )
}

internal fun StubBackend.walletRoutes() = listOf(
    Route("GET", "api/wallet/") { c ->
        val a = account(c.me.mobile)
        val (rows, more) = c.page(a.wallet)
        mapOf(
            "wallet" to mapOf(
                "balance" to a.wallet.balance, "minimum_balance" to -DEBT_LIMIT, "updated_at" to iso(a.wallet.updatedAt),
            ),
            "transactions" to rows.map { txnJson(it, true) }, "can_go_online" to canGo(this, a), "has_more" to more,
            "withdrawable" to withdrawable(a), "min_withdraw" to MIN_WITHDRAW,
            "sheba_number" to a.sheba?.let { "IR$it" }, "sheba_owner_name" to a.shebaOwner,
            "bank_name" to a.sheba?.let(::bankName),
        )
    },
    Route("POST", "api/wallet/topup/request/") { c -> topupRequest(c, false) },
    Route("POST", "api/wallet/topup/verify/") { c -> topupVerify(c, false) },
    Route("GET", "api/passenger/wallet/") { c ->
        val w = account(c.me.mobile).passengerWallet
        val (rows, more) = c.page(w)
        mapOf(
            "wallet" to mapOf("balance" to w.balance, "updated_at" to iso(w.updatedAt)),
            "transactions" to rows.map { txnJson(it, false) }, "has_more" to more,
        )
    },
    Route("POST", "api/passenger/wallet/topup/request/") { c -> topupRequest(c, true) },
    Route("POST", "api/passenger/wallet/topup/verify/") { c -> topupVerify(c, true) },
    Route("GET", "pay/{n}/", open = true) { c ->
        val p = payments[c.n] ?: throw Refuse(404, "پرداخت پیدا نشد")
        p.paid = true
        MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
            .setBody("<html><body dir=\"rtl\">پرداخت ${p.amount} تومان انجام شد؛ به برنامه برگردید.</body></html>")
    },
    Route("GET", "api/wallet/bank-account/") { c ->
        val a = account(c.me.mobile)
        mapOf(
            "has_account" to (a.sheba != null), "sheba_number" to a.sheba?.let { "IR$it" },
            "sheba_owner_name" to a.shebaOwner, "bank_name" to a.sheba?.let(::bankName),
        )
    },
    Route("POST", "api/wallet/bank-account/") { c ->
        val a = account(c.me.mobile)
        val bank = saveAccount(a, c.s("sheba"), c.s("owner_name"))
        mapOf(
            "has_account" to true, "sheba_number" to "IR${a.sheba}", "sheba_owner_name" to a.shebaOwner,
            "bank_name" to bank, "message" to "حساب بانکی ثبت شد",
        )
    },
    Route("POST", "api/wallet/withdraw/request/") { c ->
        val a = account(c.me.mobile)
        if (c.s("sheba") != null) saveAccount(a, c.s("sheba"), c.s("owner_name") ?: a.shebaOwner)
        val sheba = a.sheba ?: throw Refuse(400, "ابتدا حساب بانکی تسویه را ثبت کنید")
        val amount = c.l("amount") ?: 0
        val free = withdrawable(a)
        val extra = mapOf("withdrawable" to free)
        if (amount < MIN_WITHDRAW) throw Refuse(400, "حداقل مبلغ تسویه ۵۰٬۰۰۰ تومان است", extra)
        if (amount > free) throw Refuse(400, "مبلغ درخواستی بیشتر از موجودی قابل تسویه است", extra)
        val w = Withdrawal(newId(), a.mobile, amount, sheba, a.shebaOwner.orEmpty(), bankName(sheba)!!, System.currentTimeMillis())
        withdrawals[w.id] = w
        post(a.wallet, -amount, "withdraw", null, "درخواست تسویه #${w.id}")
        mapOf(
            "message" to "درخواست تسویه ثبت شد", "withdrawal" to withdrawalJson(w), "new_balance" to a.wallet.balance,
            "withdrawable" to withdrawable(a),
        )
    },
    Route("GET", "api/wallet/withdrawals/") { c ->
        mapOf("withdrawals" to withdrawals.values.filter { it.mobile == c.me.mobile }.reversed().map(::withdrawalJson))
    },
    Route("POST", "api/wallet/withdrawals/{n}/cancel/") { c ->
        val w = withdrawals[c.n]?.takeIf { it.mobile == c.me.mobile } ?: throw Refuse(404, "درخواست تسویه پیدا نشد")
        if (w.status != "pending") throw Refuse(409, "فقط درخواستِ در انتظار بررسی لغو می‌شود")
        val a = account(w.mobile)
        w.status = "cancelled"
        w.decidedAt = System.currentTimeMillis()
        post(a.wallet, w.amount, "withdraw_refund", null, "لغو درخواست تسویه #${w.id}")
        mapOf(
            "message" to "درخواست تسویه لغو شد", "withdrawal" to withdrawalJson(w), "new_balance" to a.wallet.balance,
            "withdrawable" to withdrawable(a),
        )
    },
)
