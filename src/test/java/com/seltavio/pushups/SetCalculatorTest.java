/*
 * Checks SetCalculator.getSets over targets 0 to 23 and levels 0 to 2: each result is five
 * positive sets and then their sum, no set shrinks when the target or level rises by one, and the
 * sum strictly grows. A stored rc value is then shown adding to every set at target 23 while
 * target 22 is unchanged.
 */
package com.seltavio.pushups;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.seltavio.pushups.util.PreferenceStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SetCalculatorTest extends AppTestBase {

    @Test
    public void fiveSetsAndTheirSumGrowWithTargetAndDifficultyAndTheTopAddsRc() {
        Context app = RuntimeEnvironment.getApplication();
        assertArrayEquals(new int[] {3, 4, 3, 3, 4, 17}, SetCalculator.getSets(app, 0, 0));
        for (int target = 0; target <= 23; target++) {
            for (int level = 0; level <= 2; level++) {
                int[] sets = SetCalculator.getSets(app, target, level);
                // Math.max makes target 0 and level 0 compare with themselves, which is why the
                // strict sum checks below skip those cases.
                int[] easierTarget = SetCalculator.getSets(app, Math.max(0, target - 1), level);
                int[] easierLevel = SetCalculator.getSets(app, target, Math.max(0, level - 1));
                assertEquals(6, sets.length);
                assertEquals(sets[0] + sets[1] + sets[2] + sets[3] + sets[4], sets[5]);
                for (int i = 0; i < 5; i++) {
                    assertTrue(sets[i] > 0 && sets[i] >= easierTarget[i] && sets[i] >= easierLevel[i]);
                }
                assertTrue(target == 0 || sets[5] > easierTarget[5]);
                assertTrue(level == 0 || sets[5] > easierLevel[5]);
            }
        }

        int[] top = SetCalculator.getSets(app, 23, 1);
        int[] below = SetCalculator.getSets(app, 22, 1);
        PreferenceStore.setRc(app, 3);
        int[] withRc = SetCalculator.getSets(app, 23, 1);
        for (int i = 0; i < 6; i++) {
            // With rc 3, each of the five sets gains 3 and the sum gains 5 times 3, which is 15.
            assertEquals(top[i] + (i < 5 ? 3 : 15), withRc[i]);
        }
        assertArrayEquals(below, SetCalculator.getSets(app, 22, 1));
    }
}
