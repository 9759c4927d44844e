/*
 * Wraps a fragment as a no-argument Kotlin function that returns that same fragment on every
 * invoke; SettingsFragment passes one to ViewModelStoreProvider.
 */
package com.obnomex.baseapp;

import androidx.fragment.app.Fragment;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class FragmentOwnerProvider extends Lambda<Fragment> implements Function0<Fragment> {
    final Fragment fragment;

    public FragmentOwnerProvider(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public final Fragment invoke() {
        return this.fragment;
    }
}
