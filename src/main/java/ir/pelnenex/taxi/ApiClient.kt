/*
 * Builds the shared HTTP stack and two Retrofit instances of the same API: one with default
 * timeouts, and one with 90-second read and write timeouts for uploads. Each request passes the
 * interceptors in the order they were added. Its URL is pointed at the current base, a tenant
 * header is set, a 401 reports its Authorization header, and then logging runs. Both services are
 * created lazily on first use, and the socket URL is derived from the same base.
 */
package ir.pelnenex.taxi

import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    /**
     * Logging is off, and the Authorization value stays redacted if the level is raised later.
     */
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        redactHeader("Authorization")
        level = HttpLoggingInterceptor.Level.NONE
    }

    private val tenantInterceptor = Interceptor { chain ->
        chain.proceed(
            chain.request().newBuilder()
                .header("X-Tenant", "demo-tenant")
                .build()
        )
    }

    private val sessionInterceptor = Interceptor { chain ->
        val request = chain.request()
        // The request is sent first, so the 401 check runs on the server's answer. The response is
        // returned either way, and a request without an Authorization header reports nothing.
        val response = chain.proceed(request)
        if (response.code == 401) {
            request.header("Authorization")?.let(SessionEvents::reject)
        }
        response
    }

    /**
     * Sends each request to the base URL of the moment: the services below are built once, while a
     * run or a test may point the app at a new server later.
     */
    private val baseUrlInterceptor = Interceptor { chain ->
        val request = chain.request()
        val base = baseUrl.toHttpUrl()
        // Only the scheme, host and port are replaced. The path stays as Retrofit built it from
        // the base URL read when the service was created.
        val url = request.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
        chain.proceed(request.newBuilder().url(url).build())
    }

    /**
     * Interceptors run in the order added, so the logger sees the tenant header and the rewritten
     * URL.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(baseUrlInterceptor)
        .addInterceptor(tenantInterceptor)
        .addInterceptor(sessionInterceptor)
        .addInterceptor(loggingInterceptor)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .connectionPool(ConnectionPool(5, 5, TimeUnit.MINUTES))
        .build()

    /**
     * Built on first access, when baseUrl is read once; later base changes reach requests only
     * through the rewrite interceptor.
     */
    val service: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /**
     * newBuilder keeps the same interceptors and connection pool, and only the read and write
     * timeouts change.
     */
    private val uploadHttpClient = okHttpClient.newBuilder()
        .writeTimeout(90, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()

    val uploadService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(uploadHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /**
     * The system property `pelnenex.baseUrl` (for example the stubs/ server on this machine, ending
     * in '/') overrides the build's backend; the trip socket's URL follows it.
     */
    val baseUrl: String
        get() = System.getProperty("pelnenex.baseUrl")?.takeIf { it.isNotBlank() } ?: BuildConfig.BASE_URL
    val wsBaseUrl: String get() = baseUrl.replace("https://", "wss://").replace("http://", "ws://")
}
