package brarinex.splash.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import brarinex.motionphotoeffect.R;
import brarinex.motionphotoeffect.activity.EditActivity;
import brarinex.motionphotoeffect.activity.MyVideoActivity;

/**
 * Home screen: starts a new video in the editor, or lists the videos already made.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Set once the editor is opened from here, so that the editor and export screens finish back
     * to this screen after an exported video has been watched.
     */
    public static boolean ishome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        findViewById(R.id.btCreate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ishome = true;
                startActivity(new Intent(SplashActivity.this, EditActivity.class));
            }
        });

        findViewById(R.id.btMyVideos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SplashActivity.this, MyVideoActivity.class));
            }
        });
    }
}
