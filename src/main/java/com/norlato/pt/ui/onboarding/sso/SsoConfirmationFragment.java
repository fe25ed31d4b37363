/*
 * Shows a single sign-on confirmation screen from profile extras in the fragment's arguments: a
 * full name, a first name and an avatar URL. The avatar loads through Picasso with a default
 * placeholder, and a title and button label greet the user by first name, falling back to the full
 * name. Continue sets RESULT_OK on the host activity and finishes it. The tappable span in the
 * quit text sets RESULT_CANCELED and finishes it, so each way out produces an activity result.
 */
package com.norlato.pt.ui.onboarding.sso;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.core.utils.SpannableFormatter;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.utils.ClickableSpanMovementMethod;
import com.norlato.pt.ui.utils.ColorToggleSpan;
import com.squareup.picasso.Picasso;

public class SsoConfirmationFragment extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.f_sso_confirmation, container, false);

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The arguments are the host activity's intent extras, and getArguments() is used without
        // a null check on every read.
        String fullName = getArguments().getString("com.fitbit.serverinteraction.SsoService.EXTRA_PROFILE_FULL_NAME");

        TextView continueWithFitbit = view.findViewById(R.id.sso_title);

        ImageView fitbitAvatar = view.findViewById(R.id.fitbit_avatar);
        // fit() scales the image to the ImageView's size, and the default avatar shows while
        // loading and if no image arrives.
        Picasso.get()
                .load(getArguments().getString("com.fitbit.serverinteraction.SsoService.EXTRA_PROFILE_AVATAR_URL"))
                .fit()
                .placeholder(R.drawable.default_avatar)
                .into(fitbitAvatar);

        String firstName = getArguments().getString("com.fitbit.serverinteraction.SsoService.EXTRA_PROFILE_FIRST_NAME");
        // Covers both a missing key and an empty value. For example, a null first name with full
        // name "Ana Ruiz" greets "Ana Ruiz".
        if (TextUtils.isEmpty(firstName)) {
            firstName = fullName;
        }

        continueWithFitbit.setText(getResources().getString(R.string.sso_confirmation_continue_with_fitbit, firstName));

        String ucFirstName = firstName;
        // Only a non-empty name is upper-cased, so "Ana" becomes "ANA", while null or empty values
        // are passed to the format unchanged.
        if (!TextUtils.isEmpty(ucFirstName)) {
            ucFirstName = ucFirstName.toUpperCase();
        }

        TextView continueSso = view.findViewById(R.id.continue_sso_button);
        continueSso.setText(
                String.format(getContext().getString(R.string.sso_confirmation_button_continue), ucFirstName));
        continueSso.setOnClickListener(v -> {
            new AnalyticsManager.ViewActionEvent("SSO Confirmation - Continue - Tapped").send();

            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        });

        TextView quitView = view.findViewById(R.id.quit_sso_button);
        final ClickableSpanMovementMethod method = new ClickableSpanMovementMethod();
        method.setTouchSlop(getResources().getDimensionPixelOffset(R.dimen.touchable_link_padding));
        quitView.setMovementMethod(method);
        // Only the switch-account substring inside the cancel string becomes tappable, drawn in
        // the red and pressed-red button colors.
        quitView.setText(SpannableFormatter.formatWithSpan(
                getString(R.string.sso_confirmation_button_cancel),
                getString(R.string.sso_confirmation_switch_account),
                new ColorToggleSpan(ContextCompat.getColor(getContext(), R.color.button_red),
                        ContextCompat.getColor(getContext(), R.color.button_red_pressed), false) {
                    @Override
                    public void onClick(View widget) {
                        new AnalyticsManager.ViewActionEvent("SSO Confirmation - Cancel - Tapped").send();

                        getActivity().setResult(Activity.RESULT_CANCELED);
                        getActivity().finish();
                    }
                }));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sent on every onStart, so returning to the screen from the background logs another
        // presented event.
        new AnalyticsManager.ViewActionEvent("SSO Confirmation - Presented").send();
    }
}
