/*
 * Hosts the five main tabs in a ViewPager backed by mFragments, with the TabLayout built from the
 * pager and the toolbar showing the balance. Whenever the page in front changes, finishUpdate uses
 * setInForeground to tell the old page it left the foreground and the new page it entered it.
 * Balance updates arrive from the balance and tickets fragments through their listener interfaces,
 * and all of them end in onRefreshBalance. The toolbar menu opens the profile, notifications and
 * promotions screens.
 */
package com.mirorix.miboleto;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mirorix.miboleto.account.NotificationsActivity;
import com.mirorix.miboleto.account.PromosActivity;
import com.mirorix.miboleto.account.UserDataActivity;
import com.mirorix.miboleto.tabs.BalanceFragment;
import com.mirorix.miboleto.tabs.GameFragment;
import com.mirorix.miboleto.tabs.ResultsFragment;
import com.mirorix.miboleto.tabs.SubscriptionFragment;
import com.mirorix.miboleto.tabs.TicketsFragment;
import com.mirorix.miboleto.utils.Utils;

/**
 * Main screen: the draws, results, tickets, subscriptions and wallet tabs, the balance, and the
 * way to the account screens. The int extra "selectedTab" chooses the tab it opens on.
 */
public class TabsActivity extends AppCompatActivity implements BalanceFragment.OnRefreshBalanceListener, TicketsFragment.OnRefreshTicketsListener {

    /**
     * The index order must match mTitles and the tab order. instantiateItem overwrites these
     * entries with the fragments the pager actually attaches, so setInForeground reaches those
     * instances rather than the fresh ones built here.
     */
    private final Fragment[] mFragments = {new GameFragment(), new ResultsFragment(), new TicketsFragment(),
            new SubscriptionFragment(), new BalanceFragment()};
    private final int[] mTitles = {R.string.activity_tabs_games, R.string.activity_tabs_results,
            R.string.activity_tabs_tickets, R.string.activity_tabs_subscriptions, R.string.activity_tabs_balance};
    /**
     * -1 means no page has been reported yet, so the first finishUpdate only brings a page to the
     * foreground without sending any page to the background.
     */
    private int mCurrentTab = -1;
    private TextView mBalanceTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mBalanceTV = findViewById(R.id.balanceTV);
        // This must come after balanceTV is found, since onRefreshBalance writes straight into
        // mBalanceTV.
        onRefreshBalance(Utils.getBalance(this));

        final ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mFragments[position];
            }

            @Override
            public int getCount() {
                return mFragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(mTitles[position]);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // After a restart the pager hands back the fragments it kept
                mFragments[position] = (Fragment) super.instantiateItem(container, position);
                return mFragments[position];
            }

            @Override
            public void finishUpdate(ViewGroup container) {
                super.finishUpdate(container);
                // The pages are attached now: the one in front is told so, the one it replaces too
                if (mCurrentTab != pager.getCurrentItem()) {
                    if (mCurrentTab != -1) setInForeground(mCurrentTab, false);
                    mCurrentTab = pager.getCurrentItem();
                    setInForeground(mCurrentTab, true);
                }
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
        // Without the extra, the first tab (0) opens, and ViewPager clamps an out-of-range value
        // to the first or last page. Passing false skips the scroll animation.
        pager.setCurrentItem(getIntent().getIntExtra("selectedTab", 0), false);
    }

    /**
     * Each fragment type has its own setFragmentInForeground, so the call is dispatched by
     * instanceof. Anything that is none of the first four types is treated as the balance
     * fragment.
     */
    private void setInForeground(int position, boolean inForeground) {
        Fragment fragment = mFragments[position];
        if (fragment instanceof GameFragment) ((GameFragment) fragment).setFragmentInForeground(inForeground);
        else if (fragment instanceof ResultsFragment) ((ResultsFragment) fragment).setFragmentInForeground(inForeground);
        else if (fragment instanceof TicketsFragment) ((TicketsFragment) fragment).setFragmentInForeground(inForeground);
        else if (fragment instanceof SubscriptionFragment) ((SubscriptionFragment) fragment).setFragmentInForeground(inForeground);
        else ((BalanceFragment) fragment).setFragmentInForeground(inForeground);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tabs, menu);
        return true;
    }

    /**
     * Returns true for the three account entries it opens itself and leaves every other item to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_userData) {
            startActivity(new Intent(this, UserDataActivity.class));
        } else if (item.getItemId() == R.id.action_notifications) {
            startActivity(new Intent(this, NotificationsActivity.class));
        } else if (item.getItemId() == R.id.action_promos) {
            startActivity(new Intent(this, PromosActivity.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Appends the euro sign to the text as given, so "12,50" becomes "12,50 €". No parsing or
     * rounding happens here.
     */
    @Override
    public void onRefreshBalance(String balance) {
        mBalanceTV.setText(String.format("%s €", balance));
    }

    /**
     * A tickets refresh brings a new balance as well, so it is shown through the same path as a
     * balance refresh.
     */
    @Override
    public void onRefreshTickets(String balance) {
        onRefreshBalance(balance);
    }
}
