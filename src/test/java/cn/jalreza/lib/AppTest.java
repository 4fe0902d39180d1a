package cn.jalreza.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.jalreza.engine.EngineStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startShowsTheEngineView() throws Exception {
        JMMViewActivity activity = Robolectric.buildActivity(JMMViewActivity.class).setup().get();
        assertTrue(activity.m_JMMView != null);
        assertSame(MJSdk.getInstance(), EngineStub.getSdk());
        final CountDownLatch ran = new CountDownLatch(1);
        activity.m_JMMView.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                ran.countDown();
            }
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }
}
