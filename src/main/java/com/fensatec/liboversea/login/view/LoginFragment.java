/*
 * Builds one button per channel type, in the order FNLoginManager.getLoginChannelTypes() returns
 * them. A click passes the type to the host LoginActivity.onChannelSelected, which chooses login,
 * bind or switch by its router. BaseFragment.setClickableProtocolText makes the agreement text
 * clickable.
 */
package com.fensatec.liboversea.login.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatec.common.log.FNLog;
import com.fensatec.liboversea.R;
import com.fensatec.liboversea.login.LoginActivity;
import com.fensatec.login.FNLoginManager;

/**
 * The login screen of LoginActivity: one button per registered login channel and the agreement
 * text with its user-agreement and privacy links.
 */
public class LoginFragment extends BaseFragment {

    private static final String TAG = "LoginFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fn_overseas_login_fragment, container, false);
        LinearLayout channelLayout = root.findViewById(R.id.login_channel_layout);
        // The buttons are built in code from the registered channels, so an empty type list shows
        // only the agreement text.
        for (final int type : FNLoginManager.getLoginChannelTypes()) {
            Button button = new Button(getActivity());
            // 6 is Facebook; no other channel has a label of its own.
            button.setText(type == 6 ? getString(R.string.fn_overseas_login_facebook) : String.valueOf(type));
            button.setTag(type);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fast double clicks are dropped so one tap cannot start a channel twice. A
                    // detached fragment has no activity to pass the choice to.
                    if (isFastDoubleClick() || getActivity() == null) {
                        FNLog.d(TAG, "onClick >> dropped, type:" + type);
                        return;
                    }
                    ((LoginActivity) getActivity()).onChannelSelected(type);
                }
            });
            channelLayout.addView(button);
        }
        // The agreement text is set up after the channel buttons and is shown whatever the channel
        // list holds.
        setClickableProtocolText((TextView) root.findViewById(R.id.login_agreement_text));
        return root;
    }
}
