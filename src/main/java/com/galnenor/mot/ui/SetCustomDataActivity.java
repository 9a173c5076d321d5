/*
 * Screen that lets the user pick a get or set action and a target, then builds a binary command
 * frame and returns it to the calling activity as a result Intent before finishing. Radio changes
 * go through onCheckedChanged, which shows or hides the input panels and calls setBtnEnable to
 * gate the send button. Pressing send runs postCustomData, which validates the input and calls
 * setCustomData once per field. setCustomData fills the shared customDataList, appends a
 * CRC16_XMODEM checksum and returns the frame bytes. For host, path and port, the static flag must
 * be set before each setCustomData call, because it selects the frame's type byte.
 */
package com.galnenor.mot.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.galnenor.mot.R;
import com.galnenor.mot.app.BaseActivity;

import java.util.ArrayList;

public class SetCustomDataActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    private RadioGroup mRadioGroupGetAndSet;
    private RadioGroup mRadioGroupOpType;
    private RadioButton mRBGet;
    private RadioButton mRBSet;
    private RadioButton mRBMac;
    private RadioButton mRBHost;
    private RadioButton mRBPath;
    private RadioButton mRBPort;
    private RadioButton mRBVersion;
    private LinearLayout mLLMacSet;
    private LinearLayout mLLNetWorkSet;
    private Button mBtSend;
    private EditText mEtMac;
    private EditText mEtHost;
    private EditText mEtPath;
    private EditText mEtPort;
    /**
     * Scratch buffer reused by every setCustomData call; each Integer holds one frame byte until
     * the final cast to byte, and clearData empties it first so frames never mix.
     */
    private ArrayList<Integer> customDataList = new ArrayList<>();
    private Handler handler = new Handler();
    /**
     * Field selector read by setCustomData: 1 host, 2 path, 3 port, and 0 outside the send loop;
     * being static, it is shared by all instances of this activity.
     */
    public static int flag = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_custom_data);
        mRadioGroupGetAndSet = findViewById(R.id.set_custom_data_rg_get_and_set);
        mRadioGroupOpType = findViewById(R.id.set_custom_data_rg_op_type);
        mRBGet = findViewById(R.id.set_custom_data_rb_get);
        mRBSet = findViewById(R.id.set_custom_data_rb_set);
        mRBMac = findViewById(R.id.set_custom_data_rb_mac);
        mRBHost = findViewById(R.id.set_custom_data_rb_host);
        mRBPath = findViewById(R.id.set_custom_data_rb_path);
        mRBPort = findViewById(R.id.set_custom_data_rb_port);
        mRBVersion = findViewById(R.id.set_custom_data_rb_version);
        mLLMacSet = findViewById(R.id.set_custom_data_ll_mac_set_text);
        mLLNetWorkSet = findViewById(R.id.set_custom_data_ll_netWork);
        mBtSend = findViewById(R.id.set_custom_data_bt_send);
        mEtMac = findViewById(R.id.set_custom_data_et_mac);
        mEtHost = findViewById(R.id.set_custom_data_et_host);
        mEtPath = findViewById(R.id.set_custom_data_et_path);
        mEtPort = findViewById(R.id.set_custom_data_et_port);

        mRadioGroupGetAndSet.setOnCheckedChangeListener(this);
        mRadioGroupOpType.setOnCheckedChangeListener(this);
        mBtSend.setOnClickListener(this);

        // The MAC option starts hidden, so the user cannot tap it on this screen.
        mRBMac.setVisibility(View.GONE);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        if (i == R.id.set_custom_data_rb_mac) {
            if (mRBSet.isChecked()) {
                if (mRBMac.isChecked()) {
                    mLLNetWorkSet.setVisibility(View.GONE);
                }
            } else {
                Toast.makeText(this, getString(R.string.tips_please_choose_set), Toast.LENGTH_SHORT).show();
                mLLMacSet.setVisibility(View.GONE);
                mLLNetWorkSet.setVisibility(View.GONE);
            }
        } else if (i == R.id.set_custom_data_rb_host || i == R.id.set_custom_data_rb_path || i == R.id.set_custom_data_rb_port) {
            if (mRBSet.isChecked()) {
                if (mRBHost.isChecked() || mRBPort.isChecked() || mRBPath.isChecked()) {
                    mLLNetWorkSet.setVisibility(View.VISIBLE);
                    mLLMacSet.setVisibility(View.GONE);
                }
            } else {
                Toast.makeText(this, getString(R.string.tips_please_choose_set), Toast.LENGTH_SHORT).show();
                mLLMacSet.setVisibility(View.GONE);
                mLLNetWorkSet.setVisibility(View.GONE);
            }
        } else if (i == R.id.set_custom_data_rb_version) {
            // Version is meant to be used with Get; the tip is shown otherwise, but both panels
            // are hidden either way.
            if (!mRBGet.isChecked()) {
                Toast.makeText(this, getString(R.string.tips_please_choose_get), Toast.LENGTH_SHORT).show();
            }
            mLLMacSet.setVisibility(View.GONE);
            mLLNetWorkSet.setVisibility(View.GONE);
        } else if (i == R.id.set_custom_data_rb_set) {
            if (mRBVersion.isChecked()) {
                mLLMacSet.setVisibility(View.GONE);
                mLLNetWorkSet.setVisibility(View.GONE);
            } else if (mRBMac.isChecked()) {
                mLLNetWorkSet.setVisibility(View.GONE);
            } else if (mRBHost.isChecked() || mRBPort.isChecked() || mRBPath.isChecked()) {
                mLLNetWorkSet.setVisibility(View.VISIBLE);
                mLLMacSet.setVisibility(View.GONE);
            } else {
                mLLMacSet.setVisibility(View.GONE);
                mLLNetWorkSet.setVisibility(View.GONE);
            }
        } else if (i == R.id.set_custom_data_rb_get) {
            mLLMacSet.setVisibility(View.GONE);
            mLLNetWorkSet.setVisibility(View.GONE);
        }
        setBtnEnable();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.set_custom_data_bt_send) {
            postCustomData();
        }
    }

    /**
     * The customOp extra carries the operation code (0x04 get version, 0x00 set MAC, 0x05 set
     * network), and the frames go under customData or the three customData* keys; a failed check
     * shows a toast and returns without finishing.
     */
    public void postCustomData() {
        Intent intent = new Intent();
        // The version request is a fixed, prebuilt frame rather than one assembled by
        // setCustomData.
        if (mRBGet.isChecked() && mRBVersion.isChecked()) {
            intent.putExtra("customOp", 0x04);
            intent.putExtra("customData", new byte[]{(byte) 0x5A, (byte) 0xA5, (byte) 0x01, (byte) 0x04, (byte) 0x00, (byte) 0x00, (byte) 0xAA, (byte) 0x74});
        } else if (mRBSet.isChecked()) {
            if (mRBMac.isChecked()) {
                int length = mEtMac.getText().toString().trim().length();
                // Expects twelve hex digits, two per MAC byte, tested through integer division of
                // the trimmed length.
                if ((length / 2) != 6) {
                    Toast.makeText(this, "输入mac不符合规范", Toast.LENGTH_SHORT).show();
                    return;
                }
                intent.putExtra("customOp", 0x00);
                intent.putExtra("customData", setCustomData(mEtMac.getText().toString().trim()));
            } else if (mRBHost.isChecked() || mRBPort.isChecked() || mRBPath.isChecked()) {
                if (TextUtils.isEmpty(mEtHost.getText()) || TextUtils.isEmpty(mEtPath.getText()) || TextUtils.isEmpty(mEtPort.getText())) {
                    Toast.makeText(this, "host、path、port不能为空",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                intent.putExtra("customOp", 0x05);
                // Setting flag before each call gives the host, path and port frames type bytes
                // 01, 02 and 03; each call returns a new array, so clearing the shared buffer on
                // the next call leaves earlier extras intact.
                for (int i = 1; i < 4; i++) {
                    flag = i;
                    if (i == 1) {
                        intent.putExtra("customDataHost", setCustomData(mEtHost.getText().toString().trim()));
                    } else if (i == 2) {
                        intent.putExtra("customDataPath", setCustomData(mEtPath.getText().toString().trim()));
                    } else {
                        intent.putExtra("customDataPort", setCustomData(mEtPort.getText().toString().trim()));
                    }
                }
                // Reset so that frames built outside this loop carry no host, path or port type.
                flag = 0;
            }
        }
        // Also reached when no branch matched, which returns RESULT_OK with no extras; once a
        // choice is made, setBtnEnable disables send for Get without Version and for Set with
        // Version.
        setResult(RESULT_OK, intent);
        finish();
    }

    public void clearData() {
        if (customDataList.size() != 0) {
            customDataList.clear();
        }
    }

    /**
     * 设置发送的数据
     * 格式：5A A5 00 + 类型（1字节）+ 数据长度（2字节）+ 数据段 + CRC16 校验（2字节）
     */
    public byte[] setCustomData(String customData) {
        // Example for MAC A1B2C3D4E5F6: 5A A5 00, type 00, length 00 06, bytes A1 B2 C3 D4 E5 F6,
        // then two CRC bytes, 14 bytes in all.
        clearData();
        customDataList.add(0x5A);

        customDataList.add(0xA5);

        customDataList.add(0x00);

        // MAC text is read as hex pairs, so the length field is the character count divided by
        // two.
        if (mRBMac.isChecked()) {
            customDataList.add(0x00);
            int length = customData.length();
            customDataList.add((length / 2 >> 8) & 0xFF); //高字节在前， 所以需要右移8位
            customDataList.add((length / 2) & 0xFF);

            for (int i = 0; i < length; i = i + 2) {
                // Each two-character slice is parsed in base 16; a non-hex character makes
                // parseInt throw NumberFormatException.
                String dataByte = customData.substring(i, i + 2);
                customDataList.add(Integer.parseInt(dataByte, 16));
            }
        } else if (mRBHost.isChecked() || mRBPath.isChecked() || mRBPort.isChecked()) {
            // If flag is none of 1 to 3, no type byte is added and the frame is one byte shorter.
            if (flag == 1) {
                customDataList.add(0x01);
            } else if (flag == 2) {
                customDataList.add(0x02);
            } else if (flag == 3) {
                customDataList.add(0x03);
            }
            // Text is encoded with the platform default charset, and the length counts encoded
            // bytes, not characters; host "abc" gives type 01, length 00 03, data 61 62 63.
            int length = customData.getBytes().length;
            byte[] data = customData.getBytes();

            customDataList.add((length >> 8) & 0xFF); //高字节在前， 所以需要右移8位
            customDataList.add(length & 0xFF);

            for (int i = 0; i < length; i++) {
                // Bytes above 0x7F widen to negative ints here; the later cast to byte restores
                // the same bit pattern.
                customDataList.add((int) data[i]);
            }

        }

        // 校验数据不含起始的 5A A5
        byte[] dataCRC = new byte[customDataList.size() - 2];
        for (int i = 2; i < customDataList.size(); i++) {
            dataCRC[i - 2] = (byte) (int) customDataList.get(i);
        }
        // crc is within 0 to 0xFFFF because CRC16_XMODEM masks it.
        int crc = CRC16_XMODEM(dataCRC);
        customDataList.add((crc >> 8) & 0xFF); //高字节在前， 所以需要右移8位
        customDataList.add(crc & 0xFF);

        byte[] dataBytes = new byte[customDataList.size()];//存储最终数据
        for (int i = 0; i < customDataList.size(); i++) {
            dataBytes[i] = (byte) (int) customDataList.get(i);
            // Logs signed byte values, so bytes above 0x7F appear as negative numbers.
            Log.d("ttx", "拼装数据: " + dataBytes[i]);
        }
        return dataBytes;
    }

    /**
     * CRC16 校验
     */
    public int CRC16_XMODEM(byte[] ccu_data) {
        // Bitwise CRC-16 with polynomial 0x1021, initial value 0, input bits taken most
        // significant first, and no reflection.
        int wCPoly = 0x1021;
        boolean bit;
        boolean c15;
        int wCRCin = 0x0000;

        // Each byte is sign-extended to int, but only its low eight bits are read, so a negative
        // byte gives the same result as its unsigned value.
        for (int ch : ccu_data) {
            for (int i = 0; i < 8; i++) {
                bit = ((ch >> (7 - i) & 1) == 1);
                c15 = ((wCRCin >> 15 & 1) == 1);
                // wCRCin may grow past 16 bits; only bit 15 is tested at each step, and the final
                // mask drops the excess.
                wCRCin <<= 1;

                // When the outgoing top bit differs from the incoming data bit, the polynomial is
                // folded in.
                if (c15 ^ bit) {
                    wCRCin ^= wCPoly;
                }
            }
        }
        wCRCin &= 0xFFFF;

        // The final XOR value is zero, so the register is returned unchanged.
        wCRCin ^= 0x0;

        return wCRCin;
    }

    /**
     * With Set checked, send is enabled for any target except Version; with Get checked, it is
     * enabled only for Version; if neither is checked, the state is left as it was.
     */
    public void setBtnEnable() {
        if (mRBSet.isChecked()) {
            if (mRBVersion.isChecked()) {
                mBtSend.setEnabled(false);
            } else {
                mBtSend.setEnabled(true);
            }

        } else if (mRBGet.isChecked()) {
            if (mRBVersion.isChecked()) {
                mBtSend.setEnabled(true);
            } else {
                mBtSend.setEnabled(false);
            }
        }
    }
}
