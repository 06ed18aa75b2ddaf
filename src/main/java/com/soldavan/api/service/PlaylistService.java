/*
 * Declares the content API's playlist call as a Retrofit interface and builds its client. A caller
 * sets the API key, optionally sets an endpoint, and then calls build. build wires an OkHttp
 * client with fixed timeouts, a Gson converter, an error handler that maps failures to exceptions,
 * and an interceptor that attaches the key to every request. The returned proxy performs
 * getPlaylists. Each build call creates its own HTTP client and adapter, and nothing is shared
 * between services.
 */
package com.soldavan.api.service;

import com.google.gson.Gson;
import com.soldavan.api.Playlist;
import com.soldavan.api.util.RevelErrorHandler;
import com.soldavan.playerapi.AuthorizationRequestInterceptor;
import com.squareup.okhttp.OkHttpClient;

import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;
import retrofit.http.GET;

/**
 * Interface for communicating with the content API: the playlists of the account.
 */
public interface PlaylistService {

    /**
     * Blocks until the reply arrives; errors come as RequestException.
     */
    @GET("/playlists")
    public List<Playlist> getPlaylists();

    /**
     * Builder for constructing instances of the service client, made like PlayerApiClient.Builder.
     */
    class Builder {
        private String apiKey;
        /**
         * The system property is read once, when the builder is constructed, so a property set
         * later affects only builders created afterwards; setEndpoint overrides it either way.
         */
        private String endpoint = System.getProperty("com.soldavan.api.endpoint", "https://soldavan.com");

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setEndpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        /**
         * @throws IllegalArgumentException if the API key is not set
         */
        public PlaylistService build() throws IllegalArgumentException {
            // Only null is rejected; an empty key passes this check.
            if (apiKey == null)
                throw new IllegalArgumentException("unable to build: api key is not defined");
            OkHttpClient httpClient = new OkHttpClient();
            // All three timeouts are 30000 ms, so a stalled connect, read or write ends after 30 s
            // instead of holding the calling thread indefinitely.
            httpClient.setReadTimeout(30000L, TimeUnit.MILLISECONDS);
            httpClient.setWriteTimeout(30000L, TimeUnit.MILLISECONDS);
            httpClient.setConnectTimeout(30000L, TimeUnit.MILLISECONDS);
            // The key goes out as "Authorization: Revel <key>", as PlayerApiClient sends its own.
            RestAdapter adapter = new RestAdapter.Builder()
                    .setClient(new OkClient(httpClient))
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .setErrorHandler(new RevelErrorHandler())
                    .setEndpoint(endpoint)
                    .setConverter(new GsonConverter(new Gson()))
                    .setRequestInterceptor(new AuthorizationRequestInterceptor(apiKey))
                    .build();
            // The proxy runs the GET on the calling thread and blocks it until a reply or an error
            // arrives.
            return adapter.create(PlaylistService.class);
        }
    }
}
