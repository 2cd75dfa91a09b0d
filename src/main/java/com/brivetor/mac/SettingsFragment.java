/*
 * Lets the user pick the player app: the save button stores the text of the checked radio button
 * under "playerApp" and shows a confirmation toast.
 */
package com.brivetor.mac;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.brivetor.aiptv.mac.R;
import com.brivetor.mac.util.PreferenceHelper;

public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        Button btnSave = rootView.findViewById(R.id.btn_save_settings);
        final RadioGroup radioGroup = rootView.findViewById(R.id.radioSex);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int checkedId = radioGroup.getCheckedRadioButtonId();

                RadioButton radioButton = rootView.findViewById(checkedId);
                // The label text itself is stored, and PlaylistFragment.playStream matches it by
                // substring, so a label must contain Builtin, VLC, MX, BS or Perfect to pick a
                // player.
                new PreferenceHelper(getActivity().getApplicationContext()).putString("playerApp", radioButton.getText().toString());
                Toast.makeText(getContext(), "Successfully updated", Toast.LENGTH_SHORT).show();
            }
        });
        return rootView;
    }
}
