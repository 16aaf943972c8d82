/*
 * Builds the SDK components once at construction and returns them through the a3 accessors.
 * Initializers run top to bottom, and many of them call accessors such as e() and l() rather than
 * reading fields, so an accessor's backing field must be declared above every initializer that
 * calls it. init picks the user and device caches before the objects that need them. a() later
 * runs pending cache work on BrazeCoroutineScope.
 */
package bo.app

import android.app.AlarmManager
import android.content.Context
import com.braze.configuration.BrazeConfigurationProvider
import com.braze.coroutine.BrazeCoroutineScope
import com.braze.managers.BrazeGeofenceManager
import com.braze.support.BrazeLogger
import com.braze.support.BrazeLogger.brazelog
import kotlinx.coroutines.launch

/**
 * Creates the SDK's internal components and wires them together.
 */
class x6(
    applicationContext: Context,
    offlineUserStorageProvider: t3,
    configurationProvider: BrazeConfigurationProvider,
    externalEventPublisher: i2,
    deviceIdProvider: e2,
    registrationDataProvider: l2,
    pushDeliveryManager: k4,
    geofencesEnabled: Boolean,
    contentCardsEnabled: Boolean,
    deviceDataProvider: d2
) : a3 {

    /**
     * Read once. The same value goes to every component built with a user id, and it picks the
     * cache constructors in init.
     */
    private val userId = offlineUserStorageProvider.a()
    private val apiKey = configurationProvider.brazeApiKey.toString()

    private val c = g5(applicationContext)
    private val d = y0(applicationContext)
    private val e = l5(applicationContext, apiKey)
    /**
     * Most initializers below call e(), which returns this field, so it must stay above them; a
     * field read before its initializer has run is null.
     */
    private val h = e1(c)
    private val i = t0(l(), e(), applicationContext, userId, apiKey)
    private val k = v5(applicationContext, userId, apiKey)
    private val l = b1(k, e())
    private val n = g0(applicationContext, e(), f0(applicationContext), l())

    private val o = bo.app.t(applicationContext, l, e(), externalEventPublisher, applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager, configurationProvider.sessionTimeoutSeconds, configurationProvider.isSessionStartBasedTimeoutEnabled)
    private val p = u5(applicationContext, userId, apiKey)
    private val q = f1(p, e())
    private val r = g1(q)

    private val s = n4(applicationContext, apiKey, userId, e(), l())
    private val t = f5(applicationContext, userId, apiKey)
    private val u = bo.app.p(applicationContext, e(), l())
    private val v = m4(applicationContext, apiKey, userId)
    private val w = h5(applicationContext, userId, apiKey)

    /**
     * Takes v(), m(), u(), n() and d(), which read the fields o, r, u, s and v, so all of those
     * must be initialized above this one.
     */
    private val x: z1 = bo.app.o(
        applicationContext,
        userId,
        apiKey,
        v(),
        e(),
        configurationProvider,
        l(),
        m(),
        contentCardsEnabled,
        u(),
        c,
        n(),
        pushDeliveryManager,
        d()
    )

    private val y = n6(
        applicationContext,
        f(),
        e(),
        externalEventPublisher,
        configurationProvider,
        userId,
        apiKey
    )

    private val z = BrazeGeofenceManager(
        applicationContext,
        apiKey,
        f(),
        configurationProvider,
        l(),
        e()
    )

    private val A = com.braze.managers.a(
        applicationContext,
        f(),
        configurationProvider
    )

    private val B = j1(applicationContext, apiKey, userId, e(), externalEventPublisher, l(), f())

    private val C = p1(applicationContext, userId, f())
    private val D = a0(applicationContext, userId, apiKey, f())
    /**
     * No accessor exposes this object; its only use is as an argument to f in init.
     */
    private val E: o2 = x4(v1.a(), e(), externalEventPublisher, c(), l(), q(), f(), d, k())

    /**
     * Set only through the a() overloads, first in init, so i() and j() fail before that. A later
     * call changes what they return, but the objects built in init keep the instance they were
     * given.
     */
    private lateinit var userCache: w6
    private lateinit var deviceCache: j0
    /**
     * Assigned in init after the caches, because their constructors need i() and j(). Note that
     * g() returns this j, while j() returns deviceCache.
     */
    private val j: f
    private val m: d1

    init {
        // Without a stored user id the caches are created with their default user and key
        if (userId == "") {
            a(w6(applicationContext, registrationDataProvider, c))
            a(j0(applicationContext))
        } else {
            a(w6(applicationContext, registrationDataProvider, c, userId, apiKey))
            a(j0(applicationContext, userId, apiKey))
        }
        val deviceData = p0(
            i(),
            deviceDataProvider,
            configurationProvider,
            h(),
            w,
            j(),
            deviceIdProvider,
            e()
        )
        k().a(contentCardsEnabled)
        j = f(
            configurationProvider,
            e(),
            E,
            deviceData,
            l(),
            geofencesEnabled
        )
        // Built last because it takes g(), which returns the j assigned just above.
        m = d1(
            applicationContext,
            o(),
            g(),
            f(),
            i(),
            j(),
            r(),
            r().d(),
            m(),
            p(),
            externalEventPublisher,
            configurationProvider,
            q(),
            w,
            l(),
            s(),
            pushDeliveryManager
        )
    }

    fun a(userCache: w6) {
        this.userCache = userCache
    }

    fun a(deviceCache: j0) {
        this.deviceCache = deviceCache
    }

    /**
     * The accessor letters do not match the field letters (for example, b() returns i and e()
     * returns h), so check each body before relying on a name.
     */
    override fun b(): t0 = i

    override fun c(): p1 = C

    override fun d(): m4 = v

    override fun e(): e1 = h

    override fun f(): z1 = x

    override fun g(): f = j

    override fun h(): f5 = t

    override fun i(): w6 = userCache

    override fun j(): j0 = deviceCache

    override fun k(): g0 = n

    override fun l(): l5 = e

    override fun m(): g1 = r

    override fun n(): n4 = s

    override fun o(): com.braze.managers.a = A

    override fun p(): BrazeGeofenceManager = z

    override fun q(): a0 = D

    override fun r(): n6 = y

    override fun s(): j1 = B

    override fun t(): d1 = m

    fun u(): p = u

    fun v(): t = o

    // Runs the pending cache work in the background
    override fun a() {
        BrazeCoroutineScope.launch {
            try {
                // c() runs only when b() on the same object returns true; the device cache below
                // works the same way.
                if (i().b()) {
                    brazelog(BrazeLogger.Priority.I) { "Processing pending user cache data." }
                    i().c()
                    brazelog { "Finished processing user cache data." }
                }
                if (j().b()) {
                    brazelog(BrazeLogger.Priority.I) { "Processing pending device cache data." }
                    j().c()
                    brazelog { "Finished processing device cache data." }
                }
                // Shares the try block with the cache steps, so it is skipped if either of them
                // throws.
                g().a(e())
            } catch (exception: Exception) {
                brazelog(BrazeLogger.Priority.W, exception) { "Failed to process pending cache data." }
            }

            // A separate try block, so a failure in the cache work does not stop this step.
            try {
                k().g()
            } catch (exception: Exception) {
                brazelog(BrazeLogger.Priority.W, exception) { "Failed to complete deferred setup task." }
            }

            // Runs after both try blocks whatever they caught, and is not itself wrapped in one.
            e().a(bo.app.w(), bo.app.w::class.java)
        }
    }
}
