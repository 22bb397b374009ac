/*
 * Shows a remote control screen whose key area holds one of two fragments, a simple and a complex
 * layout, inside the key_cont container. The switch button swaps between them by checking whether
 * a fragment with the simple layout's class-name tag is present in the fragment manager. Each
 * fragment is added or replaced under its class simple name, so lookups by tag keep working after
 * the screen is recreated.
 */
package com.galvinix.dvbplayer;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class ActivityRemote extends ActivityBase{
    public final String TAG = this.getClass().getSimpleName();
    private ImageButton ibtnSwitch = null;
    private SimpleFragment simpleFragment = null;
    private ComplexFragment complexFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);

        simpleFragment = new SimpleFragment();
        complexFragment = new ComplexFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Only the simple layout is shown at start. A recreated screen gets back the layout it
        // showed from its saved state.
        if (savedInstanceState == null)
            ft.add(R.id.key_cont, simpleFragment, simpleFragment.getClass().getSimpleName());
        // The transaction is committed even when nothing was added, which leaves a restored layout
        // as it was.
        ft.commit();

        ibtnSwitch = findViewById(R.id.ibt_swtich);
        ibtnSwitch.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // No simple fragment by tag means the complex one is showing, so the button brings
                // back the simple layout; otherwise it swaps in the complex one.
                if (fm.findFragmentByTag(simpleFragment.getClass().getSimpleName()) == null) {
                    ft.replace(R.id.key_cont, simpleFragment, simpleFragment.getClass().getSimpleName());
                } else {
                    ft.replace(R.id.key_cont, complexFragment, complexFragment.getClass().getSimpleName());
                }
                ft.commit();
            }
        });
    }

}
