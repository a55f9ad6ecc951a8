/*
 * Builds the app's whole user interface in code as a single activity that switches between a
 * pairing screen and a home screen of order alerts. Every state change, whether a tap, a fetched
 * order list, an update check or progress, a picked sound or a pairing result, ends in render().
 * render() empties the root layout and rebuilds whichever screen Pairing reports. Network and
 * update work runs on plain background threads and hands results back through runOnUiThread before
 * any field is touched. Fields such as update, updateState and the expanded-order set survive
 * these rebuilds and decide what each redraw shows.
 */
package app.dratanex.alerts

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat

import com.google.firebase.messaging.FirebaseMessaging

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale

import org.json.JSONObject

/**
 * Keeps no view references between redraws apart from root; each screen is rebuilt from the fields
 * below and from the stores it reads.
 */
class MainActivity : AppCompatActivity() {

    /**
     * The single vertical container every screen is drawn into; render() clears it, so no child
     * view outlives one redraw.
     */
    private lateinit var root: LinearLayout
    private lateinit var regular: Typeface
    private lateinit var bold: Typeface

    private val bg = Color.parseColor("#12101A")
    private val surface = Color.parseColor("#1D1A27")
    private val surface2 = Color.parseColor("#272335")
    private val line = Color.parseColor("#2F2A3D")
    private val gold = Color.parseColor("#E2A516")
    private val goldSoft = Color.parseColor("#33291A")
    private val ink = Color.parseColor("#F3EFE6")
    private val muted = Color.parseColor("#9C95A8")
    private val green = Color.parseColor("#5FD38D")
    private val red = Color.parseColor("#E5736B")

    private val months = arrayOf(
        "يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
        "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر",
    )

    /**
     * Set by each background update check and read by updateBanner(); the banner appears only
     * while this is non-null.
     */
    private var update: Updater.Info? = null
    /**
     * Progress or error text under the update banner, such as "40%". It is null when nothing is in
     * progress or the last install succeeded.
     */
    private var updateState: String? = null
    /**
     * Ids of order cards the user has expanded; orderCard() consults it on every redraw, so
     * expansion survives the list being rebuilt.
     */
    private val open = mutableSetOf<String>()

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity is started.
     */
    private val pickSound = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        val uri = it.data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        // A cancelled picker or a result without a URI leaves the current sound unchanged.
        if (it.resultCode == RESULT_OK && uri != null) {
            AlertsApp.setSound(this, uri)
            render()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to the platform typefaces when the bundled fonts cannot be loaded, so label()
        // and the other builders always have a font.
        regular = ResourcesCompat.getFont(this, R.font.plex_regular) ?: Typeface.DEFAULT
        bold = ResourcesCompat.getFont(this, R.font.plex_bold) ?: Typeface.DEFAULT_BOLD

        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(22), dp(18), dp(28))
            // Forces right-to-left layout for the Arabic interface whatever the device locale, so
            // START gravity and row order follow RTL.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        // isFillViewport lets a short screen, such as the centred pairing form, stretch to the
        // full height instead of collapsing.
        setContentView(ScrollView(this).apply {
            setBackgroundColor(bg)
            isFillViewport = true
            addView(root)
        })
        // Asked once per creation; the screen is drawn straight away whether or not permission is
        // granted.
        askNotifications()
        render()
    }

    override fun onResume() {
        super.onResume()
        // Order updates redraw the screen only while it is in the foreground; onPause clears the
        // listener again.
        Orders.listener = { render() }
        refresh()
        // Look for an update in the background and redraw with the result.
        Thread {
            // Updater.check runs off the main thread; its result, null or not, replaces update
            // only on the UI thread.
            val found = Updater.check(this)
            runOnUiThread {
                update = found
                render()
            }
        }.start()
    }

    override fun onPause() {
        super.onPause()
        Orders.listener = null
    }

    /** Pull the latest orders; a 403 drops the pairing and goes back to the code screen. */
    private fun refresh() {
        if (!Pairing.isPaired(this)) return
        Thread {
            // A failed fetch counts as 0, so only an explicit 403 result unpairs; any other
            // outcome leaves the pairing in place.
            if (runCatching { Orders.fetch(this) }.getOrDefault(0) == 403) runOnUiThread {
                Pairing.forget(this)
                render()
            }
        }.start()
    }

    private fun render() {
        // Clears everything first, so each screen builder appends from an empty root and never
        // needs to remove old views.
        root.removeAllViews()
        if (Pairing.isPaired(this)) home() else pairing()
    }

    // ── Home ─────────────────────────────────────────────────────────────────

    private fun home() {
        // The header gets connected = true, which adds the status badge and the refresh button.
        root.addView(header(connected = true))
        updateBanner()?.let { root.addView(it) }

        val orders = Orders.all(this)
        // The device's default time zone defines "today", matching day(), which converts each
        // order's instant in that zone.
        val today = LocalDate.now()
        // Test orders are left out of the totals but still listed below, because `listed` does not
        // filter them. Orders whose "at" cannot be parsed get a null day and never count as today.
        val todays = orders.filter { it.optString("test").isEmpty() && day(it.optString("at")) == today }
        // Use the stored summary when it is for the current UTC day; otherwise total
        // this device's own orders of today.
        val snap = Orders.today(this)?.takeIf { it.optString("day") == LocalDate.now(ZoneId.of("UTC")).toString() }
        // The count comes from the stored summary when it is for today, otherwise from the
        // filtered local orders.
        val shown = snap?.optInt("orders") ?: todays.size
        // Picks the Arabic plural form for counts 3 to 10 and the singular form otherwise. For
        // example, 5 gets "طلبات", while 1 or 11 gets "طلب".
        val countLabel = "$shown " + if (shown in 3..10) "طلبات" else "طلب"

        root.addView(row(top = 18).apply {
            if (snap != null) {
                // The summary holds whole-currency amounts, so they are multiplied by 100 before
                // money(), which expects cents. A negative net is drawn in red on the gold card.
                val net = snap.optLong("net")
                addView(stat(R.drawable.i_trend, getString(R.string.today_net),
                    "${money(net * 100)} ج.م", null, highlight = true,
                    valueColor = if (net < 0) red else bg), weight())
                addSpace(10)
                addView(stat(R.drawable.i_cart, getString(R.string.today_sales),
                    "${money(snap.optLong("sales") * 100)} ج.م", countLabel, highlight = false), weight())
            } else {
                // Any currency other than "USD" counts toward the local total, and an unparsable
                // "cents" string adds 0. For example, "15000" and "abc" give 150 in the local
                // currency.
                val egp = todays.filter { it.optString("cur") != "USD" }.sumOf { it.optString("cents").toLongOrNull() ?: 0 }
                val usd = todays.filter { it.optString("cur") == "USD" }.sumOf { it.optString("cents").toLongOrNull() ?: 0 }
                // Without a summary, the highlighted card shows the order count, and the second
                // card shows local sales, with USD sales as a subtitle only when above zero.
                addView(stat(R.drawable.i_cart, getString(R.string.today_orders), shown.toString(), null,
                    highlight = true, valueColor = bg), weight())
                addSpace(10)
                addView(stat(R.drawable.i_trend, getString(R.string.today_sales),
                    "${money(egp)} ج.م", if (usd > 0) "+ $${money(usd)}" else null, highlight = false), weight())
            }
        })

        root.addView(section(R.string.today_list))
        // Unlike todays, this list keeps test orders; orderCard() marks them with a badge and a
        // muted amount.
        val listed = orders.filter { day(it.optString("at")) == today }
        if (listed.isEmpty()) root.addView(empty())
        listed.forEachIndexed { i, o -> root.addView(orderCard(o, i > 0)) }

        // Older orders, including those with an unparsable date, are capped at the first 15 in the
        // order Orders.all returns them.
        val earlier = orders.filter { day(it.optString("at")) != today }.take(15)
        if (earlier.isNotEmpty()) {
            root.addView(section(R.string.earlier))
            earlier.forEachIndexed { i, o -> root.addView(orderCard(o, i > 0)) }
        }

        root.addView(section(R.string.settings))
        root.addView(row().apply {
            addView(action(R.drawable.i_volume, getString(R.string.test_sound), null, gold) {
                AlertService.show(this@MainActivity, getString(R.string.test_title), getString(R.string.test_body))
            }, weight())
            addSpace(10)
            // The subtitle shows the name of the currently chosen alert sound.
            addView(action(R.drawable.i_music, getString(R.string.order_sound), AlertsApp.soundName(this@MainActivity), gold) {
                chooseSound()
            }, weight())
        })
        root.addView(row(top = 10).apply {
            addView(action(R.drawable.i_open, getString(R.string.open_dash), "dash.store.example", gold) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://dash.store.example")))
            }, weight())
            addSpace(10)
            addView(action(R.drawable.i_logout, getString(R.string.unpair), null, red) { confirmUnpair() }, weight())
        })

        // Version footer built from Updater.currentName.
        root.addView(label(getString(R.string.version, Updater.currentName(this)),
            12f, muted, center = true, top = 22))
    }

    // ── Pairing ──────────────────────────────────────────────────────────────

    private fun pairing() {
        // Centres the pairing screen's children. render() does not reset this, so the success path
        // below restores NO_GRAVITY before drawing home.
        root.gravity = Gravity.CENTER_HORIZONTAL
        root.addView(header(connected = false))
        root.addView(label(getString(R.string.tagline), 15f, muted, top = 18))
        updateBanner()?.let { root.addView(it) }

        root.addView(card(top = 20).apply {
            listOf(R.string.step1, R.string.step2, R.string.step3).forEachIndexed { i, res ->
                addView(row(top = if (i == 0) 0 else 14).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(TextView(context).apply {
                        text = (i + 1).toString()
                        typeface = bold
                        textSize = 14f
                        setTextColor(bg)
                        gravity = Gravity.CENTER
                        background = oval(gold)
                        layoutParams = LinearLayout.LayoutParams(dp(28), dp(28))
                    })
                    addSpace(12)
                    addView(label(getString(res), 15f, ink), weight())
                })
            }
        })

        // The code field is read only when the pair button is tapped; it is local to this screen
        // and lost on any redraw.
        val input = EditText(this).apply {
            hint = getString(R.string.code_hint)
            // The caps flag only asks the keyboard for capitals; the code is sent exactly as
            // typed.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            typeface = bold
            textSize = 24f
            letterSpacing = 0.3f
            gravity = Gravity.CENTER
            setTextColor(ink)
            setHintTextColor(muted)
            background = round(surface, 16, stroke = line)
            setPadding(dp(14), dp(16), dp(14), dp(16))
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(18) }
        }
        // Created before the button so the click handler can write to it, but added below the
        // button afterwards.
        val status = label("", 14f, muted, center = true, top = 12)
        root.addView(input)

        root.addView(primary(getString(R.string.pair)) {
            val code = input.text.toString()
            // Codes shorter than 4 characters are rejected locally, without asking for a token or
            // touching the network.
            if (code.length < 4) {
                status.text = getString(R.string.code_short)
                return@primary
            }
            status.setTextColor(muted)
            status.text = getString(R.string.pairing)
            // A push token is required before pairing. A failed task or an empty token shows the
            // no-Firebase message and stops here.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { t ->
                val token = t.takeIf { it.isSuccessful }?.result.orEmpty()
                if (token.isEmpty()) {
                    status.text = getString(R.string.no_firebase)
                    return@addOnCompleteListener
                }
                Thread {
                    // Pairing.pair returns null on success or an error string. A thrown exception
                    // becomes its message, or "network" when it has none.
                    val err = runCatching { Pairing.pair(this, code, token) }
                        .getOrElse { it.message ?: "network" }
                    runOnUiThread {
                        // On success the home screen is drawn straight away and a fetch is started
                        // to fill it.
                        if (err == null) {
                            root.gravity = Gravity.NO_GRAVITY
                            render()
                            refresh()
                        } else {
                            status.setTextColor(red)
                            // "BAD_CODE" gets its own message; any other error is shown after the
                            // generic failure text in brackets.
                            status.text = if (err == "BAD_CODE") getString(R.string.code_bad)
                                          else getString(R.string.pair_failed) + " ($err)"
                        }
                    }
                }.start()
            }
        })
        root.addView(status)
    }

    // ── Components ───────────────────────────────────────────────────────────

    private fun header(connected: Boolean): LinearLayout {
        // Logo, two wordmarks with the domain beneath them, and, when connected, a status badge
        // plus a refresh button at the row's end.
        val wrap = row()
        wrap.gravity = Gravity.CENTER_VERTICAL
        wrap.addView(ImageView(this).apply {
            setImageResource(R.mipmap.ic_launcher)
            layoutParams = LinearLayout.LayoutParams(dp(52), dp(52))
        })
        wrap.addSpace(12)
        val titles = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Arabic and Latin wordmarks on one line with a divider, the domain underneath.
        titles.addView(row().apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(label("خزانة", 22f, ink, bold = true).apply {
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            })
            addView(View(context).apply {
                setBackgroundColor(line)
                layoutParams = LinearLayout.LayoutParams(dp(1), dp(18)).apply {
                    marginStart = dp(10); marginEnd = dp(10)
                }
            })
            addView(label("Dratanex", 20f, gold, bold = true).apply {
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            })
        })
        titles.addView(label("Store.example", 13f, muted).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            letterSpacing = 0.04f
        })
        wrap.addView(titles, weight())
        // Only the paired screen gets the badge and the refresh button.
        if (connected) {
            wrap.addView(TextView(this).apply {
                text = "●  " + getString(R.string.connected)
                typeface = bold
                textSize = 12f
                setTextColor(green)
                background = round(Color.parseColor("#1B3326"), 20)
                setPadding(dp(10), dp(4), dp(10), dp(4))
            })
            wrap.addSpace(8)
            // Refresh repeats what onResume does: it fetches orders and re-checks for an update on
            // a background thread.
            wrap.addView(iconButton(R.drawable.i_refresh) {
                refresh()
                Thread {
                    val found = Updater.check(this)
                    runOnUiThread { update = found; render() }
                }.start()
            })
        }
        return wrap
    }

    /** Shown on both screens; null when no update is known. */
    private fun updateBanner(): View? {
        // Without a known update the caller adds nothing.
        val info = update ?: return null
        return card(16, fill = goldSoft, stroke = gold).apply {
            addView(row().apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(icon(R.drawable.i_download, gold, 22))
                addSpace(10)
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(label("${getString(R.string.update_ready)} · ${info.name}", 15f, ink, bold = true))
                    if (info.notes.isNotBlank()) addView(label(info.notes, 13f, muted, top = 2))
                    updateState?.let { addView(label(it, 13f, gold, top = 4)) }
                }, weight())
            })
            addView(primary(getString(R.string.update_now), 12) {
                // Shows "0%" at once, before the install thread reports any progress.
                updateState = "0%"
                render()
                Thread {
                    val ok = Updater.install(this@MainActivity, info) { pct ->
                        runOnUiThread {
                            // Redraws only when the percentage text changes, so repeated reports
                            // of the same value do not rebuild the screen.
                            if (updateState != "$pct%") { updateState = "$pct%"; render() }
                        }
                    }
                    runOnUiThread {
                        // Success clears the state line. On failure, the app distinguishes a
                        // missing install-unknown-apps permission from other errors so the message
                        // tells the user what to allow.
                        updateState = when {
                            ok -> null
                            !packageManager.canRequestPackageInstalls() -> getString(R.string.update_allow)
                            else -> getString(R.string.update_failed)
                        }
                        render()
                    }
                }.start()
            })
        }
    }

    /**
     * A stat card. The highlighted variant has a gold fill with dark icon and text, and valueColor
     * applies only to it; the plain variant always draws the value in ink.
     */
    private fun stat(
        ic: Int, title: String, value: String, extra: String?,
        highlight: Boolean, valueColor: Int = ink,
    ): LinearLayout = card(fill = if (highlight) gold else surface).apply {
        setPadding(dp(14), dp(14), dp(14), dp(14))
        val tint = if (highlight) Color.parseColor("#5A4410") else muted
        addView(row().apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(icon(ic, if (highlight) bg else gold, 18))
            addSpace(6)
            addView(label(title, 13f, tint, bold = highlight), weight())
        })
        // The value is forced to RTL text direction so the number and the Arabic currency suffix
        // keep their order.
        addView(label(value, 22f, if (highlight) valueColor else ink, bold = true, top = 8, single = true).apply {
            textDirection = View.TEXT_DIRECTION_RTL
        })
        // Always present, with a blank line when there is no extra text.
        addView(label(extra ?: " ", 13f, if (highlight) tint else gold, bold = true, single = true))
    }

    /**
     * Builds one order row. gap adds a top margin to every card after the first in a list, and a
     * tap toggles expansion through the open set.
     */
    private fun orderCard(o: JSONObject, gap: Boolean): LinearLayout {
        val id = o.optString("id")
        val isTest = o.optString("test").isNotEmpty()
        return card(top = if (gap) 10 else 0).apply {
            setPadding(dp(16), dp(14), dp(16), dp(14))
            // With no mask layer, the ripple is clipped to the rounded surface beneath it.
            background = RippleDrawable(ColorStateList.valueOf(0x22FFFFFF), round(surface, 16, line), null)
            setOnClickListener {
                // add returns false when the id is already expanded, so the same tap removes it
                // instead; either way the list is redrawn.
                if (!open.add(id)) open.remove(id)
                render()
            }

            addView(row().apply {
                gravity = Gravity.CENTER_VERTICAL
                // Shortens the id to its last six letters or digits in upper case. For example,
                // "ord_9f3a-22bc71" becomes "#22BC71".
                addView(label("#" + id.filter { it.isLetterOrDigit() }.takeLast(6).uppercase(), 15f, ink, bold = true)
                    .apply { layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT); textDirection = View.TEXT_DIRECTION_LTR })
                addView(label("  ·  " + ago(o.optString("at")), 12f, muted, single = true), weight())
                // Test orders show their amount muted instead of gold.
                addView(label(o.optString("amount"), 17f, if (isTest) muted else gold, bold = true).apply {
                    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                })
            })
            // A blank customer name falls back to a generic Arabic label.
            addView(label(o.optString("name").ifBlank { "عميل" }, 15f, Color.parseColor("#E4DED2"), top = 8, single = true))
            addView(label(o.optString("what"), 13f, muted, top = 2, single = true))
            addView(row(top = 10).apply {
                addView(pill("● مدفوع", green, Color.parseColor("#1B3326")))
                addSpace(6)
                addView(pill(o.optString("provider"), ink, surface2))
                if (o.optString("coupon").isNotEmpty()) {
                    addSpace(6)
                    addView(pill("كود " + o.optString("coupon"), gold, goldSoft))
                }
                if (isTest) {
                    addSpace(6)
                    addView(pill(getString(R.string.test_badge), muted, surface2))
                }
            })

            // Expanded: contact details of the customer.
            if (open.contains(id)) {
                addView(View(context).apply {
                    setBackgroundColor(line)
                    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1).apply { topMargin = dp(12); bottomMargin = dp(2) }
                })
                // Both rows always pass a link, but info() skips a row when the email or phone is
                // blank.
                info(R.drawable.i_mail, o.optString("email"), "mailto:${o.optString("email")}")
                info(R.drawable.i_phone, o.optString("phone"), "tel:${o.optString("phone")}")
            }
        }
    }

    /** A tappable contact row; [link] turns it into an action (dial / mail). */
    private fun LinearLayout.info(ic: Int, value: String, link: String?) {
        // A blank value adds nothing, so missing contact fields leave no empty row.
        if (value.isBlank()) return
        addView(row(top = 0).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(4), dp(9), dp(4), dp(9))
            addView(icon(ic, muted, 18))
            addSpace(12)
            addView(label(value, 15f, if (link != null) ink else Color.parseColor("#D9D3C7"), single = true)
                .apply { textDirection = View.TEXT_DIRECTION_LOCALE }, weight())
            // Only a linked row gets the ripple, the click handler and the trailing open icon;
            // without a link the text uses a dimmer colour.
            if (link != null) {
                background = ripple(null, 10)
                setOnClickListener {
                    // runCatching keeps a tap from crashing the app when no installed app can
                    // handle the dial or mail intent.
                    runCatching {
                        startActivity(Intent(
                            if (link.startsWith("tel:")) Intent.ACTION_DIAL else Intent.ACTION_SENDTO,
                            Uri.parse(link),
                        ))
                    }
                }
                addView(icon(R.drawable.i_open, muted, 14))
            }
        })
    }

    /**
     * Placeholder card shown when today has no orders.
     */
    private fun empty() = card().apply {
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(18), dp(28), dp(18), dp(28))
        addView(icon(R.drawable.i_inbox, muted, 40))
        addView(label(getString(R.string.no_orders), 16f, ink, bold = true, center = true, top = 10))
        addView(label(getString(R.string.no_orders_hint), 13f, muted, center = true, top = 4))
    }

    /**
     * A tappable tile with an icon circle, a title and a subtitle. Passing red as the tint
     * switches the circle fill and title to the destructive style used for unpairing.
     */
    private fun action(ic: Int, title: String, sub: String?, tint: Int, onClick: () -> Unit) =
        card().apply {
            setPadding(dp(14), dp(14), dp(14), dp(14))
            background = ripple(surface, 18)
            setOnClickListener { onClick() }
            // A 38dp circle with the icon centred in it.
            addView(FrameLayout(context).apply {
                background = oval(if (tint == red) Color.parseColor("#3A1F22") else goldSoft)
                layoutParams = LinearLayout.LayoutParams(dp(38), dp(38))
                addView(icon(ic, tint, 20).also {
                    it.layoutParams = FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER)
                })
            })
            addView(label(title, 15f, if (tint == red) red else ink, bold = true, top = 10, single = true))
            // A blank subtitle keeps tiles in the same row equal in height.
            addView(label(sub ?: " ", 12f, muted, single = true))
        }

    // ── Sound ────────────────────────────────────────────────────────────────

    private fun chooseSound() {
        // The first choice restores the app's own sound; the second opens the system ringtone
        // picker.
        val items = arrayOf(getString(R.string.sound_dratanex), getString(R.string.sound_phone))
        AlertDialog.Builder(this)
            .setTitle(R.string.order_sound)
            .setItems(items) { _, which ->
                if (which == 0) {
                    // Passing null resets to the built-in sound; the redraw updates the subtitle
                    // on the sound tile.
                    AlertsApp.setSound(this, null)
                    render()
                } else {
                    // The picker's result arrives in pickSound, which stores the URI and redraws.
                    pickSound.launch(
                        Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                            putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL)
                            putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.order_sound))
                            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false)
                            // Preselects the current choice in the picker; silent and default
                            // entries are hidden so the user must pick a real sound.
                            putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, AlertsApp.pickedSound(this@MainActivity))
                        },
                    )
                }
            }
            .show()
    }

    /**
     * Unpairing happens only after confirmation and then redraws straight into the pairing screen.
     */
    private fun confirmUnpair() {
        AlertDialog.Builder(this)
            .setMessage(R.string.unpair_q)
            .setPositiveButton(R.string.yes_unpair) { _, _ ->
                Pairing.forget(this)
                render()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun askNotifications() {
        // Notification permission is a runtime permission only from API 33, so older devices skip
        // the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)
    }

    /**
     * Any parse failure yields null, so malformed or empty timestamps never equal a real date.
     */
    private fun day(iso: String): LocalDate? = runCatching {
        Instant.parse(iso).atZone(ZoneId.systemDefault()).toLocalDate()
    }.getOrNull()

    /** Arabic relative time: "now", minutes ago, today/yesterday with the clock, or a date. */
    private fun ago(iso: String): String {
        // Unparsable timestamps give an empty string rather than a label.
        val t = runCatching { Instant.parse(iso) }.getOrNull() ?: return ""
        // A timestamp in the future gives a negative count, which falls into the first case below.
        val mins = ChronoUnit.MINUTES.between(t, Instant.now())
        val local = t.atZone(ZoneId.systemDefault())
        // Converts the 24-hour clock to 12-hour form with an Arabic before-noon or after-noon
        // marker. For example, hour 0 becomes 12, 13 becomes 1, and 9:05 stays "9:05". Locale.US
        // keeps the digits Western.
        val clock = String.format(Locale.US, "%d:%02d %s",
            (local.hour + 11) % 12 + 1, local.minute, if (local.hour < 12) "ص" else "م")
        // Checked in order: under a minute, under an hour, then the calendar day in the device
        // zone, then a day and month name.
        return when {
            mins < 1 -> "الآن"
            mins < 60 -> "منذ $mins دقيقة"
            local.toLocalDate() == LocalDate.now() -> "اليوم $clock"
            local.toLocalDate() == LocalDate.now().minusDays(1) -> "أمس $clock"
            else -> "${local.dayOfMonth} ${months[local.monthValue - 1]} · $clock"
        }
    }

    /**
     * Whole amounts lose their decimals. For example, 150000 becomes "1,500", 150050 becomes
     * "1,500.50", and -250 becomes "-2.50".
     */
    private fun money(cents: Long): String =
        if (cents % 100 == 0L) "%,d".format(Locale.US, cents / 100)
        else "%,.2f".format(Locale.US, cents / 100.0)

    /**
     * Converts dp to pixels and truncates. At density 2.75, dp(18) is 49.5, which gives 49.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Zero width with weight 1 splits a row's free space evenly among weighted children, as in the
     * two-tile rows.
     */
    private fun weight() = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)

    /**
     * A fixed-width, 1px-high spacer between the items of a horizontal row.
     */
    private fun LinearLayout.addSpace(w: Int) = addView(View(context), LinearLayout.LayoutParams(dp(w), 1))

    /**
     * The stroke is optional; when present it is 1dp wide.
     */
    private fun round(color: Int, r: Int, stroke: Int? = null) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(r).toFloat()
        stroke?.let { setStroke(dp(1), it) }
    }

    private fun oval(color: Int) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
    }

    /**
     * The white rounded shape is only the ripple mask. A null fill leaves the view transparent
     * until it is touched.
     */
    private fun ripple(fill: Int?, r: Int) = RippleDrawable(
        ColorStateList.valueOf(0x22FFFFFF),
        fill?.let { round(it, r) },
        round(Color.WHITE, r),
    )

    /**
     * A full-width horizontal row; top is a margin in dp.
     */
    private fun row(top: Int = 0) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(top) }
    }

    /**
     * The standard rounded container used by most blocks; padding and fill can be overridden after
     * creation.
     */
    private fun card(top: Int = 0, fill: Int = surface, stroke: Int? = null) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = round(fill, 18, stroke)
        setPadding(dp(16), dp(16), dp(16), dp(16))
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(top) }
    }

    /**
     * Central text factory. single limits the text to one line ending in an ellipsis, and top is
     * the top margin in dp.
     */
    private fun label(
        s: String, size: Float, color: Int, bold: Boolean = false,
        center: Boolean = false, top: Int = 0, single: Boolean = false,
    ) = TextView(this).apply {
        text = s
        textSize = size
        setTextColor(color)
        // The qualifier is needed because the bold parameter shadows the typeface field of the
        // same name.
        typeface = if (bold) this@MainActivity.bold else regular
        gravity = if (center) Gravity.CENTER else Gravity.START
        textAlignment = if (center) View.TEXT_ALIGNMENT_CENTER else View.TEXT_ALIGNMENT_VIEW_START
        // Without font padding, the spacing comes from setLineSpacing and the margins alone.
        includeFontPadding = false
        setLineSpacing(0f, 1.15f)
        if (single) {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(top) }
    }

    /**
     * Section headings reuse label() and then add a bottom margin on the params it created.
     */
    private fun section(res: Int) = label(getString(res), 14f, muted, bold = true, top = 24).also {
        (it.layoutParams as LinearLayout.LayoutParams).bottomMargin = dp(10)
    }

    /**
     * Square icon of size dp, tinted with the given colour.
     */
    private fun icon(res: Int, tint: Int, size: Int) = ImageView(this).apply {
        setImageResource(res)
        imageTintList = ColorStateList.valueOf(tint)
        layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
    }

    private fun iconButton(res: Int, onClick: () -> Unit) = FrameLayout(this).apply {
        // The white oval acts as the ripple mask, keeping the ripple inside the circle.
        background = RippleDrawable(ColorStateList.valueOf(0x22FFFFFF), oval(surface), oval(Color.WHITE))
        // A 40dp circular button with a 20dp icon centred in it.
        layoutParams = LinearLayout.LayoutParams(dp(40), dp(40))
        addView(icon(res, ink, 20).also {
            it.layoutParams = FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER)
        })
        setOnClickListener { onClick() }
    }

    /**
     * A small rounded badge that wraps its content; the callers place these in a row separated by
     * addSpace(6).
     */
    private fun pill(s: String, color: Int, fill: Int) = TextView(this).apply {
        text = s
        typeface = bold
        textSize = 11.5f
        setTextColor(color)
        includeFontPadding = false
        background = round(fill, 20)
        setPadding(dp(10), dp(5), dp(10), dp(5))
    }

    /**
     * The main full-width gold button, 54dp high; top is the margin above it in dp.
     */
    private fun primary(s: String, top: Int = 14, onClick: () -> Unit) = TextView(this).apply {
        text = s
        typeface = bold
        textSize = 16f
        setTextColor(bg)
        gravity = Gravity.CENTER
        // The dark ripple has no mask and is clipped to the gold rounded shape.
        background = RippleDrawable(ColorStateList.valueOf(0x33000000), round(gold, 16), null)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54)).apply { topMargin = dp(top) }
        setOnClickListener { onClick() }
    }
}
