package ir.pelnenex.taxi

import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    /**
     * Level NONE logs nothing; Authorization stays redacted if the level is raised.
     */
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        redactHeader("Authorization")
        level = HttpLoggingInterceptor.Level.NONE
    }

    /**
     * Every request, uploads included, carries this tenant header.
     */
    private val tenantInterceptor = Interceptor { chain ->
        chain.proceed(
            chain.request().newBuilder()
                .header("X-Tenant", "demo-tenant")
                .build()
        )
    }

    /**
     * A 401 is reported only when the request had an Authorization header; that header value is
     * passed on.
     */
    private val sessionInterceptor = Interceptor { chain ->
        val request = chain.request()
        val response = chain.proceed(request)
        if (response.code == 401) {
            request.header("Authorization")?.let(SessionEvents::reject)
        }
        response
    }

    /**
     * Logging runs last, so it sees headers added by earlier interceptors.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(tenantInterceptor)
        .addInterceptor(sessionInterceptor)
        .addInterceptor(loggingInterceptor)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .connectionPool(ConnectionPool(5, 5, TimeUnit.MINUTES))
        .build()

    val service: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Shares interceptors and pool with okHttpClient; only timeouts differ.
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

    val baseUrl: String get() = "https://api.example/"
    val wsBaseUrl: String get() = baseUrl.replace("https://", "wss://").replace("http://", "ws://")
}
