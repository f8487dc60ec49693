/*
 * Screen for redeeming a voucher code over the active tunnel. onStart binds SSHTunnelService and
 * registers for VPN state, and onStop undoes both; the binder's first service becomes
 * vpnConnection. The redeem button requires a connected VPN, a non-empty field and a UUID-shaped
 * code, packs the code into 16 bytes and passes them to beginRedeemVoucher on a worker thread,
 * whose status callback shows a toast and closes the screen. Losing or restarting the connection
 * also closes the screen.
 */
package app.fast.ssh;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.fast.ssh.core.SSHTunnelService;
import app.fast.ssh.core.VpnConnection;
import app.fast.ssh.core.VpnStatus;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.button.MaterialButton;

import java.nio.ByteBuffer;
import java.util.UUID;

public class VoucherActivity extends AppCompatActivity implements VpnStatus.VpnStateListener {


    private AdView bannerAd;
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void initAds(){
    }

    /**
     * Set when the service binding completes and reset to null when it is lost, so it can still be
     * null when the button is pressed.
     */
    private VpnConnection vpnConnection = null;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            SSHTunnelService.LocalBinder localBinder = (SSHTunnelService.LocalBinder) binder;
            // The first element of the binder's service array is cast to VpnConnection; any other
            // type there throws ClassCastException.
            vpnConnection = (VpnConnection) localBinder.getServices()[0];
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vpnConnection = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        MaterialButton redeem = findViewById(R.id.redeem_button);
        redeem.setOnClickListener(v -> {
            // Checks run in order: connection, empty field, UUID format; each failure shows its
            // own toast and sends nothing.
            if (VpnStatus.isConnected()) {
                EditText voucher = findViewById(R.id.voucher_input);
                if(!voucher.getText().toString().isEmpty()){
                    String code = voucher.getText().toString();
                    if(isValidUUID(code)){
                        UUID uuid = UUID.fromString(code);
                        // 16 bytes in ByteBuffer's default big-endian order, most significant half
                        // first: 123e4567-e89b-12d3-a456-426614174000 becomes 12 3e 45 67 e8 9b 12
                        // d3 a4 56 42 66 14 17 40 00.
                        ByteBuffer bb = ByteBuffer.allocate(16);
                        bb.putLong(uuid.getMostSignificantBits());
                        bb.putLong(uuid.getLeastSignificantBits());
                        // The redeem call runs off the UI thread, so every toast and navigation it
                        // triggers is posted with runOnUiThread.
                        new Thread(() -> {
                            try {
                                vpnConnection.beginRedeemVoucher(bb.array(), status -> {
                                    // Status 0 shows the invalid-code toast and 1 the success
                                    // toast, both closing the screen; any other status shows
                                    // nothing and leaves it open.
                                    switch (status) {

                                        case 0:
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(VoucherActivity.this, "Invalid or Expired Code!",
                                                            Toast.LENGTH_SHORT).show();
                                                    onBackPressed();
                                                }
                                            });
                                            break;
                                        case 1:
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(VoucherActivity.this, "Redeem Successful",
                                                            Toast.LENGTH_SHORT).show();
                                                    onBackPressed();
                                                }
                                            });
                                            break;
                                    }
                                });
                            } catch (Exception e) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(VoucherActivity.this, "An error has occurred!",
                                                Toast.LENGTH_SHORT).show();

                                    }
                                });
                            }
                        }).start();
                    }else{
                        Toast.makeText(this, "Invalid input!", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(this, "Voucher cannot be empty!", Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(this, "You must be connected first!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Any string that UUID.fromString parses counts as valid; the click handler parses it again to
     * get the value.
     */
    public static boolean isValidUUID(String uuid) {
        try {
            UUID.fromString(uuid);
            return true;
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, SSHTunnelService.class);
        // Bound here and unbound in onStop, so the connection exists only while the screen is
        // visible; BIND_AUTO_CREATE creates the service if it is not running.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        // Registered with the binding and removed in onStop, so state callbacks stop once the
        // screen is hidden.
        VpnStatus.addVpnStateListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(serviceConnection);
        VpnStatus.removeVpnStateListener(this);
    }

    @Override
    public void onUpdateState(VpnStatus.VpnState newState) {
        // Leaves the screen whenever the tunnel is down or being re-established, and ignores other
        // states; the exit is posted to the UI thread because the update may arrive on another
        // thread.
        switch (newState) {
            case CONNECTING:
            case RECONNECTING:
            case DISCONNECTED:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onBackPressed();
                    }
                });
                break;
        }
    }

    @Override
    public void onStartCountdown(long countdown_millis) {

    }

    @Override
    public void onRemindState() {

    }

    @Override
    public void onAccessTopUp() {

    }

    @Override
    public void onExpiredState() {

    }
}
