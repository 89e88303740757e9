/*
 * Entry screen that loads OpenCV once when the class loads, then opens DetectorActivityNew when
 * its start image button is tapped.
 */
package org.tensorflow.lite.examples.detection;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import org.opencv.android.OpenCVLoader;

public class StartActivity extends AppCompatActivity implements View.OnClickListener {
    static {
        if (OpenCVLoader.initDebug()) {
            Log.i("test", "openCv successfully loaded");
        } else {
            Log.i("test", "openCv cannot be loaded");
        }
    }
    ImageButton btnStart_Img;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        initialize();
    }

    private void initialize() {
        btnStart_Img = findViewById(R.id.btnStart_Img);
        btnStart_Img.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The activity is its own click listener, so it checks the view id; clicks from any other
        // view do nothing.
        if(v.getId() == R.id.btnStart_Img) {
            Intent intent = new Intent(this, DetectorActivityNew.class);
            startActivity(intent);
        }
    }
}
