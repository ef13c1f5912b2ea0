/*
 * Shows the final wizard screen: a title and description from resources with the action button
 * hidden. It never blocks verification and does nothing on selection or on error.
 */
package com.soltenia.artflow.input.sonarpen.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import com.soltenia.artflow.input.sonarpen.R;
import com.stepstone.stepper.Step;
import com.stepstone.stepper.VerificationError;

/**
 * Final step shown when setup is done.
 */
public class StepDone extends Fragment implements Step {


    // Control

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {
        // Reuses the same fragment_step layout as StepConnect.
        View view = inflater.inflate(R.layout.fragment_step, container, false);

        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.step_done_title);

        TextView content = view.findViewById(R.id.content);
        content.setText(HtmlCompat.fromHtml(getString(R.string.step_done_desc),
                HtmlCompat.FROM_HTML_MODE_COMPACT));

        View button = view.findViewById(R.id.action); //hide button
        // INVISIBLE keeps the button's space in the layout, unlike GONE.
        button.setVisibility(View.INVISIBLE);

        return view;
    }


    //Verifiable

    @Override
    public @Nullable VerificationError verifyStep() {
        // Returning null always lets the wizard complete from this step.
        return null;
    }



    // Step

    @Override
    public void onSelected() {}

    /**
     * Left empty because verifyStep never returns an error.
     */
    @Override
    public void onError(@NonNull VerificationError e) {}



}
