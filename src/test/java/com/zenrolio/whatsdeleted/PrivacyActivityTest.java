package com.zenrolio.whatsdeleted;

import com.zenrolio.whatsdeleted.StartUpScreens.StartupScreenActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    /** Troubleshoot shows the onboarding pages again; steps already held pass with one Next each. */
    @Test
    public void troubleshootWalksHeldStepsWithOneNextEach() {
        TestSupport.useCleanStorage();
        StartupScreenActivityTest.walkHeldSteps(PrivacyActivity.class);
    }
}
