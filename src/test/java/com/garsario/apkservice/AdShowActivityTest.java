package com.garsario.apkservice;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AdShowActivityTest extends HostTestBase {
    @Test
    public void smoke() throws Exception {
        Activity host = launch("AdShowActivity", "adType", "9", "json", "T|C|null|com.x").get();
        assertFalse(host.isFinishing());
    }
}
