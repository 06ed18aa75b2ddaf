package com.soldavan.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.soldavan.adhawk.TestEnv;
import com.soldavan.api.Playlist;
import com.soldavan.api.RequestException;
import com.soldavan.api.Source;
import com.soldavan.stubserver.ApiStubServer;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistServiceTest {

    @Rule public final TestEnv env = new TestEnv();
    @Rule public final MockWebServer web = new MockWebServer();

    @Test
    public void getPlaylistsReturnsThePlaylistsWithTheirSourcesAndMedia() {
        List<Playlist> playlists = new PlaylistService.Builder().setApiKey("k2").build().getPlaylists();

        ApiStubServer.Call call = env.server.getCalls().get(0);
        assertEquals("GET /playlists Revel k2", call + " " + call.authorization);
        assertEquals(4, playlists.size());
        Playlist keynotes = playlists.get(1);
        assertEquals("P-KEYNOTES", keynotes.getId());
        assertEquals("demo", keynotes.getGroupName());
        Source video = keynotes.getSources().get(0);
        assertEquals("Video", video.getType());
        assertEquals("opening-keynote", video.getValue());
        assertEquals("Opening Keynote", video.getMedia().getName());
        assertEquals("https://svc1.soldavan.com/media/opening-keynote.mp4", video.getMedia().getFileUrl());
        assertNull(keynotes.getSources().get(1).getMedia().getFileUrl());
    }

    @Test
    public void errorsBecomeRequestExceptionWithTheDescriptionTheReasonOrNoResponse() throws Exception {
        assertError(new PlaylistService.Builder().setApiKey(""), 401, "Authorization \"Revel <key>\" is required");

        web.enqueue(new MockResponse().setStatus("HTTP/1.1 503 Service Unavailable").setBody("<html>down</html>"));
        assertError(new PlaylistService.Builder().setApiKey("k2").setEndpoint(web.url("/").toString()),
                503, "Service Unavailable");

        env.server.stop();
        assertError(new PlaylistService.Builder().setApiKey("k2"), 0, "No response from server");
        try {
            new PlaylistService.Builder().build();
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    private static void assertError(PlaylistService.Builder builder, int status, String message) {
        try {
            builder.build().getPlaylists();
            fail();
        } catch (RequestException e) {
            assertEquals(status, e.getStatus());
            assertEquals(message, e.getMessage());
        }
    }
}
