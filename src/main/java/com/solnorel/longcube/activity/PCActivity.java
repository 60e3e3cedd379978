package com.solnorel.longcube.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.solnorel.longcube.R;
import com.solnorel.longcube.fragment.PhotoFragment;

/**
 * Hosts PhotoFragment, the library stored on the paired PC. The fragment sets the title through
 * getSupportActionBar.
 */
public class PCActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_activity_pc);
        toolbar.setNavigationIcon(R.drawable.ic_up);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.container, new PhotoFragment()).commit();
        }
    }
}
