/*
 * Activity whose only work is inflating activity_empty in onCreate; it keeps no state and handles
 * no input.
 */
package cn.com.talvovo.mapp.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import cn.com.talvovo.mapp.R;

public class EmptyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
    }
}
