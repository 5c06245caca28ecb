/*
 * Builds and sends a single OkHttp call for the parameters in RequestParams, adding the access
 * key, terminal code and bearer token read from SharedPreferences. The constructor prepares the
 * client. The caller then fills exactly one of the URL, form or multipart builders, calls
 * setRequest to assemble the request, and calls callExecute to run it. setRequest sends a GET when
 * the URL builder exists; otherwise it sends a POST with the form body, or with the multipart body
 * when no form was built.
 */
package br.com.cyrivel.multipontomobile.Helper;

import android.content.SharedPreferences;
import android.util.Log;

import br.com.cyrivel.multipontomobile.BuildConfig;
import br.com.cyrivel.multipontomobile.Model.QueryParams;
import br.com.cyrivel.multipontomobile.Model.RequestParams;

import java.security.KeyStore;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RequestHelper {
    private final RequestParams requestParams;

    private final SharedPreferences sp;
    private MultipartBody.Builder multipartBodyBuilder;
    private FormBody.Builder formBodyBuilder;
    private HttpUrl.Builder httpUrlBuilder;

    private OkHttpClient client;
    private Request request;
    private String URL_REQUEST;
    /**
     * Field initialisers run before the constructor body, so this is set by the time setClient
     * calls createMyClient. It holds the platform's default X509 trust manager.
     */
    private final TrustManager[] trustManagers = defaultTrustManagers();

    /**
     * Initialising the factory with a null KeyStore loads the system's default trust anchors. The
     * first X509TrustManager found is wrapped in a one-element array; if there is none,
     * construction fails with IllegalStateException.
     */
    private static TrustManager[] defaultTrustManagers() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return new TrustManager[]{trustManager};
            }
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    /**
     * Timeouts are in milliseconds, and any failure while building the SSL context propagates out
     * of the constructor.
     */
    public RequestHelper(RequestParams requestParams, int timeoutConnect, int timeoutSocket, SharedPreferences sp) throws Exception {
        this.requestParams = requestParams;
        this.sp = sp;
        setClient(timeoutConnect, timeoutSocket);
    }

    private void setClient(int timeoutConnect, int timeoutSocket) throws Exception {
        this.client = createMyClient(timeoutConnect, timeoutSocket);
    }

    public void createHttpUrlBuilder() {
        // HttpUrl.parse yields null for a malformed base URL, so requireNonNull turns that into a
        // NullPointerException here. Parameters are appended in this order: access key and
        // terminal code (empty strings when unset), both version fields fixed at
        // BuildConfig.VERSION_CODE, banco only when it is non-null, then every QueryParams entry.
        // Duplicate field names are kept as repeated parameters.
        httpUrlBuilder = Objects.requireNonNull(HttpUrl.parse(requestParams.getURL_BASE())).newBuilder();
        httpUrlBuilder.addQueryParameter("chave_acesso", sp.getString("ChaveAcesso", ""));
        httpUrlBuilder.addQueryParameter("codterminal", sp.getString("CodTerminal", ""));

        httpUrlBuilder.addQueryParameter("versao_app", String.valueOf(BuildConfig.VERSION_CODE));
        httpUrlBuilder.addQueryParameter("versao_and", String.valueOf(BuildConfig.VERSION_CODE));

        if (requestParams.getNOME_BANCO() != null) {
            httpUrlBuilder.addQueryParameter("banco", requestParams.getNOME_BANCO());
        }

        if (requestParams.getQueryParams() != null) {
            for (QueryParams queryParam : requestParams.getQueryParams()) {
                httpUrlBuilder.addQueryParameter(queryParam.getField(), queryParam.getValue());
            }
        }

        // The finished URL is cached as a string because setRequest reads this string, not the
        // builder.
        URL_REQUEST = httpUrlBuilder.build().toString();
    }

    /**
     * Unlike the URL variant, the form body carries no version fields.
     */
    public void createFormBodyBuilder() {
        formBodyBuilder = new FormBody.Builder()
                .add("chave_acesso", sp.getString("ChaveAcesso", ""))
                .add("codterminal", sp.getString("CodTerminal", ""));

        if (requestParams.getNOME_BANCO() != null) {
            formBodyBuilder.add("banco", requestParams.getNOME_BANCO());
        }

        if (requestParams.getQueryParams() != null) {
            for (QueryParams queryParam : requestParams.getQueryParams()) {
                formBodyBuilder.add(queryParam.getField(), queryParam.getValue());
            }
        }
    }

    public void createMultipartBodyBuilder() {
        // This body uses the key cod_terminal instead of codterminal, sends only versao_and, and
        // never adds banco.
        multipartBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("chave_acesso", sp.getString("ChaveAcesso", ""))
                .addFormDataPart("cod_terminal", sp.getString("CodTerminal", ""))
                .addFormDataPart("versao_and", String.valueOf(BuildConfig.VERSION_CODE));

        if (requestParams.getQueryParams() != null) {
            for (QueryParams queryParam : requestParams.getQueryParams()) {
                // An entry with a RequestBody becomes a file part whose value is used as the file
                // name; otherwise it is a plain text field.
                if (queryParam.getBody() != null) {
                    multipartBodyBuilder.addFormDataPart(queryParam.getField(), queryParam.getValue(), queryParam.getBody());
                } else {
                    multipartBodyBuilder.addFormDataPart(queryParam.getField(), queryParam.getValue());
                }
            }
        }
    }

    /**
     * Must follow one of the create methods: if none ran, httpUrlBuilder and formBodyBuilder are
     * both null and multipartBodyBuilder.build() throws NullPointerException. Every request
     * carries the stored RequestToken as a bearer token and asks the server to close the
     * connection afterwards.
     */
    public void setRequest() {
        if (httpUrlBuilder != null) {
            request = new Request.Builder()
                    .url(URL_REQUEST)
                    .header("Authorization", "Bearer " + sp.getString("RequestToken", ""))
                    .header("Connection", "close")
                    .build();
            Log.v("minha", "    URL > " + URL_REQUEST);
        } else {
            request = new Request.Builder()
                    .url(requestParams.getURL_BASE())
                    .post(formBodyBuilder != null ? formBodyBuilder.build() : multipartBodyBuilder.build())
                    .header("Authorization", "Bearer " + sp.getString("RequestToken", ""))
                    .header("Connection", "close")
                    .build();
            Log.v("minha", "    URL > " + requestParams.getURL_BASE());
        }
    }

    /**
     * Runs synchronously on the calling thread and needs setRequest to have run first. The caller
     * owns the returned Response and must close it.
     */
    public Response callExecute() throws Exception {
        return this.client.newCall(request).execute();
    }

    /**
     * Read and write timeouts share timeoutSocket. The trust manager handed to OkHttp is the same
     * one the SSLContext was initialised with, so both agree on the trust anchors.
     */
    public OkHttpClient createMyClient(int timeoutConnect, int timeoutSocket) throws Exception {
        final SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, trustManagers, null);

        // Create an ssl socket factory with the platform default trust manager
        final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        return new OkHttpClient()
                .newBuilder()
                .retryOnConnectionFailure(true)
                .connectTimeout(timeoutConnect, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutSocket, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutSocket, TimeUnit.MILLISECONDS)
                .sslSocketFactory(sslSocketFactory, (X509TrustManager)trustManagers[0])
                .build();
    }
}
