// Stand-in for the Upswing SDK's factory of PartnerConfigViewModel (one.upswing.sdk.ui).
package one.upswing.sdk.ui;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class PartnerConfigViewModelFactory implements ViewModelProvider.Factory {

    private final Context context;

    public PartnerConfigViewModelFactory(Context context) {
        this.context = context.getApplicationContext();
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        return (T) new PartnerConfigViewModel(context);
    }
}
