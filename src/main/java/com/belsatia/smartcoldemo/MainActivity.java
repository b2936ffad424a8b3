/*
 * Setup screen where the user picks UDP or TCP and enters an IP address and a port. onCreate
 * restores the last saved mode, IP and port from default shared preferences, each getter reading
 * the key its setter writes. The Next button checks the input, saves it to preferences and to
 * Define's static fields, then replaces this screen with MsgActivity. The radio listener only
 * switches whether the port field can be edited.
 */
package com.belsatia.smartcoldemo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class MainActivity extends AppCompatActivity implements  View.OnClickListener {

    Activity mActivity;

    /**
     * Reads the group's checked id rather than the clicked view, so the same listener works for
     * both buttons.
     */
    View.OnClickListener mRadioBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            RadioGroup _group = findViewById(R.id.radiogroup);
            EditText _portet = findViewById(R.id.portEt);

            if (_group.getCheckedRadioButtonId() == R.id.radiobtn1) {
                _portet.setEnabled(false);
            } else {
                _portet.setEnabled(true);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mActivity = this;

        findViewById(R.id.nextbtn).setOnClickListener(this);

        RadioButton _udpbtn = findViewById(R.id.radiobtn1);
        RadioButton _tcpbtn = findViewById(R.id.radiobtn2);
        EditText _ipet = findViewById(R.id.ipEt);
        EditText _portet = findViewById(R.id.portEt);

        // The saved flag defaults to false on first launch, so UDP is selected then.
        Define.mConnectMode = getRadioFlg();

        if (Define.mConnectMode == false) {
            _udpbtn.setChecked(true);
            _tcpbtn.setChecked(false);
        } else {
            _udpbtn.setChecked(false);
            _tcpbtn.setChecked(true);
        }
        // The port field is editable only when TCP is checked, as in mRadioBtnClickListener.
        _portet.setEnabled(Define.mConnectMode);

        _udpbtn.setOnClickListener(mRadioBtnClickListener);
        _tcpbtn.setOnClickListener(mRadioBtnClickListener);

        _ipet.setText(getIp());
        _portet.setText(getPort());
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.nextbtn) {

            EditText _ipet = findViewById(R.id.ipEt);
            EditText _portet = findViewById(R.id.portEt);
            RadioGroup _group = findViewById(R.id.radiogroup);

            // Any checked id other than radiobtn1 counts as TCP, including -1 when no button is
            // checked.
            Define.mConnectMode = _group.getCheckedRadioButtonId() != R.id.radiobtn1;

            String _ipstr = _ipet.getText().toString().trim();
            String _portstr = _portet.getText().toString().trim();

            // TCP needs both IP and a port number from 0 to 65535. UDP needs only the IP, because
            // its port is fixed to SMARTCOL_CLIENT_PORT below.
            if (Define.mConnectMode) {
                // The regex runs first, so parseInt only ever sees 1 to 5 digits and cannot
                // overflow. For example, "8080" passes both checks, while "70000" passes the regex
                // but fails the 65535 limit.
                if (_ipstr == null || _ipstr.isEmpty() || _portstr == null || !_portstr.matches("[0-9]{1,5}") || Integer.parseInt(_portstr) > 65535) {
                    Define.showAlertDialog(mActivity, "입력확인", "ip와 port의 입력을 확인해 주세요", "확인");
                    return;
                }
            } else {
                if (_ipstr == null || _ipstr.isEmpty()) {
                    Define.showAlertDialog(mActivity, "입력확인", "ip 입력을 확인해 주세요", "확인");
                    return;
                }
            }

            // Nothing is saved until validation passes, so a rejected entry never replaces the
            // stored values. In UDP mode the typed port text is still saved even though it is not
            // used.
            setRadioFlg(Define.mConnectMode);
            setIp(_ipstr);
            setPort(_portstr);

            Define.CONNECT_URL = _ipstr;
            if (Define.mConnectMode) {
                Define.CONNECT_PORT = Integer.parseInt(_portstr);
            } else {
                // In UDP mode the port field is ignored and the connection always targets
                // SMARTCOL_CLIENT_PORT (49006).
                Define.CONNECT_PORT = Define.SMARTCOL_CLIENT_PORT;
            }

            Intent intent = new Intent(this, MsgActivity.class);
            startActivity(intent);
            // Finishing removes this screen from the back stack, so leaving MsgActivity does not
            // come back here.
            finish();
        }
    }

    /**
     * commit writes synchronously before returning. Each setter shares one key string with its
     * matching getter.
     */
    public void setIp( String IpAddr ){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("setIp", IpAddr);
        editor.commit();
    }

    public String getIp( ){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
        // The empty default leaves the IP field blank on first launch. getPort below behaves the
        // same way.
        return prefs.getString("setIp", "");
    }

    public void setPort( String Port ){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("setPort", Port);
        editor.commit();
    }

    public String getPort( ){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
        return prefs.getString("setPort", "");
    }

    public void setRadioFlg( boolean flg ){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("setRadioFlg", flg);
        editor.commit();
    }

    public boolean getRadioFlg( ){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
        return prefs.getBoolean("setRadioFlg", false);
    }

}
