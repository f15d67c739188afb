/*
 * Shows a fixed confirmation layout whose single button closes the screen. The base class's load,
 * restore and save hooks are left empty because the screen holds no state.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.mirabex.tunekast3.R;

public class OptOutConfirmationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opt_out_confirmation);

        Button ok = (Button) findViewById(R.id.opt_out_confirmation_button);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onLoad() {

    }

    @Override
    protected void onRestore() {

    }

    @Override
    protected void onSave() {

    }
}
