package com.netease.android.cloudgame.network;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import app.net.CGService;
import stub.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game start's ticket rule leans on this: an API error answer reaches the failure callback with the API's code. */
@RunWith(RobolectricTestRunner.class)
public class SimpleHttpTest {
    public static final class Ticket extends SimpleHttp.Response {
        public String playId;
    }

    @Test
    public void apiErrorCodeReachesTheFailureCallbackOnTheMainThread() throws Exception {
        ApiServer.start();
        ApiServer.route("POST", "/test/ticket", call -> call.body.contains("busy")
                ? ApiServer.Reply.status(500, "{\"code\":9002,\"errmsg\":\"busy\"}")
                : ApiServer.Reply.json(Collections.singletonMap("playId", "p-" + call.query.get("game"))));
        Object[] got = new Object[3];

        SimpleHttp.JsonRequest<Ticket> ok = new SimpleHttp.JsonRequest<Ticket>(CGService.buildUrl("/test/ticket?game=%s", "g1")) {
        };
        ok.successCallback = t -> got[0] = t.playId;
        SimpleHttp.client.enqueue(ok);
        SimpleHttp.JsonRequest<Ticket> busy = new SimpleHttp.JsonRequest<Ticket>(CGService.buildUrl("/test/ticket")) {
        };
        busy.body = "{\"state\":\"busy\"}";
        busy.failureCallback = (code, msg) -> {
            got[1] = code + " " + msg;
            got[2] = Looper.myLooper() == Looper.getMainLooper();
        };
        SimpleHttp.client.enqueue(busy);
        for (int i = 0; i < 150 && (got[0] == null || got[1] == null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("p-g1", got[0]);
        assertEquals("9002 busy", got[1]);
        assertTrue((Boolean) got[2]);
    }
}
