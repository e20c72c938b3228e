package uk.co.dorvevan.cis.cis.next.data.network

import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import uk.co.dorvevan.cis.cis.next.data.logs.AppLogs
import uk.co.dorvevan.cis.cis.next.data.session.SessionEvents

/**
 * Manual singleton DI. Holds the OkHttp client + Retrofit instance shared
 * across the app.
 */
object NetworkModule {
    const val BASE_URL = "https://api.example/"

    /** The server in use: BASE_URL, or the system property cis.api.baseUrl when it is set. */
    val baseUrl: String = System.getProperty("cis.api.baseUrl") ?: BASE_URL

    @Volatile
    var authToken: String? = null

    val gson: Gson = Gson()

    private val authInterceptor = Interceptor { chain ->
        val token = authToken
        // A null or blank token sends the request unchanged, so calls made before sign-in carry no
        // Authorization header.
        val newRequest = if (!token.isNullOrBlank()) {
            chain.request().newBuilder()
                .addHeader("Authorization", "Bearer $token")
                .build()
        } else {
            chain.request()
        }
        chain.proceed(newRequest)
    }

    // Reports every transport outcome to [ConnectivityObserver]: a response
    // of any status (even 401/403) proves we reached the server; an IOException
    // is a connectivity failure.
    private val connectivityTrackingInterceptor = Interceptor { chain ->
        try {
            // Application interceptors get the response only after the authenticator has finished
            // its retries, so this reports the final outcome of the call.
            val response = chain.proceed(chain.request())
            ConnectivityObserver.reportReachable()
            response
        } catch (e: IOException) {
            ConnectivityObserver.reportUnreachable()
            throw e
        }
    }

    // Records any request that surfaces an error to the app log: HTTP
    // status >= 400 or a thrown IOException (connectivity). Request headers
    // (the bearer token) are never touched here, so nothing sensitive reaches
    // the file logger.
    private val errorLoggingInterceptor = Interceptor { chain ->
        val request = chain.request()
        try {
            val response = chain.proceed(request)
            // Only the status is read, never the body, so the response is still readable by
            // Retrofit.
            if (response.code >= 400) {
                AppLogs.logError("Network", "${request.method} ${request.url.encodedPath} failed: HTTP ${response.code}")
            }
            response
        } catch (e: IOException) {
            AppLogs.logError("Network", "${request.method} ${request.url.encodedPath} failed: ${e.javaClass.simpleName}${e.message?.let { " ($it)" } ?: ""}")
            throw e
        }
    }

    /**
     * Built on first use of apiService. authToken is read on every request, so setting it later
     * needs no rebuild.
     */
    private val okHttpClient: OkHttpClient by lazy {
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        // Interceptors run in the order added. The bearer is attached first, so the later ones
        // handle the request as it is sent.
        OkHttpClient.Builder()
            // Renews the session on 401 via SessionRenewer. latestToken reads
            // NetworkModule.authToken live at request time, so the renewed
            // token is picked up automatically. When the session has expired
            // it fires onSessionExpired, which signals SessionEvents.
            .authenticator(
                TokenAuthenticator(
                    latestToken = { authToken },
                    renew = SessionRenewer::renewBlocking,
                    onSessionExpired = { SessionEvents.signalExpired() },
                ),
            )
            .addInterceptor(authInterceptor)
            .addInterceptor(connectivityTrackingInterceptor)
            .addInterceptor(errorLoggingInterceptor)
            .addInterceptor(logging)
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(ApiService::class.java)
    }
}
