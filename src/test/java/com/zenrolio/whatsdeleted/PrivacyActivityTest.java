package com.zenrolio.whatsdeleted;

import com.zenrolio.whatsdeleted.StartUpScreens.StartupScreenActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    /** Troubleshoot shows the onboarding pages again, and its Next drives the same permission steps. */
    @Test
    public void troubleshootWalksThePermissionStepsAgain() {
        TestSupport.useCleanStorage();
        StartupScreenActivityTest.walkPages(PrivacyActivity.class);
    }
}
