/*
 * Exit screen that starts loading an interstitial ad as soon as it is created. If the ad loads,
 * the activity finishes and the ad is shown. If loading fails, a dialog offers to close or to open
 * this app's store page, and either choice finishes the activity. Control runs from onCreate
 * through the ad listener callbacks to ExitSystem or quitSystem.
 */
package dalroren.funring.BirdSounds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class ExitPage extends Activity {
    private static final String LOG_TAG = "ExitPage";
    private InterstitialAd interstitialAd;

    /**
     * Ends this activity; every exit path, whether through the ad or through either dialog button,
     * ends here.
     */
    private void ExitSystem() {
        finish();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exit);
        this.interstitialAd = new InterstitialAd(this);
        this.interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        this.interstitialAd.setAdListener(new AdListener() {
            // The error code is ignored, so any load failure leads to the same dialog.
            public void onAdFailedToLoad(int errorCode) {
                ExitPage.this.quitSystem();
            }

            public void onAdLoaded() {
                Log.d(ExitPage.LOG_TAG, "onAdLoaded");
                ExitPage.this.ExitSystem();
                ExitPage.this.interstitialAd.show();
            }
        });
        // Loading is asynchronous and results arrive only through the listener set above, which is
        // why it is attached before this call.
        this.interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public void quitSystem() {
        // Held in a final local so the anonymous button listener below can read it.
        final String packagename = getPackageName();
        // The positive button (btn_rate_quit) only closes. The negative one (btn_rate) opens this
        // package's store page, where a store app is installed, and then closes.
        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.txt_quit_title)).setMessage(getResources().getString(R.string.txt_rate)).setIcon(R.drawable.icon).setPositiveButton(getResources().getString(R.string.btn_rate_quit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ExitPage.this.ExitSystem();
            }
        }).setNegativeButton(getResources().getString(R.string.btn_rate), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    ExitPage.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packagename)));
                } catch (ActivityNotFoundException e) {
                    // The failure is only logged, and the activity still finishes on the next
                    // step.
                    Log.w(ExitPage.LOG_TAG, "no store app", e);
                }
                ExitPage.this.ExitSystem();
            }
        }).show();
    }
}
