/*
 * Report menu screen with three buttons that open RepOborot, RepBalans and RepMoveKl. Each button
 * works only when comMod.testOrgID() passes. The bottom bar moves to the document list or to
 * Klients lists. onCreate wires the buttons and the bar, and onResume marks the reports tab as
 * current each time the screen comes back.
 */
package ru.dorvevio.botancosts;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class ListRep extends AppCompatActivity {

    private BottomNavigationView navMenu;
    /**
     * Gate for every report button and for the costs and balance tabs. The document-list tab is
     * not gated.
     */
    private ComMod comMod = new ComMod();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_rep);

        navMenu = findViewById(R.id.nav_menu_3);
        navMenu.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        Button but1 = findViewById(R.id.butRep1);
        but1.setOnClickListener(listBut1);

        Button but2 = findViewById(R.id.butRep2);
        but2.setOnClickListener(listBut2);

        Button but3 = findViewById(R.id.butRep3);
        but3.setOnClickListener(listBut3);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the reports tab again each time the screen returns to the front.
        navMenu.setSelectedItemId(R.id.action_rep_menu);
    }

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            // Every known tab returns true and is shown selected, even when the org check blocks
            // the move. Unknown ids return false.
            switch (item.getItemId()) {
                case R.id.action_list_pay_menu:
                {
                    // Starts ListPay with no org check and no extras.
                    Intent intent = new Intent().setClass(ListRep.this, ListPay.class);
                    startActivity(intent);
                }
                return true;
                case R.id.action_costs_menu:
                    if (comMod.testOrgID()) {
                        Intent intent = new Intent().setClass(ListRep.this, Klients.class);
                        // Costs and balance open Klients with accountType 2 and 1 respectively,
                        // both with defAction 2, as in ListPay's bar.
                        intent.putExtra("accountType", 2);
                        intent.putExtra("defAction", 2);
                        startActivity(intent);
                    }
                    return true;
                case R.id.action_balans_menu:
                    if (comMod.testOrgID()) {
                        Intent intent = new Intent().setClass(ListRep.this, Klients.class);
                        intent.putExtra("accountType", 1);
                        intent.putExtra("defAction", 2);
                        startActivity(intent);
                    }
                    return true;
                // The reports tab and the plus tab do nothing here.
                case R.id.action_rep_menu:
                    return true;
                case R.id.action_plus_menu:
                    return true;
                default:
                    return false;
            }
        }
    };

    /**
     * Buttons 1 to 3 open RepOborot, RepBalans and RepMoveKl, each only when the org check passes.
     */
    private View.OnClickListener listBut1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (comMod.testOrgID()) {
                Intent intent = new Intent().setClass(getApplicationContext(), RepOborot.class);
                startActivity(intent);
            }
        }
    };

    private View.OnClickListener listBut2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (comMod.testOrgID()) {
                Intent intent = new Intent().setClass(getApplicationContext(), RepBalans.class);
                startActivity(intent);
            }
        }
    };

    private View.OnClickListener listBut3 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (comMod.testOrgID()) {
                Intent intent = new Intent().setClass(getApplicationContext(), RepMoveKl.class);
                startActivity(intent);
            }
        }
    };
}
