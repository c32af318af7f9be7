// Stand-in for the Upswing SDK's PartnerConfigViewModel (one.upswing.sdk): the SDK would fetch the partner's
// preference config from Upswing's server, which can't be had; the stand-in takes the config as loaded, marks
// it in the SDK's store ("partner_pref_config_upswing") and reports it once through messagesUiState.
package one.upswing.sdk.ui;

import android.content.Context;

import androidx.lifecycle.ViewModel;

import java.lang.ref.WeakReference;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;
import one.upswing.sdk.util.SharedPreferenceStore;

public class PartnerConfigViewModel extends ViewModel {

    private final MutableStateFlow<Boolean> messagesUiState;

    public PartnerConfigViewModel(Context context) {
        SharedPreferenceStore store = SharedPreferenceStore.getOrCreate(new WeakReference<>(context));
        store.prefs.edit().putBoolean("partner_pref_config_upswing", true).apply();
        messagesUiState = StateFlowKt.MutableStateFlow(Boolean.TRUE);
    }

    public StateFlow<Boolean> getMessagesUiState() {
        return messagesUiState;
    }
}
