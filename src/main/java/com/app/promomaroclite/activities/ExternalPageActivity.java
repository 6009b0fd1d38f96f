/*
 * Fills the whole screen with a SocialFragment that loads the address passed as the httpURL extra.
 */
package com.app.promomaroclite.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/** Shows the web address of the extra httpURL (a custom menu entry). */
public class ExternalPageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (bundle == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, SocialFragment.newInstance(getIntent().getStringExtra("httpURL")))
                    .commit();
        }
    }
}
