/*
 * Stand-in for Fragmentation's SupportFragment: an AndroidX Fragment that can take the back press.
 */
package me.yokeyword.fragmentation;

import androidx.fragment.app.Fragment;

public class SupportFragment extends Fragment implements ISupportFragment {
    @Override
    public boolean onBackPressedSupport() {
        return false;
    }
}
