/*
 * Main settings screen with switches for automatic removal of old issues, tracking, a
 * server-backed push setting and two push topics, plus buttons for app mode, storage, purchase
 * restore, code redemption, app id, subscriptions and cache clearing. The view binding exists from
 * onCreateView to onDestroyView: onCreateView attaches listeners and sets visibility, and
 * onViewCreated fills in current values and starts observing the view model's app mode and cache
 * size. The server-backed push setting is loaded from PushSettingsManager on each resume and saved
 * through it when its switch changes. Topic subscriptions are written to PushManager on each
 * toggle and persisted on pause.
 */
package com.obnomex.baseapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.lifecycle.ViewModelProvider;

import com.obnomex.baseapp.layout.SettingsBinding;
import com.obnomex.baseapp.support.AnalyticsTracker;
import com.obnomex.baseapp.support.DocumentFormat;
import com.obnomex.p4p.App;
import com.obnomex.p4p.RestorePurchasesTask;
import com.obnomex.p4p.StorageManager;
import com.obnomex.p4p.push.PushSettingsManager;
import com.obnomex.pushlib.PushManager;
import com.obnomex.util.StringUtil;
import com.obnomex.util.gui.LoadingIndicator;

import de.sz.obnomex.R;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SettingsFragment extends BaseFragment implements
        View.OnClickListener,
        RestorePurchasesTask.Listener,
        CompoundButton.OnCheckedChangeListener,
        PushSettingsManager.Listener,
        LoadingIndicator {

    /**
     * Resolved on first use; because it comes from this fragment's own store, it outlives
     * recreation of the view.
     */
    private final Lazy viewModel;
    /**
     * Emptied whenever the view is destroyed.
     */
    public Map<Integer, View> viewCache;
    /**
     * Null until the first onPushSettingsLoaded; while null, toggling the push switch saves
     * nothing.
     */
    private PushSettingsManager.PushSettings pushState;
    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private SettingsBinding binding;
    /**
     * Its factory reads the binding root, so the holder can only be built while a view exists.
     */
    private Lazy layoutHolder;

    public SettingsFragment() {
        super();
        viewCache = new LinkedHashMap<>();
        // view model scoped to this fragment's own view model store
        this.viewModel = LazyKt.lazy(() -> new ViewModelProvider(
                new ViewModelStoreProvider(new FragmentOwnerProvider(this)).invoke(),
                this.getDefaultViewModelProviderFactory()
        ).get(SettingsViewModel.class));
        this.layoutHolder = LazyKt.lazy(new LayoutHolderFactory());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.binding = null;
        this.clearViewCache();
        // The next view gets a holder of its own.
        this.layoutHolder = LazyKt.lazy(new LayoutHolderFactory());
    }

    @Override
    public void showLoading() {
        // Goes through requireBinding, so unlike hideLoading this throws when called without a
        // view.
        View loading = this.requireBinding().loadingProgressView;
        loading.setVisibility(View.VISIBLE);
    }

    @Override
    public int getHeaderIcon() {
        return R.drawable.icon_header_settings;
    }

    public void clearViewCache() {
        this.viewCache.clear();
    }

    @Override
    public void hideLoading() {
        // Checked so that a late hideLoading, after onDestroyView cleared the binding, does
        // nothing instead of throwing.
        if (binding != null) {
            View loading = this.requireBinding().loadingProgressView;
            loading.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Listeners are already attached in onCreateView, so these setChecked calls reach
        // onCheckedChanged whenever the value differs from the layout default (all but the
        // tracking switch's).
        this.requireBinding().settAutoRemoveOldIssuesSwitch.setChecked(BaseApp.getInstance().isAutoDeleteEnabled());
        // The switch shows on if either analytics tracking or app id sending is enabled. Its
        // listener is off meanwhile, so showing the state changes neither setting.
        this.requireBinding().settingsTrackingSwitch.setOnCheckedChangeListener(null);
        this.requireBinding().settingsTrackingSwitch.setChecked(this.isPremiumUser());
        this.requireBinding().settingsTrackingSwitch.setOnCheckedChangeListener(this);

        // The two topic switches reflect the current subscription state of their push topics.
        this.requireBinding().pushEveningSwitch.setChecked(PushManager.getInstance().getTopic("500").isSubscribed());
        this.requireBinding().pushNewIssueSwitch.setChecked(PushManager.getInstance().getTopic("501").isSubscribed());

        // Observers are bound to the view lifecycle owner, so they stop together with the view
        // whose binding they write to.
        this.getViewModel().getAppMode().observe(this.getViewLifecycleOwner(), mode -> this.updateViewMode(mode));
        this.getViewModel().getCacheSize().observe(this.getViewLifecycleOwner(), size -> this.updateCacheSize((long) size));

        // First access builds the layout holder from the binding root, then binds it.
        this.getLayoutHolder().bind();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the push setting on every resume; the result arrives in onPushSettingsLoaded.
        PushSettingsManager.getInstance().load(this, this);
    }

    @Override
    public String getHeaderTitle() {
        return getString(R.string.headerSettings);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Dispatches by identity against the current binding's switches; a button matching none
        // returns without effect.
        if (Intrinsics.areEqual(buttonView, requireBinding().settAutoRemoveOldIssuesSwitch)) {
            BaseApp.getInstance().setAutoDeleteEnabled(isChecked);
        } else if (Intrinsics.areEqual(buttonView, requireBinding().settingsP4PLifeTrackingSwitch)) {
            // Without loaded settings the toggle is not persisted, and setEnabled returning null
            // also means there is nothing to save.
            PushSettingsManager.PushSettings ss = this.pushState;
            if (ss != null) {
                PushSettingsManager.PushSettings changed = ss.setEnabled(isChecked);
                if (changed != null) {
                    changed.save(this, this);
                }
            }
        } else if (Intrinsics.areEqual(buttonView, requireBinding().settingsTrackingSwitch)) {
            // One switch drives both settings, so after a toggle they agree: checked enables app
            // id sending and tracking and clears the event logger's opt-out.
            BaseApp.getInstance().setAppIdSendingEnabled(isChecked);
            AnalyticsTracker.setTrackingEnabled(isChecked);
            App.getInstance().getEventLogger().setOptOut(!isChecked);
        } else if (Intrinsics.areEqual(buttonView, requireBinding().pushEveningSwitch)) {
            if (isChecked) {
                requireBinding().pushEveningSwitch.setChecked(true);
            }
            // The change is only recorded on PushManager here; saveChanges in onPause persists it.
            PushManager.getInstance().getTopic("500").setSubscribed(isChecked);
        } else if (Intrinsics.areEqual(buttonView, requireBinding().pushNewIssueSwitch)) {
            if (isChecked) {
                requireBinding().pushNewIssueSwitch.setChecked(true);
            }
            PushManager.getInstance().getTopic("501").setSubscribed(isChecked);
        } else {
            return;
        }

    }

    private SettingsBinding requireBinding() {
        SettingsBinding binding = this.binding;
        // Throws NullPointerException when no view has been created yet or it was already
        // destroyed.
        Intrinsics.checkNotNull(binding);
        return binding;
    }

    private SettingsViewModel getViewModel() {
        return (SettingsViewModel) this.viewModel.getValue();
    }

    private boolean isPremiumUser() {
        // True if either setting is on; this decides the tracking switch's displayed state.
        return AnalyticsTracker.isTrackingEnabled() || BaseApp.getInstance().isAppIdSendingEnabled();
    }

    private void showClearCacheDialog() {
        // The cache is cleared only from the positive button; cancel just closes the dialog.
        new AlertDialog.Builder(this.getContext())
                .setMessage(R.string.removeCacheMessage)
                .setPositiveButton(R.string.removeCache, (dialog, which) -> {
                    this.getViewModel().clearCache();
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    private void openSubscriptionsPage() {
        // Any failure to open the page, such as no app handling the view intent, is only printed,
        // and the user sees nothing.
        try {
            Intent subscriptionPageIntent = new Intent(Intent.ACTION_VIEW);
            subscriptionPageIntent.setData(Uri.parse("https://play.google.com/store/account/subscriptions"));
            this.startActivity(subscriptionPageIntent);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRestoreResult(boolean completed) {
        (new AlertDialog.Builder(this.getMainActivity()))
                .setMessage(completed ? R.string.abo_restore_comlpeted : R.string.abo_restore_failed)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
        // Document access is only re-evaluated when the restore completed.
        if (completed) {
            App.getInstance().notifyDocAccessUpdated();
        }

    }

    private void updateViewMode(DocumentFormat mode) {
        // Selected marks PDF mode; any other format, or null, shows unselected.
        boolean isPdf = mode == DocumentFormat.PDF;
        ImageView appModeSwitch = requireBinding().settingsAppModeSwitch;
        appModeSwitch.setSelected(isPdf);
    }

    private void updateCacheSize(long cacheSize) {
        // The formatted size fills the label string's format argument.
        String cacheSizeStr = StringUtil.formatFileSize(cacheSize);
        this.requireBinding().settingsRemoveCache.setText(this.getString(R.string.settingsClearCache, cacheSizeStr));
    }

    @Override
    public void onPushSettingsLoaded(PushSettingsManager.PushSettings ss) {
        this.pushState = ss;
        Switch pushSwitch = this.requireBinding().settingsP4PLifeTrackingSwitch;
        // The listener is detached so that showing the loaded state does not reach
        // onCheckedChanged and save it back.
        pushSwitch.setOnCheckedChangeListener(null);
        // Only state 1 shows as checked; every other value shows unchecked.
        boolean state = ss.getState() == 1;
        pushSwitch.setChecked(state);
        pushSwitch.setOnCheckedChangeListener(this);
        // On a failed load a warning dialog appears; confirming it closes this fragment when the
        // state is -1.
        if (!ss.isSuccess()) {
            SettingsFragment viewToUse = this;
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SettingsFragment.onPushWarningConfirmed(ss, viewToUse, dialog, which);
                }
            };

            this.getMainActivity().showMessageDialog(0, R.string.popPushSettingFailedOnConnection, 0, listener);
        }

    }

    private static void onPushWarningConfirmed(PushSettingsManager.PushSettings ss, SettingsFragment viewToUse, DialogInterface dialog, int which) {
        // Any other state leaves the fragment open after the warning.
        if (ss.getState() == -1) {
            viewToUse.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by identity against the binding's views; unmatched views are ignored.
        if (Intrinsics.areEqual(v, this.requireBinding().settingsAppModeSwitch)) {
            this.getViewModel().toggleAppMode();
        } else if (Intrinsics.areEqual(v, this.requireBinding().settingsSdCardBtn)) {
            StorageManager.getInstance().showStorageSettings(this.getActivity());
        } else if (Intrinsics.areEqual(v, this.requireBinding().settingsAboRestoreBtn)) {
            // Restore is skipped while the main activity is busy; the outcome arrives in
            // onRestoreResult.
            if (!this.getMainActivity().isBusy()) {
                (new RestorePurchasesTask(this, this.getMainActivity())).execute(true);
            }
        } else if (Intrinsics.areEqual(v, this.requireBinding().settingsRedeemCodeBtn)) {
            this.getMainActivity().showSettingsRedeemCodeFragment();
        } else if (Intrinsics.areEqual(v, this.requireBinding().settingsAppIdBtn)) {
            this.getMainActivity().showSettingsAppIdFragment();
        } else if (Intrinsics.areEqual(v, this.requireBinding().settingsSubscriptionsSettings)) {
            this.openSubscriptionsPage();
        } else if (Intrinsics.areEqual(v, this.requireBinding().settingsRemoveCache)) {
           this.showClearCacheDialog();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.binding = SettingsBinding.inflate(inflater, container, false);
        View switchTitle = this.requireBinding().settingsAppModeSwitchTitle;
        // The app mode switch and its title show only when search is enabled, and the storage
        // button only when an SD card is available.
        switchTitle.setVisibility(BaseApp.getInstance().isSearchEnabled() ? View.VISIBLE : View.GONE);
        ImageView appModeSwitch = this.requireBinding().settingsAppModeSwitch;
        appModeSwitch.setOnClickListener(this);
        appModeSwitch.setVisibility(BaseApp.getInstance().isSearchEnabled() ? View.VISIBLE : View.GONE);
        Button sdCardButton = this.requireBinding().settingsSdCardBtn;
        sdCardButton.setOnClickListener(this);
        sdCardButton.setVisibility(StorageManager.getInstance().isSdCardAvailable() ? View.VISIBLE : View.GONE);
        this.requireBinding().settingsAboRestoreBtn.setOnClickListener(this);
        this.requireBinding().settingsRedeemCodeBtn.setOnClickListener(this);
        this.requireBinding().settingsAppIdBtn.setOnClickListener(this);
        this.requireBinding().settingsSubscriptionsSettings.setOnClickListener(this);
        this.requireBinding().settingsRemoveCache.setOnClickListener(this);
        this.requireBinding().settAutoRemoveOldIssuesSwitch.setOnCheckedChangeListener(this);
        this.requireBinding().settingsP4PLifeTrackingSwitch.setOnCheckedChangeListener(this);
        this.requireBinding().settingsTrackingSwitch.setOnCheckedChangeListener(this);

        this.requireBinding().pushEveningSwitch.setOnCheckedChangeListener(this);
        View pushEveningSwitchContainer = this.requireBinding().pushEveningSwitchContainer;
        // The evening push row shows only when HTML is enabled; the new-issue switch is always
        // shown.
        pushEveningSwitchContainer.setVisibility(BaseApp.getInstance().isHtmlEnabled() ? View.VISIBLE : View.GONE);
        this.requireBinding().pushNewIssueSwitch.setOnCheckedChangeListener(this);
        return this.requireBinding().getRoot();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists the topic subscription changes made through the push switches.
        PushManager.getInstance().saveChanges();
    }

    private SettingsLayoutHolder getLayoutHolder() {
        return (SettingsLayoutHolder) this.layoutHolder.getValue();
    }

    /**
     * Inner class so that invoke can reach the enclosing fragment's binding; invoking it without a
     * view throws through requireBinding.
     */
    final class LayoutHolderFactory extends Lambda<SettingsLayoutHolder> implements Function0<SettingsLayoutHolder> {
        LayoutHolderFactory() {
            super(0);
        }

        @Override
        public SettingsLayoutHolder invoke() {
            RelativeLayout layout = requireBinding().getRoot();
            return new SettingsLayoutHolder(layout);
        }

    }

}
