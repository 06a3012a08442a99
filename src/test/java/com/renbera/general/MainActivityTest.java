/*
 * Launches MainActivity under Robolectric and takes the binding from the dataBinding tag on the
 * content view's first child. It then checks that the binding's fields are the very views the
 * layout holds under each id, that chipGroup sits inside chipScroll, and that the pending-binding
 * cycle works.
 */
package com.renbera.general;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.renbera.general.databinding.FragmentInteractiveContentBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsTheBoundInteractiveContentLayout() {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        FragmentInteractiveContentBinding binding = (FragmentInteractiveContentBinding)
                content.getChildAt(0).getTag(androidx.databinding.library.R.id.dataBinding);

        assertSame(binding.main, binding.getRoot());
        // The untagged slot is null; the binding is stored under the dataBinding key, which
        // getTag() without a key does not read.
        assertNull(binding.main.getTag());
        assertSame(activity.findViewById(R.id.chipScroll), binding.chipScroll);
        assertSame(activity.findViewById(R.id.chipGroup), binding.chipGroup);
        assertSame(activity.findViewById(R.id.interactiveContentPager), binding.interactiveContentPager);
        assertSame(binding.chipScroll, binding.chipGroup.getParent());

        // invalidateAll marks every binding dirty, so hasPendingBindings stays true until
        // executePendingBindings runs them.
        binding.invalidateAll();
        assertTrue(binding.hasPendingBindings());
        binding.executePendingBindings();
        assertFalse(binding.hasPendingBindings());
        assertTrue(binding.setVariable(12345, new Object()));
    }
}
