/*
 * Tests HttpClient against local StubServer instances. echoUrl starts a server whose handler
 * records each request in seen and answers with the request's JSON plus the Authorization header
 * it received, returning tok-1 in a header. This lets a test check both what was sent and what
 * came back. Every server started is kept in servers and stopped in @After. The tests cover an
 * asynchronous plain request, a synchronous encrypted round trip for each hash type, and a network
 * failure followed by a retry through a mirror domain set in a property.
 */
package com.galvivo.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galvivo.Configuration;
import com.galvivo.HiveTestSupport;
import com.galvivo.ResultAPI;
import com.galvivo.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private final List<StubServer> servers = new ArrayList<>();
    private final List<StubServer.Request> seen = new ArrayList<>();

    /** A server whose /authv4/echo answers the request's JSON plus what it saw, with a token header. */
    private String echoUrl() throws Exception {
        StubServer server = new StubServer().start();
        servers.add(server);
        server.register(UrlManager.UrlKeys.AUTHV4, "/echo", r -> {
            seen.add(r);
            return new StubServer.Reply(new JSONObject(r.body).put("auth", r.header("Authorization")).toString())
                    .header("Authorization", "tok-1");
        });
        return "http://127.0.0.1:" + server.getPort() + "/authv4/echo";
    }

    @Before
    public void context() {
        Configuration.setContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        for (StubServer server : servers) server.stop();
    }

    @Test
    public void plainRequestReadsReplyAndHeadersOnTheMainLooper() throws Exception {
        HttpClient client = new HttpClient(echoUrl());
        client.addHeader("Authorization", "tok-0");
        HttpClient.HttpClientResponse[] got = new HttpClient.HttpClientResponse[1];
        // The listener form returns at once, and the response is polled for afterwards.
        client.requestHttp("{\"a\":1}", (result, response) -> got[0] = response);
        HiveTestSupport.waitFor(() -> got[0] != null);

        assertTrue(got[0].resultApi.isSuccess());
        JSONObject content = new JSONObject(got[0].content);
        assertEquals(1, content.getInt("a"));
        assertEquals("tok-0", content.getString("auth"));
        // A plain request is sent with ISCRYPT "0". The echoed "auth" shows the header added
        // through addHeader reached the server.
        assertEquals("0", seen.get(0).header("ISCRYPT"));
        assertEquals("tok-1", got[0].headerFields.get("authorization").get(0));
    }

    @Test
    public void encryptedRequestAndReplyRoundTrip() throws Exception {
        String url = echoUrl();
        for (Crypto.CryptoHashType type : Crypto.CryptoHashType.values()) {
            // This overload takes a hash type and a null listener and returns the response
            // directly. For every CryptoHashType, both the request and the reply are marked with
            // ISCRYPT "1".
            HttpClient.HttpClientResponse response = new HttpClient(url).requestHttp("{\"t\":\"" + type + "\"}", type, null);
            assertTrue(response.resultApi.isSuccess());
            assertEquals(type.toString(), new JSONObject(response.content).getString("t"));
            assertEquals("1", response.headerFields.get("ISCRYPT").get(0));
        }
        assertEquals("1", seen.get(0).header("ISCRYPT"));
    }

    @Test
    public void serverDownGivesNetworkErrorThenTheMirrorIsTried() throws Exception {
        // Starting and then stopping a server gives a port with nothing listening on it.
        StubServer down = new StubServer().start();
        String downUrl = "http://127.0.0.1:" + down.getPort() + "/authv4/echo";
        down.stop();

        ResultAPI[] result = new ResultAPI[1];
        HttpClient.HttpClientResponse[] got = new HttpClient.HttpClientResponse[1];
        new HttpClient(downUrl).requestHttp("{}", (r, response) -> { got[0] = response; result[0] = r; });
        HiveTestSupport.waitFor(() -> result[0] != null);
        // A dead host gives ResultAPI.NETWORK, and the listener still receives a non-null response
        // object.
        assertEquals(ResultAPI.NETWORK, result[0].errorCode);
        assertNotNull(got[0]);

        String mirror = echoUrl().substring("http://".length());
        // The mirror map's key is the down URL's host and path without its port, mapped to the
        // live server's host, port and path. A request to downUrl then succeeds by going through
        // the mirror.
        Property.getInstance().setValue("authv4.mirror_server_domain",
                new JSONObject().put("127.0.0.1/authv4/echo", mirror).toString());
        HttpClient.HttpClientResponse response = new HttpClient(downUrl).requestHttp("{\"m\":1}", null);
        assertTrue(response.resultApi.toString(), response.resultApi.isSuccess());
        assertEquals(1, new JSONObject(response.content).getInt("m"));
    }
}
