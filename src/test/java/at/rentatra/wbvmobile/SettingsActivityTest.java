/*
 * Robolectric tests of the settings flow, covering three cases: MainActivity opening
 * SettingsActivity when nothing is saved, SettingsActivity showing stored values and saving valid
 * input, and a bad URL being rejected. Values are written and read back through a SettingUtils on
 * the test application, so the assertions check what the activity stored, not only what its views
 * show.
 */
package at.rentatra.wbvmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import at.rentatra.wbvmobile.Utils.SettingUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Uses the same application store as the activities under test, so values set here before
     * buildActivity appear in the fields, and the activity's saves can be read back here.
     */
    private final SettingUtils settings = new SettingUtils(RuntimeEnvironment.getApplication());

    @Test
    public void firstStartWithNothingSavedOpensSettings() {
        // setup() runs create, start and resume; with no saved settings MainActivity starts
        // SettingsActivity, which the shadow records as the next started activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void showsStoredValuesAndSavesValidOnes() {
        settings.setDeviceId("07");
        settings.setPrinterDeviceName("INNERPRINTER");
        settings.setTerminalType("POSiT");
        settings.setTerminalPort("9991");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("07", text(activity, R.id.etDeviceId));
        assertEquals("9991", text(activity, R.id.etTerminalPort));
        assertEquals("INNERPRINTER", ((Spinner) activity.findViewById(R.id.spPrinterName)).getSelectedItem());
        assertEquals("POSiT", ((Spinner) activity.findViewById(R.id.spTerminalType)).getSelectedItem());

        ((EditText) activity.findViewById(R.id.etMobileUrl)).setText("https://Portal.example.com/Mobil");
        ((EditText) activity.findViewById(R.id.etTerminalHost)).setText("terminal.example.com");
        activity.findViewById(R.id.btnSaveSettings).performClick();

        assertTrue(settings.getSettingsSaved());
        assertEquals("https://portal.example.com/mobil/", settings.getMobileUrl());
        assertEquals("terminal.example.com", settings.getTerminalHost());
        assertEquals("INNERPRINTER", settings.getPrinterDeviceName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void invalidUrlIsRejected() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etMobileUrl)).setText("ht tp://x");
        ((EditText) activity.findViewById(R.id.etDeviceId)).setText("99");
        // The space in the URL makes validation fail.
        activity.findViewById(R.id.btnSaveSettings).performClick();

        assertEquals(activity.getString(R.string.error_url_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.getSettingsSaved());
        // The typed "99" was not stored, so a rejected save writes no field, not even a valid one.
        assertEquals("01", settings.getDeviceId());
        assertFalse(activity.isFinishing());
    }

    private static String text(SettingsActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
