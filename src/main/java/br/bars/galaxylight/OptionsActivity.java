/*
 * Settings screen for two entries in the "GalaxyPreferences" file: the "message" text and the
 * "highSensibility" flag, which FlashStrobeActivity reads in its onResume. Both fields are loaded
 * from the stored values, and every edit is saved at once, so returning to the strobe screen shows
 * the new settings.
 */
package br.bars.galaxylight;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

public class OptionsActivity extends AppCompatActivity {


    ActionBar toolbar;
    EditText etMessage;
    Switch  highSensibilitSwitch;
    SharedPreferences sp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);

        etMessage = (EditText) findViewById(R.id.etMessage);
        highSensibilitSwitch = (Switch) findViewById(R.id.highSensibilitSwitch);

        toolbar = getSupportActionBar();
        toolbar.setTitle("Configurações");
        toolbar.setDisplayHomeAsUpEnabled(true);

        sp = getSharedPreferences("GalaxyPreferences", Context.MODE_PRIVATE);

        etMessage.setText(sp.getString("message", "Galaxy Lights"));
        // The default of false matches the one FlashStrobeActivity uses, so both screens agree
        // before the switch is first touched.
        highSensibilitSwitch.setChecked(sp.getBoolean("highSensibility",false));

        etMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Saved on every keystroke with a synchronous commit. The default "Galaxy Lights"
                // above matches the one FlashStrobeActivity uses when nothing is stored.
                sp.edit().putString("message", s.toString()).commit();

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        highSensibilitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sp.edit().putBoolean("highSensibility",isChecked).commit();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Finishing returns to the calling screen, whose onResume then reloads the saved
                // preferences.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
