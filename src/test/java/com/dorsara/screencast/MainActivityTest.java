package com.dorsara.screencast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void castReachesServer() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            Connection c = new Connection("local", "rtmp://127.0.0.1:" + server.getLocalPort() + "/app/stream");
            c.active = true;
            c.save();
            ServiceController<StreamerService> svc = CastRig.bindService();
            CastRig.startCast();
            Socket s = server.accept();
            InputStream in = s.getInputStream();
            byte[] buf = new byte[4096];
            int total = 0;
            long end = System.currentTimeMillis() + 5000;
            while (total < 10000 && System.currentTimeMillis() < end) {
                CastRig.idle();
                total += Math.max(0, in.read(buf));
            }
            assertTrue(total > 0);
            assertTrue(svc.get().isRunningForeground());
            assertTrue(shadowOf(svc.get()).getLastForegroundNotification() != null);
        }
    }
}
