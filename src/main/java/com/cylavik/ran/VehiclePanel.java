package com.cylavik.ran;

import android.content.Context;

// The pet panel, configured for vehicles.
public class VehiclePanel extends PetPanel {

    public VehiclePanel(Context context) {
        // The true flag is the only difference from a plain PetPanel.
        super(context, true);
    }
}
