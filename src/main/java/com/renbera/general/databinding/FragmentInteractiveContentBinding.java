/*
 * Base class of the generated binding for the interactive-content layout: the subclass finds the
 * views and passes them in, and this class hands the binding component, root and local field count
 * to ViewDataBinding and keeps the views in final fields.
 */
package com.renbera.general.databinding;

import android.view.View;
import android.widget.HorizontalScrollView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.chip.ChipGroup;

public abstract class FragmentInteractiveContentBinding extends ViewDataBinding {
    @NonNull
    public final ChipGroup chipGroup;
    @NonNull
    public final HorizontalScrollView chipScroll;
    @NonNull
    public final ViewPager2 interactiveContentPager;
    /**
     * The layout's root view; the test checks that it is the same object as getRoot().
     */
    @NonNull
    public final ConstraintLayout main;

    protected FragmentInteractiveContentBinding(Object _bindingComponent, View _root, int _localFieldCount,
            ChipGroup chipGroup, HorizontalScrollView chipScroll, ViewPager2 interactiveContentPager,
            ConstraintLayout main) {
        super(_bindingComponent, _root, _localFieldCount);
        this.chipGroup = chipGroup;
        this.chipScroll = chipScroll;
        this.interactiveContentPager = interactiveContentPager;
        this.main = main;
    }
}
