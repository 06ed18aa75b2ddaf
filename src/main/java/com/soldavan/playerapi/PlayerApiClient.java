/*
 * Declares the player service's HTTP endpoints as a Retrofit interface and builds a working client
 * for it. Each endpoint comes in two forms on the same path: a blocking one that returns the
 * decoded body or raw Response, and one that passes the result to a Callback and returns void.
 * Builder collects the auth key and endpoint. Its build method then wires Gson, OkHttp, the error
 * handler and the auth interceptor into a RestAdapter that implements this interface.
 */
package com.soldavan.playerapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soldavan.playerapi.beacon.Beacon;
import com.soldavan.playerapi.beacon.PingData;
import com.soldavan.playerapi.beacon.Rating;
import com.soldavan.playerapi.beacon.User;
import com.soldavan.playerapi.device.ActivationData;
import com.soldavan.playerapi.device.AffidavitData;
import com.soldavan.playerapi.device.SoldaVan;
import com.squareup.okhttp.OkHttpClient;

import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Interface for communicating with the player service endpoint.
 */
public interface PlayerApiClient {

    /**
     * Device Asset Management API - Affidavits
     */
    @POST("/v2/Device/Affidavit/Create/{registrationKey}")
    public Response postAffidavit(@Path("registrationKey") String registrationKey, @Body AffidavitData data);
    /**
     * Asynchronous form: Retrofit hands the raw Response, or the error, to the callback instead of
     * returning it.
     */
    @POST("/v2/Device/Affidavit/Create/{registrationKey}")
    public void postAffidavit(@Path("registrationKey") String registrationKey, @Body AffidavitData data, Callback<Response> callback);

    /**
     * Device Asset Management API - Activation/Registration
     */
    @GET("/device/activation/get?format=json")
    public ActivationData getActivation(@Query("deviceTypeId") String macAddress);
    /**
     * The MAC address is sent as the deviceTypeId query parameter, added to the fixed format=json
     * query.
     */
    @GET("/device/activation/get?format=json")
    public void getActivation(@Query("deviceTypeId") String macAddress, Callback<ActivationData> callback);

    /**
     * Device Asset Management API - Ping
     */
    @POST("/beacon/ping/{registrationKey}/{state}")
    public Response postBeaconPing(@Path("registrationKey") String registrationKey, @Path("state") int state, @Body PingData ping);
    /**
     * The state goes into the path as well as being carried in the PingData body.
     */
    @POST("/beacon/ping/{registrationKey}/{state}")
    public void postBeaconPing(@Path("registrationKey") String registrationKey, @Path("state") int state, @Body PingData ping, Callback<Response> callback);

    /**
     * Device Asset Management API - Schedules
     */
    @GET("/v2/device/schedule/get/{registrationKey}?format=json")
    public SoldaVan getDeviceSchedule(@Path("registrationKey") String registrationKey);
    @GET("/v2/device/schedule/get/{registrationKey}?format=json")
    public void getDeviceSchedule(@Path("registrationKey") String registrationKey, Callback<SoldaVan> callback);

    /**
    * Beacon API - Users
    */
    @POST("/beacon/users")
    public User createUser(@Body User user);
    @POST("/beacon/users")
    public void createUser(@Body User user, Callback<User> callback);
    @PUT("/beacon/users/{id}")
    public User updateUser(@Path("id") String uid, @Body User user);
    @PUT("/beacon/users/{id}")
    public void updateUser(@Path("id") String uid, @Body User user, Callback<User> callback);

    /**
    * Beacon API - Events
    */
    @GET("/beacon?format=json")
    public List<Beacon> getBeacons();
    @GET("/beacon?format=json")
    public void getBeacons(Callback<List<Beacon>> callback);
    /**
     * Same path as the no-argument form, with lat, lng and radius added as query parameters.
     */
    @GET("/beacon?format=json")
    public List<Beacon> getBeacons(@Query("lat") double latitude, @Query("lng") double longitude, @Query("radius") double radius);
    @GET("/beacon?format=json")
    public void getBeacons(@Query("lat") double latitude, @Query("lng") double longitude, @Query("radius") double radius, Callback<List<Beacon>> callback);
    @POST("/beacon/{id}/rating")
    public Rating postRating(@Path("id") String id, @Body Rating rating);
    @POST("/beacon/{id}/rating")
    public void postRating(@Path("id") String id, @Body Rating rating, Callback<Rating> callback);

    /**
    * Builder for constructing instances of the service client.
    */
    class Builder {
        private String authKey;
        /**
         * Uses URL_API unless the com.soldavan.playerapi.endpoint system property is set when the
         * builder is created; setEndpoint overrides either.
         */
        private String endpoint = System.getProperty("com.soldavan.playerapi.endpoint", IConstants.URL_API);

        public String getAuthKey() {
            return authKey;
        }

        public Builder setAuthKey(String authKey) {
            this.authKey = authKey;
            return this;
        }

        public String getEndpoint() {
            return endpoint;
        }

        public Builder setEndpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        /**
         * Create an instance of service client based on the current builder settings
         * @return Instance of service client
         * @throws IllegalArgumentException if authorization key is not set
         */
        public PlayerApiClient build() throws IllegalArgumentException {
            // Only a null key is refused; an empty string passes and is sent as it is in the
            // header.
            if (authKey == null)
                throw new IllegalArgumentException("unable to build: auth key is not defined");
            Gson gson;
            // Registers RootTypeAdapterFactory and a byte-array adapter, and uses the DATE_FORMAT
            // pattern for Date fields such as the Affidavit timestamp.
            gson = new GsonBuilder()
                .registerTypeAdapterFactory(new RootTypeAdapterFactory())
                .registerTypeAdapter(byte[].class, new ByteArrayTypeAdapter())
                .setDateFormat(IConstants.DATE_FORMAT)
            .create();
            OkHttpClient httpClient = new OkHttpClient();
            // Read, write and connect timeouts are each 30 seconds (30000 ms).
            httpClient.setReadTimeout(30000L, TimeUnit.MILLISECONDS);
            httpClient.setWriteTimeout(30000L, TimeUnit.MILLISECONDS);
            httpClient.setConnectTimeout(30000L, TimeUnit.MILLISECONDS);
            // Every request passes through AuthorizationRequestInterceptor, which adds the Revel
            // authorization header. Every failure passes through this package's RevelErrorHandler,
            // so callers get a PlayerApiException, or the original RetrofitError when no response
            // arrived. Logging is switched off.
            RestAdapter deviceApiAdapter = new RestAdapter.Builder()
                    .setClient(new OkClient(httpClient))
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .setErrorHandler(new RevelErrorHandler())
                    .setEndpoint(endpoint)
                    .setConverter(new GsonConverter(gson))
                    .setRequestInterceptor(new AuthorizationRequestInterceptor(authKey))
                    .build()
                ;
            // Each build call makes its own OkHttpClient and adapter; the returned proxy performs
            // the calls declared above.
            return deviceApiAdapter.create(PlayerApiClient.class);
        }
    }

}
