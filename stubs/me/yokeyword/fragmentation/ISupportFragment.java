/*
 * Stand-in for Fragmentation's ISupportFragment (me.yokeyword fragmentationx is not served).
 */
package me.yokeyword.fragmentation;

public interface ISupportFragment {
    /** True when the fragment handled the back press. */
    boolean onBackPressedSupport();
}
