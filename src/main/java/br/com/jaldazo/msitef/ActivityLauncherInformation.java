/*
 * Shows a version label from resources followed by a fixed build string, with a close button whose
 * click finishes the activity and returns to whatever lies below it.
 */
package br.com.jaldazo.msitef;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ActivityLauncherInformation extends MyActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher_information);

        Button btnClose = findViewById(R.id.btnClose);
        TextView tvInfo = findViewById(R.id.tvInfo);
        tvInfo.setText(this.getString(R.string.version_msitef) + " 3.306-Mobile-117.108.r2_sit6s-demo");
        btnClose.setOnClickListener((View view) -> {
            finish();
        });
    }
}
