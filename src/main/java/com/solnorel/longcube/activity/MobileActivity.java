package com.solnorel.longcube.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.solnorel.longcube.R;
import com.solnorel.longcube.fragment.ManagerFragment;

/**
 * Hosts ManagerFragment, the phone's media library. The fragment sets the title through
 * getSupportActionBar.
 */
public class MobileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_activity_mobile);
        toolbar.setNavigationIcon(R.drawable.ic_up);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.container, ManagerFragment.getInstance()).commit();
        }
    }
}
