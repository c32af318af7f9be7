// Stand-in for the Upswing SDK's WebViewFragment (one.upswing.sdk.ui): the SDK shows Upswing's web app here,
// which is a partner page and is not fetched; the stand-in shows which of its routes would open.
package one.upswing.sdk.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class WebViewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        String route = args != null && args.getBoolean("is_fromDeep_link")
                ? args.getString("deep_link_action") + " " + args.getString("deep_link_web_route")
                : "home";
        TextView text = new TextView(inflater.getContext());
        text.setGravity(Gravity.CENTER);
        text.setText("Upswing: " + route);
        return text;
    }
}
