/*
 * Binds the inflated interactive-content fragment layout to typed view fields. The static table
 * maps three view ids to binding slots, and the constructor has mapBindings collect those views
 * into a four-slot array that it passes to the superclass. The dirty-flag methods run an empty
 * rebind cycle, because the binding has no variables and no observed fields.
 */
package com.renbera.general.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.HorizontalScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.renbera.general.R;
import com.google.android.material.chip.ChipGroup;

public class FragmentInteractiveContentBindingImpl extends FragmentInteractiveContentBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    /**
     * Starts at -1, meaning everything is dirty, until the constructor's invalidateAll sets it to
     * 1. executeBindings clears it to 0, which is the value hasPendingBindings checks.
     */
    private long mDirtyFlags = -1L;

    static {
        sIncludes = null;
        // These ids fill slots 1 to 3 of the array built by mapBindings. Slot 0 holds the root
        // ConstraintLayout, so the constructor asks for 4 slots.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.chipScroll, 1);
        sViewsWithIds.put(R.id.chipGroup, 2);
        sViewsWithIds.put(R.id.interactiveContentPager, 3);
    }

    public FragmentInteractiveContentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private FragmentInteractiveContentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passes 0 observable local fields, so onFieldChange never receives a live id. Each array
        // index matches the slot number registered in the static block.
        super(bindingComponent, root, 0
                , (ChipGroup) bindings[2]
                , (HorizontalScrollView) bindings[1]
                , (ViewPager2) bindings[3]
                , (ConstraintLayout) bindings[0]
        );
        // Clears the tag on the root view that mapBindings read to locate it.
        this.main.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        return true;
    }
}
