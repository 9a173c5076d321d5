/*
 * Robolectric tests that drive SetCustomDataActivity through its radio buttons, text fields and
 * send button, then check what it hands back. Each test gets a freshly set-up activity from setUp
 * and acts as the user through click and type, picking the get or set choice before the item
 * choice. A successful send is checked through the shadow's result code, the int extra customOp,
 * exact byte-array extras and isFinishing. A refused send is checked through the latest toast and
 * an absent result.
 */
package com.galnenor.mot.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.galnenor.mot.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetCustomDataActivityTest {
    private SetCustomDataActivity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the views that the
        // helpers look up by id already exist.
        activity = Robolectric.buildActivity(SetCustomDataActivity.class).setup().get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Lets expected frames be written as hex ints: the (byte) cast keeps only the low eight bits,
     * so 0xA5 (165) is stored as -91 and still compares equal to the byte the activity produced.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void getVersionReturnsThePrebuiltFrame() {
        click(R.id.set_custom_data_rb_get);
        click(R.id.set_custom_data_rb_version);
        // Get combined with version is a valid pair, so send must build a frame, set RESULT_OK and
        // finish the activity.
        click(R.id.set_custom_data_bt_send);

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(0x04, result.getIntExtra("customOp", -1));
        // The whole frame is compared byte for byte, so any change to how the activity builds it
        // breaks this assertion.
        assertArrayEquals(bytes(0x5A, 0xA5, 0x01, 0x04, 0x00, 0x00, 0xAA, 0x74), result.getByteArrayExtra("customData"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setNetworkBuildsOneFramePerField() {
        click(R.id.set_custom_data_rb_set);
        // Although the path item is checked, the set send is expected to emit frames for all three
        // fields, each under its own extra key.
        click(R.id.set_custom_data_rb_path);
        type(R.id.set_custom_data_et_host, "127.0.0.1");
        type(R.id.set_custom_data_et_path, "/路径");
        type(R.id.set_custom_data_et_port, "8080");
        click(R.id.set_custom_data_bt_send);

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(0x05, result.getIntExtra("customOp", -1));
        assertArrayEquals(bytes(0x5A, 0xA5, 0x00, 0x01, 0x00, 0x09, 0x31, 0x32, 0x37, 0x2E, 0x30, 0x2E, 0x30, 0x2E, 0x31, 0x5A, 0x86),
                result.getByteArrayExtra("customDataHost"));
        assertArrayEquals(bytes(0x5A, 0xA5, 0x00, 0x02, 0x00, 0x07, 0x2F, 0xE8, 0xB7, 0xAF, 0xE5, 0xBE, 0x84, 0xAB, 0x4A),
                result.getByteArrayExtra("customDataPath"));
        assertArrayEquals(bytes(0x5A, 0xA5, 0x00, 0x03, 0x00, 0x04, 0x38, 0x30, 0x38, 0x30, 0x87, 0x64),
                result.getByteArrayExtra("customDataPort"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setNetworkWithAnEmptyFieldIsRefused() {
        click(R.id.set_custom_data_rb_set);
        // The path field is never typed into, so send must be refused with a toast, with no result
        // set and the activity left open.
        click(R.id.set_custom_data_rb_host);
        type(R.id.set_custom_data_et_host, "127.0.0.1");
        type(R.id.set_custom_data_et_port, "8080");
        click(R.id.set_custom_data_bt_send);

        assertEquals("host、path、port不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getResultIntent());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void choicesShowFieldsAndEnableSendOnlyForValidPairs() {
        View network = activity.findViewById(R.id.set_custom_data_ll_netWork);
        View send = activity.findViewById(R.id.set_custom_data_bt_send);

        // Host under get is an invalid pair: the toast asks for set, the network fields stay
        // hidden and send stays disabled.
        click(R.id.set_custom_data_rb_get);
        click(R.id.set_custom_data_rb_host);
        assertEquals(activity.getString(R.string.tips_please_choose_set), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, network.getVisibility());
        assertFalse(send.isEnabled());

        // Switching to set while host stays checked makes the pair valid, so the fields appear and
        // send becomes enabled.
        click(R.id.set_custom_data_rb_set);
        assertEquals(View.VISIBLE, network.getVisibility());
        assertTrue(send.isEnabled());

        // Version under set is the mirror case: the toast asks for get and the fields are hidden
        // again.
        click(R.id.set_custom_data_rb_version);
        assertEquals(activity.getString(R.string.tips_please_choose_get), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, network.getVisibility());
        assertFalse(send.isEnabled());
    }
}
