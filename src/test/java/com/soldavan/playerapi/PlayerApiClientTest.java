package com.soldavan.playerapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.soldavan.adhawk.TestEnv;
import com.soldavan.playerapi.beacon.Beacon;
import com.soldavan.playerapi.beacon.PingData;
import com.soldavan.playerapi.beacon.Rating;
import com.soldavan.playerapi.beacon.User;
import com.soldavan.playerapi.device.ActivationData;
import com.soldavan.playerapi.device.Affidavit;
import com.soldavan.playerapi.device.AffidavitData;
import com.soldavan.playerapi.device.SoldaVan;
import com.soldavan.stubserver.ApiStubServer;

import java.lang.reflect.UndeclaredThrowableException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
public class PlayerApiClientTest {

    @Rule public final TestEnv env = new TestEnv();

    private PlayerApiClient client() {
        return new PlayerApiClient.Builder().setAuthKey("k1").build();
    }

    /** The last request the server got, as "METHOD uri body", after checking its key. */
    private String last() {
        List<ApiStubServer.Call> calls = env.server.getCalls();
        ApiStubServer.Call c = calls.get(calls.size() - 1);
        assertEquals("Revel k1", c.authorization);
        return c.method + " " + c.uri + " " + c.body;
    }

    /** Runs a Callback-form call until its reply is delivered on the main looper; failure() is thrown. */
    @SuppressWarnings("unchecked")
    private static <T> T await(Consumer<Callback<T>> call) throws InterruptedException {
        final Object[] out = new Object[2];
        call.accept(new Callback<T>() {
            @Override public void success(T t, Response response) { out[0] = t; out[1] = response; }
            @Override public void failure(RetrofitError error) { out[1] = error; }
        });
        for (int i = 0; i < 1000 && out[1] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (out[1] instanceof RetrofitError)
            throw (RetrofitError) out[1];
        assertTrue(out[1] instanceof Response);
        return (T) out[0];
    }

    @Test
    public void everyCallGoesOutAsDeclaredInBothFormsAndItsReplyComesBackTyped() throws Exception {
        PlayerApiClient api = client();
        String list = "GET /beacon?format=json ";
        assertEquals(4, api.getBeacons().size());
        assertEquals(list, last());
        List<Beacon> all = await(cb -> api.getBeacons(cb));
        assertEquals(list, last());
        assertEquals("Peachtree Coffee House", all.get(0).getName());

        String near = "GET /beacon?format=json&lat=33.759&lng=-84.388&radius=1000.0 ";
        assertEquals(2, api.getBeacons(33.759, -84.388, 1000).size());
        assertEquals(near, last());
        List<Beacon> nearby = await(cb -> api.getBeacons(33.759, -84.388, 1000, cb));
        assertEquals(near, last());
        assertEquals("102", nearby.get(1).getId());

        Date birth = new SimpleDateFormat(IConstants.DATE_FORMAT).parse("1990-05-04T10:00:00Z");
        User user = new User().setName("Ann").setBirthDate(birth);
        String userBody = "{\"name\":\"Ann\",\"birthDate\":\"1990-05-04T10:00:00Z\"}";
        assertEquals("2", api.createUser(user).getId()); // the data file holds user 1
        assertEquals("POST /beacon/users " + userBody, last());
        User created = await(cb -> api.createUser(user, cb));
        assertEquals("POST /beacon/users " + userBody, last());
        assertEquals("3", created.getId());
        user.setName("Bea");
        assertEquals("Bea", api.updateUser("2", user).getName());
        assertEquals("PUT /beacon/users/2 " + userBody.replace("Ann", "Bea"), last());
        User updated = await(cb -> api.updateUser("2", user, cb));
        assertEquals("2", updated.getId());
        assertEquals("PUT /beacon/users/2 " + userBody.replace("Ann", "Bea"), last());

        PingData ping = new PingData().setRegistrationKey("RK-101").setState(16).setUserId("2").setDwell(7);
        String pingCall = "POST /beacon/ping/RK-101/16 {\"registrationKey\":\"RK-101\",\"state\":16,\"user_id\":\"2\",\"dwell\":7}";
        assertEquals(200, api.postBeaconPing("RK-101", 16, ping).getStatus());
        assertEquals(pingCall, last());
        Response pinged = await(cb -> api.postBeaconPing("RK-101", 16, ping, cb));
        assertEquals(200, pinged.getStatus());
        assertEquals(pingCall, last());
        assertEquals(2, env.server.getPings().size());

        String schedule = "GET /v2/device/schedule/get/RK-101?format=json ";
        assertEquals("Coffee deals", api.getDeviceSchedule("RK-101").getSchedules().get(0).getName());
        assertEquals(schedule, last());
        SoldaVan device = await(cb -> api.getDeviceSchedule("RK-101", cb));
        assertEquals("RK-101", device.getKey());
        assertEquals(schedule, last());

        String activation = "GET /device/activation/get?format=json&deviceTypeId=00%3A1A%3A7D%3ADA%3A71%3A01 ";
        assertEquals("AC-101", api.getActivation("00:1A:7D:DA:71:01").getActivationCode());
        assertEquals(activation, last());
        ActivationData data = await(cb -> api.getActivation("00:1A:7D:DA:71:01", cb));
        assertEquals(activation, last());
        assertEquals("RK-101", data.getRegistrationKey());

        AffidavitData affidavits = new AffidavitData();
        affidavits.registrationKey = "RK-101";
        affidavits.affidavits.add(new Affidavit().setFileId(9001).setTimestamp(birth));
        String affidavit = "POST /v2/Device/Affidavit/Create/RK-101 {\"Affidavits\":[{\"FileId\":9001,\"Timestamp\":\"1990-05-04T10:00:00Z\"}]}";
        assertEquals(200, api.postAffidavit("RK-101", affidavits).getStatus());
        assertEquals(affidavit, last());
        Response posted = await(cb -> api.postAffidavit("RK-101", affidavits, cb));
        assertEquals(200, posted.getStatus());
        assertEquals(affidavit, last());
        assertEquals("RK-101", env.server.getAffidavits().get(1).get("registrationKey").getAsString());

        Rating rating = new Rating().setRating(4.0);
        assertEquals(4.0, api.postRating("101", rating).getRating(), 0);
        assertEquals("POST /beacon/101/rating {\"rating\":4.0}", last());
        Rating rated = await(cb -> api.postRating("101", rating, cb));
        assertEquals(4.0, rated.getRating(), 0);
        assertEquals("POST /beacon/101/rating {\"rating\":4.0}", last());
    }

    @Test
    public void httpErrorsReachBothFormsAsPlayerApiExceptionAndAMissingKeyStopsTheBuild() throws Exception {
        PlayerApiClient api = client();
        try {
            api.getDeviceSchedule("RK-999");
            fail();
        } catch (UndeclaredThrowableException e) {
            PlayerApiException cause = (PlayerApiException) e.getCause();
            assertEquals(404, cause.getStatusCode());
            assertEquals("Not Found", cause.getStatusMessage());
        }
        try {
            User none = await(cb -> api.updateUser("77", new User(), cb));
            fail();
        } catch (RetrofitError e) {
            assertEquals(404, ((PlayerApiException) e.getCause()).getStatusCode());
        }
        try {
            new PlayerApiClient.Builder().build();
            fail();
        } catch (IllegalArgumentException expected) {
        }
        env.server.stop();
        try {
            api.getBeacons();
            fail();
        } catch (RetrofitError e) { // no reply at all: the handler passes Retrofit's error on
            assertEquals(RetrofitError.Kind.NETWORK, e.getKind());
        }
    }
}
