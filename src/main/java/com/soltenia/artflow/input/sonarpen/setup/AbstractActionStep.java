/*
 * Base fragment for one setup step: three string resources given to the constructor fill a shared
 * layout, and the button calls the subclass's onAction. When the stepper selects the step and
 * verifyStep returns null, the step moves on by itself. A verification error instead shakes the
 * button and banner and enables the button again. The view fields are set in onCreateView and are
 * null before it, and the step casts its activity to DeviceSetupActivity, so it must be hosted
 * there.
 */
package com.soltenia.artflow.input.sonarpen.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import com.soltenia.artflow.input.sonarpen.R;
import com.stepstone.stepper.Step;
import com.stepstone.stepper.VerificationError;

abstract class AbstractActionStep extends Fragment implements Step {

    @StringRes
    private int titleResId;
    @StringRes
    private int contentResId;
    @StringRes
    private int actionLabelResId;

    ImageView banner;
    TextView title;
    TextView content;
    Button action;

    /**
     * Only resource ids are stored here; the text is resolved in onCreateView, once the fragment
     * is attached and getString can run.
     */
    AbstractActionStep(@StringRes int titleResId, @StringRes int contentResId, @StringRes int actionLabelResId) {
        this.titleResId = titleResId;
        this.contentResId = contentResId;
        this.actionLabelResId = actionLabelResId;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_step, container, false);
        banner = view.findViewById(R.id.imageView);
        title = view.findViewById(R.id.title);
        content = view.findViewById(R.id.content);
        action = view.findViewById(R.id.action);

        title.setText(getTitle());
        content.setText(getContent());
        action.setText(getActionLabel());
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                onAction();
            }
        });
        return view;
    }

    @Override
    public void onSelected() {
        // Relies on the subclass's verifyStep, where null means the step's check already passes,
        // so the stepper skips forward without a tap.
        if (null == verifyStep()) {
            ((DeviceSetupActivity) getActivity()).getStepperLayout().proceed();
        }
    }

    @Override
    public void onError(@NonNull VerificationError error) {
        DeviceSetupActivity activity = (DeviceSetupActivity) getActivity();
        // The fragment may already be detached when the error arrives; then no animation runs and
        // the button is left as it is.
        if (null != activity) {
            // play error animation
            action.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake_error));
            banner.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake_error));
            // Re-enabled so the action can be tried again after a failed check.
            setActionButtonEnabled(true);
        }
    }

    CharSequence getTitle() {
        return getString(titleResId);
    }

    CharSequence getContent() {
        // Content strings may hold HTML; compact mode separates block elements with single line
        // breaks.
        return HtmlCompat.fromHtml(getString(contentResId), HtmlCompat.FROM_HTML_MODE_COMPACT);
    }

    CharSequence getActionLabel() {
        return getString(actionLabelResId);
    }

    abstract void onAction();

    /**
     * Valid only after onCreateView, since the button field is null before it.
     */
    void setActionButtonEnabled(boolean enabled) {
        action.setEnabled(enabled);
    }

    void setActionButtonLabel(@StringRes int res) {
        action.setText(res);
    }

    void setActionButtonLabel(CharSequence text) {
        action.setText(text);
    }
}
