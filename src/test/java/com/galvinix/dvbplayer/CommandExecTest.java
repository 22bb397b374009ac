package com.galvinix.dvbplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandExecTest {
    @Test
    public void runsTheCommandAndReportsItsOutput() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        String[] out = new String[1];
        new CommandExec("echo 4 received").start((ret, stdout, stderr) -> {
            out[0] = stdout;
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("4 received\n", out[0]);
    }
}
