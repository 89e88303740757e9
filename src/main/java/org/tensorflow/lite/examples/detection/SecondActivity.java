/*
 * Shows the activity_second layout, binds its views, and hides five of them when the capture image
 * is tapped. Nothing in this class makes them visible again.
 */
package org.tensorflow.lite.examples.detection;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SecondActivity extends AppCompatActivity {
    ImageView captureIV;
    TextView showMeTV, barsTV;
    ImageView handImageView ;
    ImageView showCameraIV;
    ImageView ivGallery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);
        captureIV = findViewById(R.id.ivCapture);
        showMeTV = findViewById(R.id.showmeYourHandTV);
        handImageView = findViewById(R.id.ivResult);
        showCameraIV = findViewById(R.id.showCamera);
        barsTV = findViewById(R.id.barsTV);
        ivGallery = findViewById(R.id.ivGallery);
        // The tap logs a line and hides the components; it starts no capture here.
        captureIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("logger", "Capture button Clicked");
                hideComponents();
            }
        });
    }

    /**
     * GONE removes each view from the layout as well as hiding it, so the remaining views can
     * shift into the freed space.
     */
    void hideComponents() {
        handImageView.setVisibility(View.GONE);
        showCameraIV.setVisibility(View.GONE);
        barsTV.setVisibility(View.GONE);
        showMeTV.setVisibility(View.GONE);
        ivGallery.setVisibility(View.GONE);
    }
}
