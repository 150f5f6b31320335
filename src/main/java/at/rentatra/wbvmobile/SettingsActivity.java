/*
 * Shows the app's stored settings in an editable form and writes them back through SettingUtils.
 * onCreate loads each value into the views and marks the activity as open. The save button calls
 * saveSettings, which checks the mobile URL, stores every field, clears the print settings, marks
 * the settings saved, clears the open flag and closes the screen.
 */
package at.rentatra.wbvmobile;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import at.rentatra.wbvmobile.Utils.SettingUtils;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public class SettingsActivity extends AppCompatActivity {
    EditText etDeviceId;
    EditText etMobileUrl;
    Spinner spPrinterName;
    EditText etTerminalId;
    EditText etTerminalPassword;
    EditText etTerminalHost;
    EditText etTerminalPort;
    CheckBox cbTerminalSSL;
    Spinner spTerminalType;
    TextView tvVersion;

    /**
     * Created in onCreate and used again by saveSettings, so the button handler relies on onCreate
     * having reached that line.
     */
    SettingUtils settingUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            settingUtils = new SettingUtils(this);
            // Set before the layout is inflated; only a completed saveSettings sets it back to
            // false, so leaving by back navigation keeps it true.
            settingUtils.setSettingsActivityIsOpen(true);
            setContentView(R.layout.activity_settings);

            etDeviceId = findViewById(R.id.etDeviceId);
            etMobileUrl = findViewById(R.id.etMobileUrl);
            spPrinterName = findViewById(R.id.spPrinterName);
            spTerminalType = findViewById(R.id.spTerminalType);
            etTerminalId = findViewById(R.id.etTerminalId);
            etTerminalPassword = findViewById(R.id.etTerminalPassword);
            etTerminalHost = findViewById(R.id.etTerminalHost);
            etTerminalPort = findViewById(R.id.etTerminalPort);
            cbTerminalSSL = findViewById(R.id.cbTerminalSSL);
            tvVersion = findViewById(R.id.tvVersion);

            ArrayAdapter<CharSequence> printerNameAdapter = ArrayAdapter.createFromResource(this, R.array.printerNames, android.R.layout.simple_spinner_item);
            printerNameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spPrinterName.setAdapter(printerNameAdapter);

            ArrayAdapter<CharSequence> terminalTypeAdapter = ArrayAdapter.createFromResource(this, R.array.terminalTypes, android.R.layout.simple_spinner_item);
            terminalTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spTerminalType.setAdapter(terminalTypeAdapter);

            etDeviceId.setText(settingUtils.getDeviceId());
            etMobileUrl.setText(settingUtils.getMobileUrl());

            String printerDeviceName = settingUtils.getPrinterDeviceName();
            String terminalType = settingUtils.getTerminalType();
            // ArrayAdapter.getPosition returns -1 when the stored name is not one of the resource
            // entries, so a value outside the array does not map to any item.
            int printerNamePosition = printerNameAdapter.getPosition(printerDeviceName);
            spPrinterName.setSelection(printerNamePosition);
            int terminalTypePosition = terminalTypeAdapter.getPosition(terminalType);
            spTerminalType.setSelection(terminalTypePosition);

            etTerminalId.setText(settingUtils.getTerminalId());
            etTerminalPassword.setText(settingUtils.getTerminalPassword());
            etTerminalHost.setText(settingUtils.getTerminalHost());
            etTerminalPort.setText(settingUtils.getTerminalPort());
            cbTerminalSSL.setChecked(settingUtils.getTerminalSSL());

            tvVersion.setText(BuildConfig.VERSION_NAME);

            Button btnSaveSettings = findViewById(R.id.btnSaveSettings);
            btnSaveSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveSettings();
                }
            });
        } catch (Exception ex) {
            Log.e("SettingsActivity.onCreate", ex.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button behaves like the system back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveSettings(){
        try {
            String mobileUrl = etMobileUrl.getText().toString();
            try {
                // new URL rejects text without a known protocol, such as an empty field or a bare
                // host name, and toURI then rejects URL syntax that a URI forbids, such as a space
                // in the path; in either case nothing is saved.
                new URL(mobileUrl).toURI();
            } catch (MalformedURLException me) {
                Toast.makeText(this, getResources().getString(R.string.error_url_invalid), Toast.LENGTH_LONG).show();
                return;
            } catch (URISyntaxException se) {
                Toast.makeText(this, getResources().getString(R.string.error_url_invalid), Toast.LENGTH_LONG).show();
                return;
            }

            settingUtils.setDeviceId(etDeviceId.getText().toString());
            settingUtils.setMobileUrl(mobileUrl);
            // getSelectedItem gives the chosen entry's display string; with nothing selected this
            // line throws, and the outer catch only logs it.
            settingUtils.setPrinterDeviceName(spPrinterName.getSelectedItem().toString());

            settingUtils.setTerminalId(etTerminalId.getText().toString());
            settingUtils.setTerminalPassword(etTerminalPassword.getText().toString());
            settingUtils.setTerminalHost(etTerminalHost.getText().toString());
            // The port is stored as the entered text, with no numeric check.
            settingUtils.setTerminalPort(etTerminalPort.getText().toString());
            settingUtils.setTerminalSSL(cbTerminalSSL.isChecked());
            settingUtils.setTerminalType(spTerminalType.getSelectedItem().toString());

            // Runs only after every field above has been written without an exception.
            settingUtils.clearPrintSettings();

            settingUtils.setSettingsSaved();
            settingUtils.setSettingsActivityIsOpen(false);
            this.finish();
        } catch (Exception ex) {
            Log.e("SettingsActivity.saveSettings", ex.getMessage());
        }
    }
}
