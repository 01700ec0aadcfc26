// Stand-in for the EasyTradeGame game server's logic (the real server is not reachable here): one local player,
// a small product catalogue whose prices follow a deterministic random walk, proposals, option deals and the user
// status, answering the REST endpoints and hub methods described in shared/protocol.md section 4.
package etgserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayDeque
import java.util.Random
import java.util.UUID
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.sign

internal val gson = Gson()

class Product(
    val instrumentSymbol: String, val productName: String, val baseCurrency: String, val baseCurrencyName: String,
    val nonBaseCurrency: String, val nonBaseCurrencyName: String, val allowedToOpenTrade: Boolean,
    val allowedToCloseTrade: Boolean, val isVisibleToFront: Boolean, val isDefault: Boolean,
    val baseAmountDecimalDigits: Int, val fractionalPoints: Int, val fractionalSubstruct: Int, val units: Double,
    val minRiskAmountAbc: Double, val maxRiskAmountAbc: Double, val etgProductId: Int,
    val productExpirationPeriod: String, val durationSec: Int, val productCategories: List<String>, val sortKey: String
)

class Spot(
    val currentSpotId: String, val unixtimeMs: Long, val instrumentSymbol: String, val spotRateMid: Double,
    val currentSpotHash: String, val spotRateDirection: Int
)

class OpenProposal(
    val requestId: String, val openProposalId: String, val currentSpotId: String, val durationSec: Int,
    val etgProductId: Int, val isTradingActive: Boolean, val baseAmount: Double, val basePricePips: Double,
    val riskAmountAbc: Double, val riskAmountNonBase: Double, val conversionSpotRate: Double, val openProposalHash: String
)

class CloseProposal(
    val closeProposalId: String, val currentSpotId: String, val etgOptionDealId: Long, val conversionSpotRate: Double,
    val payoutAmountNonBase: Double, val payoutAmountAbc: Double, val profitAmountNonBase: Double,
    val profitAmountAbc: Double, val closeProposalHash: String
)

class State(
    val unixtimeMs: Long, val spotRate: Double, val premiumAmount: Double, val premiumAmountUSD: Double,
    val premiumAmountAccBaseCurrency: Double?
)

class Deal(
    val optionDealId: Long, val productId: Int, val optionType: Byte, val orderType: Byte,
    val expirationUnixtimeMs: Long, val instrumentSymbol: String, val baseAmount: Double, val baseAmountUsd: Double,
    val nonBaseAmount: Double, val nonBaseAmountUsd: Double, val strike: Double, val openState: State,
    var optionStatus: Byte, var isOpen: Boolean, var closeState: State?, var profitAmount: Double?,
    var profitAmountUSD: Double?, var profitAmountAccBaseCurrency: Double?, val paybackSpotRate: Double,
    val openDealRequestId: String, var wonDealShareCreditUsd: Double?
) {
    @Transient var shareCredited = false
}

private const val SCALE = 20.0 // a relative move of SCALE * per-tick volatility changes the payout by the whole risk
private const val WELCOME_BONUS = 100.0
private const val INVITEE_BONUS = 25.0
private const val SHARE_BONUS = 50.0

internal fun r2(x: Double) = BigDecimal(x).setScale(2, RoundingMode.HALF_UP).toDouble()
private fun hash(s: String) = "%08x".format(s.hashCode())

class Instr(val p: Product, start: Double, val vol: Double, val unlockAt: Int) {
    private val rnd = Random(p.instrumentSymbol.hashCode().toLong())
    private var raw = start
    private var n = 0L
    val ticks = ArrayDeque<Pair<Long, Double>>()
    var prevTime = 0L
    var prevRate = start
    lateinit var spot: Spot

    fun round(x: Double, digits: Int = p.fractionalPoints) = BigDecimal(x).setScale(digits, RoundingMode.HALF_UP).toDouble()

    fun move(factor: Double) { raw *= factor }

    fun step(t: Long) {
        raw *= exp(vol * rnd.nextGaussian())
        val r = round(raw)
        ticks.peekLast()?.let { prevTime = it.first; prevRate = it.second }
        ticks.add(t to r)
        while (ticks.first.first < t - 7_500_000) ticks.removeFirst()
        val id = "${p.instrumentSymbol}-${++n}"
        spot = Spot(id, t, p.instrumentSymbol, r, hash("$id|$t|$r"), if (ticks.size < 2) 0 else sign(r - prevRate).toInt())
    }

    /** Payout factor of a deal opened at [strike] in direction [dir] (+1 up, -1 down) at [rate]. */
    fun factor(strike: Double, dir: Int, rate: Double) = (0.9 + dir * (rate / strike - 1) / (SCALE * vol)).coerceIn(0.0, 1.9)
}

private fun product(id: Int, sym: String, name: String, base: String, baseName: String, default: Boolean, digits: Int,
                    fp: Int, fs: Int, dur: Int, vararg cats: String) =
    Product(sym, name, base, baseName, "USD", "US Dollar", true, true, true, default, digits, fp, fs, 1.0, 5.0, 50.0,
        id, "${dur / 60}m", dur, cats.toList(), "%03d".format(id))

class Player {
    var registered = false
    var balance = 0.0
    var profit = 0.0
    var dealCount = 0
    var profitable = 0
    var inviteCode: String? = null
    var shareBonusGiven = false
    val open = LinkedHashMap<Long, Deal>()
    val closed = ArrayList<Deal>()
    val topUps = ArrayDeque<Pair<Int, Double>>()
    var seen = Triple(0, 0, 0.0) // dealCount, profitable deals, profit at the last pushed status
}

private class Issued(val id: String, val t: Long, val prop: Any, val rate: Double, val spotId: String)

private class Fail(val status: Int, val code: Int, msg: String) : Exception(msg)

class Game {
    val instrs = listOf(
        Instr(product(1, "BTCUSD", "Bitcoin", "BTC", "Bitcoin", true, 4, 2, 0, 3600, "POPULAR", "CRYPTOS"), 43000.0, 0.0004, 0),
        Instr(product(2, "EURUSD", "EUR/USD", "EUR", "Euro", false, 0, 5, 1, 3600, "POPULAR", "FOREX"), 1.085, 0.00003, 0),
        Instr(product(3, "ETHUSD", "Ethereum", "ETH", "Ether", false, 3, 2, 0, 1800, "CRYPTOS"), 2300.0, 0.0005, 1),
        Instr(product(4, "GBPUSD", "GBP/USD", "GBP", "Pound Sterling", false, 0, 5, 1, 900, "FOREX"), 1.27, 0.00004, 3),
        Instr(product(5, "XAUUSD", "Gold", "XAU", "Gold", false, 3, 2, 0, 3600, "METALS", "COMMODITIES"), 2000.0, 0.0001, 5)
    )
    private val bySym = instrs.associateBy { it.p.instrumentSymbol }
    private val byId = instrs.associateBy { it.p.etgProductId }
    val player = Player()
    val sessions = LinkedHashMap<String, Long>()
    private val proposals = LinkedHashMap<String, Issued>()
    private val used = HashSet<String>()
    private var dealSeq = 1000L
    private var txSeq = 5000L
    val outbox = ArrayList<Pair<Hub, String>>()
    val restLog = ArrayList<Pair<String, JsonObject>>()
    val hubLog = ArrayList<Pair<String, JsonArray>>()
    val fcmTokens = ArrayList<String>()
    val sharedEvents = ArrayList<Int>()
    val refusals = HashMap<String, Pair<Int, String>>() // endpoint -> error code and message for its next request
    var signUserRefusal: Int? = null // test hook: SignUser answers 400 with this error code
    var marketClosed = false // no prices and proposals while set

    init { // one hour and a bit of history, so the first chart snapshot is full
        val now = System.currentTimeMillis()
        var t = now - 3_720_000
        while (t < now) { instrs.forEach { it.step(t) }; t += 500 }
    }

    private fun err(code: Int, msg: String) =
        mapOf("error" to mapOf("errorMessage" to msg, "errorType" to 1, "errorCode" to code, "errorTicketId" to UUID.randomUUID().toString()))

    private fun JsonObject.str(name: String) = get(name)?.takeIf { it.isJsonPrimitive }?.asString

    fun rest(name: String, b: JsonObject): Pair<Int, Any> {
        restLog += name to b
        refusals.remove(name)?.let { return 400 to err(it.first, it.second) }
        return try { doRest(name, b) } catch (f: Fail) { f.status to err(f.code, f.message!!) }
    }

    private fun doRest(name: String, b: JsonObject): Pair<Int, Any> {
        val now = System.currentTimeMillis()
        val p = player
        when (name) {
            "SignUser" -> {
                val code = b.str("googleServerAuthCode")
                signUserRefusal?.let { return 400 to err(it, "Sign-in refused") }
                if (code == null || !code.startsWith("auth-")) return 400 to err(40110, "Offline access not authorized")
                val isNew = !p.registered
                if (isNew) {
                    p.registered = true
                    credit(WELCOME_BONUS, 0)
                    if (!b.str("inviteCode").isNullOrEmpty()) credit(INVITEE_BONUS, 4)
                }
                val sid = UUID.randomUUID().toString()
                sessions[sid] = now
                return 200 to mapOf("sessionId" to sid, "isNewRegistration" to isNew)
            }
            "GetLocalizationItems" -> return 200 to if (b.str("culture")?.startsWith("es") == true) ES else EN
        }
        if (b.str("sessionId") !in sessions) return 401 to err(40102, "Session expired")
        return when (name) {
            "GetEtgProducts" -> 200 to mapOf("etgProducts" to instrs.associate { it.p.etgProductId.toString() to it.p }, "responseUnixtimeMs" to now)
            "GetProductChartSnapshot" -> {
                val sym = b.str("instrumentSymbol") ?: ""
                val dur = b.get("snapshotDurationSec")?.asInt ?: 3600
                val pms = (b.get("aggregationPeriodSec")?.asInt ?: 60).coerceAtLeast(1) * 1000L
                val points = sortedMapOf<Long, Float>()
                bySym[sym]?.ticks?.forEach { (t, r) ->
                    val end = (t / pms + 1) * pms
                    if (end <= now && end > now - dur * 1000L) points[end] = r.toFloat()
                }
                200 to mapOf("instrumentSymbol" to sym, "snapshotDurationSec" to dur,
                    "chartPointDictionary" to points.entries.associate { it.key.toString() to it.value })
            }
            "EtgOpenOptionDeal" -> open(b, now)
            "EtgCloseOptionDeal" -> close(b, now)
            "EtgRegisterUserInvite" -> 200 to mapOf("inviteCode" to (p.inviteCode ?: ("ETG" + UUID.randomUUID().toString()
                .replace("-", "").take(6).uppercase())).also { p.inviteCode = it })
            "RegisterFcmToken" -> { fcmTokens += b.str("fcmToken") ?: ""; 200 to emptyMap<String, Any>() }
            "AppSharedEvent" -> {
                val type = b.get("sharedEventType")?.asInt ?: 0
                sharedEvents += type
                if (type == 1 && !p.shareBonusGiven && p.balance < minRisk()) { p.shareBonusGiven = true; credit(SHARE_BONUS, 1) }
                if (type == 2) p.closed.lastOrNull { it.wonDealShareCreditUsd != null && !it.shareCredited }
                    ?.let { it.shareCredited = true; credit(it.wonDealShareCreditUsd!!, 2) }
                200 to emptyMap<String, Any>()
            }
            else -> 404 to err(40400, "Unknown endpoint $name")
        }
    }

    private fun issued(prop: JsonObject?, idName: String, spot: JsonObject?): Issued {
        val iss = proposals[prop?.str(idName)] ?: throw Fail(400, 40044, "Proposal expired")
        if (iss.id in used) throw Fail(400, 40046, "Proposal already used")
        if (spot?.str("currentSpotId") != iss.spotId) throw Fail(400, 40043, "Spot does not match the proposal")
        return iss
    }

    private fun open(b: JsonObject, now: Long): Pair<Int, Any> {
        val iss = issued(b.getAsJsonObject("etgOpenTradeProposal"), "openProposalId", b.getAsJsonObject("currentSpot"))
        val pr = iss.prop as OpenProposal
        val type = when (b.str("optionType")) { "Call" -> 0; "Put" -> 1; else -> throw Fail(400, 40041, "Unknown option type") }
        val risk = pr.riskAmountAbc
        if (player.balance < risk) throw Fail(400, 40042, "Insufficient balance")
        used += iss.id
        val i = byId.getValue(pr.etgProductId)
        val strike = iss.rate
        val notional = r2(pr.baseAmount * strike)
        val deal = Deal(++dealSeq, pr.etgProductId, type.toByte(), 0, now + i.p.durationSec * 1000L, i.p.instrumentSymbol,
            pr.baseAmount, notional, notional, notional, strike, State(now, strike, risk, risk, risk), 1, true, null, null,
            null, null, i.round(strike * (1 + (1 - 2 * type) * 0.1 * SCALE * i.vol)), pr.requestId, null)
        player.balance = r2(player.balance - risk)
        player.dealCount++
        player.open[deal.optionDealId] = deal
        push(EtgServer.hubs, positions = true, status = true)
        return 200 to mapOf("openedEtgDeal" to deal, "transactionId" to ++txSeq, "updatedBalance" to player.balance,
            "responseTime" to now, "dealCount" to player.dealCount)
    }

    private fun close(b: JsonObject, now: Long): Pair<Int, Any> {
        val prop = b.getAsJsonObject("etgCloseTradeProposal")
        val deal = player.open[prop?.get("etgOptionDealId")?.asLong] ?: throw Fail(400, 40045, "Deal to close not found")
        val iss = issued(prop, "closeProposalId", b.getAsJsonObject("currentSpot"))
        used += iss.id
        settle(deal, iss.rate, (iss.prop as CloseProposal).payoutAmountAbc, now)
        return 200 to mapOf("closedEtgDeal" to deal, "transactionId" to ++txSeq, "balance" to player.balance, "responseTime" to now)
    }

    private fun payout(d: Deal, rate: Double) =
        r2(d.openState.premiumAmount * byId.getValue(d.productId).factor(d.strike, 1 - 2 * d.optionType, rate))

    private fun settle(d: Deal, rate: Double, payout: Double, now: Long) {
        val profit = r2(payout - d.openState.premiumAmount)
        d.closeState = State(now, rate, payout, payout, payout)
        d.profitAmount = profit; d.profitAmountUSD = profit; d.profitAmountAccBaseCurrency = profit
        d.isOpen = false; d.optionStatus = 2
        if (profit > 0) { d.wonDealShareCreditUsd = r2(maxOf(1.0, profit / 2)); player.profitable++ }
        player.balance = r2(player.balance + payout)
        player.profit = r2(player.profit + profit)
        player.open.remove(d.optionDealId)
        player.closed += d
        push(EtgServer.hubs, positions = true, status = true)
    }

    private fun credit(amount: Double, type: Int) {
        player.balance = r2(player.balance + amount)
        player.topUps.add(type to amount)
        push(EtgServer.hubs, positions = false, status = true)
    }

    private fun minRisk() = instrs.minOf { it.p.minRiskAmountAbc }
    private fun tabs(deals: Int) = minOf(2 + deals / 2, 5)
    private fun riskLevel(deals: Int) = minOf(10.0 + 5 * deals, 50.0)
    private fun crossed(before: Int, after: Int, n: Int) = before < n && after >= n

    fun status(): Map<String, Any?> {
        val p = player
        val (sd, sp, sprofit) = p.seen
        val locked = instrs.filter { it.unlockAt > p.dealCount }
        val newly = instrs.filter { it.unlockAt > sd && it.unlockAt <= p.dealCount }
        val top = p.topUps.peekFirst()
        return mapOf(
            "userBalance" to mapOf("balance" to p.balance, "profit" to p.profit, "isTopUpAlert" to (top != null),
                "topUpAlertType" to top?.first, "topUpAmount" to top?.second),
            "lowBalance" to if (p.balance >= minRisk()) null else mapOf("dealsLeft" to (p.balance / minRisk()).toInt(),
                "shareBonusAmountUsd" to SHARE_BONUS, "sharePromptType" to if (p.shareBonusGiven) 2 else 1),
            "unlockableFeatures" to mapOf(
                "availableTabsCount" to tabs(p.dealCount), "isProductSelectionUnlocked" to (p.dealCount >= 1),
                "isRiskSelectionUnlocked" to (p.dealCount >= 2), "lockedProductIds" to locked.map { it.p.etgProductId },
                "lockedProductNames" to locked.map { it.p.productName }, "lockedRiskLevel" to riskLevel(p.dealCount),
                "unlockedInstrumentCount" to instrs.size - locked.size,
                "isUnlockedTabsAlert" to (tabs(p.dealCount) > tabs(sd)),
                "isUnlockedRiskAlert" to (riskLevel(p.dealCount) > riskLevel(sd)),
                "isUnlockedProductsAlert" to newly.isNotEmpty(), "alertUnlockedProductNames" to newly.map { it.p.productName },
                "is10UnlockedAchievementsAlert" to crossed(sd + sp, p.dealCount + p.profitable, 10),
                "is3ProfitableDealsAlert" to crossed(sp, p.profitable, 3),
                "is5ProfitableDealsAlert" to crossed(sp, p.profitable, 5),
                "is10TradesAlert" to crossed(sd, p.dealCount, 10),
                "isLeaderBoardRankUpgradeAlert" to (floor(p.profit / 100) > floor(sprofit / 100))),
            "deviceActivity" to mapOf("isMyDeviceActive" to true))
    }

    /** Test hook: the player's record as after [deals] deals, then the status push (unlocks and alerts follow from it). */
    fun record(deals: Int, profitable: Int, profit: Double) {
        player.dealCount = deals; player.profitable = profitable; player.profit = profit
        push(EtgServer.hubs, positions = false, status = true)
    }
    /** Test hook: every proposal issued so far counts as used (40046 on its next use). */
    fun useProposals() { used += proposals.keys }

    private fun positions() = mapOf("positionList" to player.open.values.map { mapOf("etgOptionDeal" to it) })

    /** Queues the positions list and/or the user status to those of [hubs] subscribed to them. */
    internal fun push(hubs: Collection<Hub>, positions: Boolean, status: Boolean) {
        val st = status()
        var statusSent = false
        for (h in hubs) if (h.session in sessions) {
            val events = ArrayList<Pair<String, Any>>()
            if (positions && h.positions) events += "UpdateEtgOpenPositions" to positions()
            if (status && h.status) { events += "UpdateEtgUserStatus" to st; statusSent = true }
            if (events.isNotEmpty()) outbox += h to h.events(events)
        }
        if (statusSent) { player.seen = Triple(player.dealCount, player.profitable, player.profit); player.topUps.pollFirst() }
    }

    /** Hub method call; returns the result object, or null when there is no such method. */
    fun invoke(h: Hub, method: String, args: JsonArray): Any? {
        hubLog += method to args
        if (h.session !in sessions) return err(40102, "Session expired")
        val a = if (args.size() > 0) args[0] else null
        val o = if (a != null && a.isJsonObject) a.asJsonObject else JsonObject()
        when (method.lowercase()) {
            "subscribetocurrentspot" -> h.spots += o.str("instrumentSymbol")!!
            "unsubscribetocurrentspot" -> h.spots -= o.str("instrumentSymbol")!!
            "subscribetoproductchart" -> { // a new subscriber gets the last completed period at once, as later ones at each boundary
                val s = o.str("instrumentSymbol")!!
                val period = o.get("aggregationPeriodSec")?.asInt ?: 60
                h.charts[s] = period
                val end = System.currentTimeMillis() / (period * 1000L) * period * 1000L
                bySym[s]?.ticks?.lastOrNull { it.first < end }?.let { outbox += h to h.events(listOf("UpdateProductChart" to
                    mapOf("instrumentSymbol" to s, "unixtimeMs" to end, "aggregatedSpotRate" to it.second, "aggregationPeriodSec" to period))) }
            }
            "unsubscribetoproductchart" -> h.charts.remove(o.str("instrumentSymbol")!!)
            "subscribetoetgopentradeproposal" ->
                h.opens[o.str("requestId")!!] = o.get("productId").asInt to o.get("riskAmountAbc").asDouble
            "unsubscribetoetgopentradeproposal" -> h.opens.remove(o.str("requestId")!!)
            "subscribetoetgclosetradeproposal" -> h.closes += a!!.asLong
            "unsubscribetoetgclosetradeproposal" -> h.closes -= a!!.asLong
            "subscribetoetgopenpositions" -> { h.positions = true; push(listOf(h), positions = true, status = false) }
            "unsubscribetoetgopenpositions" -> h.positions = false
            "subscribetoetguserstatus" -> { h.status = true; push(listOf(h), positions = false, status = true) }
            "unsubscribeetguserstatus" -> h.status = false
            else -> return null
        }
        return emptyMap<String, Any>()
    }

    fun tick(now: Long) {
        if (!marketClosed) instrs.forEach { it.step(now) }
        val iter = proposals.values.iterator()
        while (iter.hasNext()) { val x = iter.next(); if (x.t >= now - 60_000) break; iter.remove(); used.remove(x.id) }
        player.open.values.filter { it.expirationUnixtimeMs <= now }.forEach {
            val rate = byId.getValue(it.productId).spot.spotRateMid
            settle(it, rate, payout(it, rate), now)
        }
        for (h in EtgServer.hubs) {
            if (h.session !in sessions || marketClosed) { if (now - h.lastSent > 5000) outbox += h to "{}"; continue }
            val events = ArrayList<Pair<String, Any>>()
            val syms = LinkedHashSet(h.spots)
            h.opens.values.forEach { byId[it.first]?.let { i -> syms += i.p.instrumentSymbol } }
            h.closes.forEach { id -> player.open[id]?.let { syms += it.instrumentSymbol } }
            syms.forEach { s -> bySym[s]?.let { events += "UpdateCurrentSpot" to it.spot } }
            h.opens.forEach { (reqId, sub) ->
                val i = byId[sub.first] ?: return@forEach
                val risk = sub.second
                val base = i.round(risk / (i.spot.spotRateMid * SCALE * i.vol), i.p.baseAmountDecimalDigits)
                val pips = i.round(i.spot.spotRateMid * Math.pow(10.0, (i.p.fractionalPoints - i.p.fractionalSubstruct).toDouble()), 1)
                val id = UUID.randomUUID().toString()
                val prop = OpenProposal(reqId, id, i.spot.currentSpotId, i.p.durationSec, i.p.etgProductId, true, base, pips,
                    risk, risk, 1.0, hash("$id|$reqId|${i.spot.currentSpotId}|$risk"))
                proposals[id] = Issued(id, now, prop, i.spot.spotRateMid, i.spot.currentSpotId)
                events += "UpdateEtgOpenTradeProposal" to prop
            }
            h.closes.forEach { dealId ->
                val d = player.open[dealId] ?: return@forEach
                val spot = bySym.getValue(d.instrumentSymbol).spot
                val pay = payout(d, spot.spotRateMid)
                val profit = r2(pay - d.openState.premiumAmount)
                val id = UUID.randomUUID().toString()
                val prop = CloseProposal(id, spot.currentSpotId, dealId, 1.0, pay, pay, profit, profit,
                    hash("$id|$dealId|${spot.currentSpotId}|$pay"))
                proposals[id] = Issued(id, now, prop, spot.spotRateMid, spot.currentSpotId)
                events += "UpdateEtgCloseTradeProposal" to prop
            }
            h.charts.forEach { (s, period) ->
                val i = bySym[s] ?: return@forEach
                val pms = period * 1000L
                if (i.prevTime / pms != now / pms) events += "UpdateProductChart" to mapOf("instrumentSymbol" to s,
                    "unixtimeMs" to now / pms * pms, "aggregatedSpotRate" to i.prevRate, "aggregationPeriodSec" to period)
            }
            if (events.isNotEmpty()) outbox += h to h.events(events) else if (now - h.lastSent > 5000) outbox += h to "{}"
        }
    }

    companion object {
        val EN = mapOf("label_up" to "Up", "label_down" to "Down", "label_markets_game" to "Markets Game",
            "label_invite_text" to "Think you can read the markets? Play the local trading game and see how far you get!",
            "popular" to "Popular", "forex" to "Currencies", "cryptos" to "Crypto", "metals" to "Metals",
            "commodities" to "Commodities")
        val ES = mapOf("label_up" to "Sube", "label_down" to "Baja", "label_markets_game" to "Juego de Mercados",
            "label_invite_text" to "¿Crees que sabes leer los mercados? ¡Juega al juego de trading local y mira hasta dónde llegas!",
            "popular" to "Populares", "forex" to "Divisas", "cryptos" to "Cripto", "metals" to "Metales",
            "commodities" to "Materias primas")
    }
}
