/*
 * Shows the splash layout without an action bar and waits two seconds on a background thread. It
 * then opens FilesListActivity and finishes itself. Destroying the activity interrupts the waiting
 * thread, so an abandoned splash screen launches nothing.
 */
package com.talronor.inwentaryzacja;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SplashScreenActivity extends AppCompatActivity {

    private static final int splashTime = 2000;  // 2 seconds
    private ActivityStarter activityStarter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        getSupportActionBar().hide();

        // The application context is used only for the error toast; the intent itself is built
        // from the outer activity.
        activityStarter = new ActivityStarter(getApplicationContext());
        activityStarter.start();
    }

    @Override
    protected void onDestroy() {
        // Back or a rotation during the wait stops this starter; a recreated splash starts its own.
        activityStarter.interrupt();
        super.onDestroy();
    }

    private class ActivityStarter extends Thread {

        private Context context;

        public ActivityStarter(Context ctx) {
            this.context = ctx;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(splashTime);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                new Utils().ShowToast("Błąd SplashScreen: " + e.getMessage(), this.context);
            }

            Intent intent = new Intent(SplashScreenActivity.this, FilesListActivity.class);
            startActivity(intent);
            SplashScreenActivity.this.finish();
        }
    }

}
