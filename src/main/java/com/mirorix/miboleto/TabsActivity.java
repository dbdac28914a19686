package com.mirorix.miboleto;

import androidx.appcompat.app.AppCompatActivity;

import com.mirorix.miboleto.tabs.BalanceFragment;
import com.mirorix.miboleto.tabs.TicketsFragment;

public class TabsActivity extends AppCompatActivity implements BalanceFragment.OnRefreshBalanceListener, TicketsFragment.OnRefreshTicketsListener {

    @Override
    public void onRefreshBalance(String balance) {
    }

    @Override
    public void onRefreshTickets(String balance) {
    }
}
