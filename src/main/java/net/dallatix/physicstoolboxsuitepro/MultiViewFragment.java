package net.dallatix.physicstoolboxsuitepro;

/**
 * Other name of the multi record chooser, used by the second drawer list.
 */
public class MultiViewFragment extends MultiFragment {
}
