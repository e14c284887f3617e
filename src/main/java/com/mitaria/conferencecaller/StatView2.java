/*
 * Shows call statistics in four swipeable tabs (Conf#, Day, Month, Week) and lets the user step
 * the year or month shown with toolbar buttons or menu items. Each step changes m_iYear or
 * m_iMonth in ChangeRange, which calls FillStatTable to relabel the toolbar and push the new range
 * and sort order into the visible StatViewPage. The pager adapter records each live page fragment
 * in the static FRAGMENTS array so the activity can reach it by tab index. Tab, year, month and
 * sort type go into the saved-state bundle and are read back in onCreate.
 */
package com.mitaria.conferencecaller;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;

/**
 * Hosts the tab pager and the year/month toolbar; the month buttons and month label are shown only
 * on tab 1 (Day).
 */
public class StatView2 extends AppCompatActivity
{
  /**
   * Index of the selected tab, 0..3, matching positions in CONTENT and FRAGMENTS.
   */
  private int m_iCurTab;
  private int m_iYear;
  /**
   * Month is 1-based (1 = January), unlike Calendar.MONTH, so it is shifted by one whenever a
   * Calendar is read or set.
   */
  private int m_iMonth;
  /**
   * Sort type passed unchanged to every page refresh; on first start it is read from the
   * "ConfSortType" setting.
   */
  private int m_iSortType = 1;
  private AdView adView = null;

  /**
   * iDir 0 steps back and 1 steps forward, and any other value changes nothing. iType 1 steps a
   * month and any other value steps a year. Either way the current tab is then refreshed.
   */
  private void ChangeRange(int iDir, int iType)
  {
    if (iDir == 0)
    {
      // BACK, -1
      if (iType == 1)
      {
        // Month
        m_iMonth--;
        // Wraps across the year boundary: stepping back from month 1 of 2024 gives month 12 of
        // 2023.
        if (m_iMonth < 1)
        {
          m_iMonth = 12;
          m_iYear--;
        }
      }
      else
      {
        // Year
        m_iYear--;
      }
      FillStatTable(m_iCurTab, true);
    }
    else
    if (iDir == 1)
    {
      // FORWARD, +1
      if (iType == 1)
      {
        // Month
        m_iMonth++;
        // Stepping forward from month 12 of 2023 gives month 1 of 2024.
        if (m_iMonth > 12)
        {
          m_iMonth = 1;
          m_iYear++;
        }
      }
      else
      {
        // Year
        m_iYear++;
      }
      FillStatTable(m_iCurTab, true);
    }
  }

  /**
   * Updates the toolbar labels for the given tab, and when bRefresh is true also reloads that
   * tab's table. Any exception is recorded and shown as a short toast instead of being thrown.
   */
  private void FillStatTable(int iCurPage, boolean bRefresh)
  {
    TextView oTxtView;

    try
    {
      // Tab 1 shows a small year label above a month name, and the other tabs show only a larger
      // year label.
      if (iCurPage == 1)
      {
        // set year/month label
        Calendar cal = Calendar.getInstance();
        // Calendar months are 0-based, so m_iMonth - 1 is used; day 10 exists in every month, and
        // only the month name is read from cal.
        cal.set(m_iYear, m_iMonth - 1, 10);
        oTxtView = findViewById(R.id.tlb_year_lbl);
        if (oTxtView != null)
        {
          oTxtView.setTextSize(14);
          oTxtView.setText(String.format("%d", m_iYear));
        }

        oTxtView = findViewById(R.id.tlb_month_lbl);
        if (oTxtView != null)
        {
          oTxtView.setVisibility(View.VISIBLE);
          // %tB formats the full month name in the default locale, e.g. month 3 gives "March".
          oTxtView.setText(String.format("%tB", cal));
        }
      }
      else
      {
        oTxtView = findViewById(R.id.tlb_year_lbl);
        if (oTxtView != null)
        {
          oTxtView.setTextSize(28);
          oTxtView.setText(String.format("%d", m_iYear));
        }

        oTxtView = findViewById(R.id.tlb_month_lbl);
        if (oTxtView != null)
          oTxtView.setVisibility(View.GONE);
      }

      // The page is refreshed only once it exists, has a view and is attached, because
      // StatViewPage.FillStatTable writes into that view; a page not yet created fills itself in
      // its own onCreateView.
      if (bRefresh == true && FRAGMENTS[iCurPage] != null && FRAGMENTS[iCurPage].getView() != null && !FRAGMENTS[iCurPage].isDetached())
      {
        // get view
        StatViewPage oView = (StatViewPage)FRAGMENTS[iCurPage];
        oView.FillStatTable(m_iYear, m_iMonth, m_iSortType);
      }
    }
    catch (Exception e)
    {
      FirebaseCrashlytics.getInstance().recordException(e);
      Toast.makeText(getApplicationContext(), "FillStatTable " + e.getMessage(), Toast.LENGTH_SHORT).show();
    }

  }

  /**
   * Month back/next buttons are visible only on tab 1, which matches the labels set in
   * FillStatTable.
   */
  private void ShowToolbar(int iCurTab)
  {
    ImageButton oBtn;

    // Show back and next button
    if (iCurTab == 1)
    {
      oBtn = findViewById(R.id.tlb_month_back_btn);
      if (oBtn != null)
        oBtn.setVisibility(View.VISIBLE);
      oBtn = findViewById(R.id.tlb_month_next_btn);
      if (oBtn != null)
        oBtn.setVisibility(View.VISIBLE);
    }
    else
    {
      oBtn = findViewById(R.id.tlb_month_back_btn);
      if (oBtn != null)
        oBtn.setVisibility(View.GONE);
      oBtn = findViewById(R.id.tlb_month_next_btn);
      if (oBtn != null)
        oBtn.setVisibility(View.GONE);
    }
  }

  @Override
public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.statview2);
    try
    {
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null)
      {
        actionBar.hide();
      }
    }
    catch (Exception e)
    {
      FirebaseCrashlytics.getInstance().recordException(e);
    }


    // read variables from previous life
    if (savedInstanceState != null)
    {
      // Keys must match those written in onSaveInstanceState.
      m_iCurTab = savedInstanceState.getInt("iCurTab");
      m_iYear = savedInstanceState.getInt("iYear");
      m_iMonth = savedInstanceState.getInt("iMonth");
      m_iSortType = savedInstanceState.getInt("iSortType");
    }
    else
    {
      // first life
      m_iCurTab = 0;
      m_iYear = Calendar.getInstance().get(Calendar.YEAR);
      // Converts the 0-based Calendar month to the 1-based month used by this class.
      m_iMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
      m_iSortType = CSettingsManager.GetSetting(this, "ConfSortType", 1);
    }
    // create tabs
    StatisticPageAdapter pagerAdapter = new StatisticPageAdapter(getSupportFragmentManager());

    // Establish (match up) tabs with widget
    final TabLayout tabLayout = findViewById(R.id.tab_layout);
    final ViewPager viewPager = findViewById(R.id.viewPager);

    tabLayout.setupWithViewPager(viewPager, true);
    tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

    // With four pages and a limit of 3 on each side, every page stays alive, so FRAGMENTS can hold
    // all four at once.
    viewPager.setOffscreenPageLimit(3);
    viewPager.setAdapter(pagerAdapter);

    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
    {
      @Override
      public void onPageScrollStateChanged(int state)
      {

      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
      {
      }

      @Override
      public void onPageSelected(int position)
      {
        // Store current tab
        m_iCurTab = position;
        // A newly selected page may still hold an older range, so it is refreshed with the current
        // year, month and sort type before the toolbar is switched.
        FillStatTable(position, true);
        ShowToolbar(position);
      }
    });

    // bRefresh is false here because the pages are not created yet; each one loads its own data
    // when its view is built.
    FillStatTable(m_iCurTab, false);
    ShowToolbar(m_iCurTab);

    // Year: back
    ImageButton oBtn;
    oBtn = findViewById(R.id.tlb_year_back_btn);
    oBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Year buttons pass iType 0 and month buttons pass iType 1, the same pairs the menu
        // handler uses.
        ChangeRange(0, 0);
      }
    });

    // Year: next
    oBtn = findViewById(R.id.tlb_year_next_btn);
    oBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        ChangeRange(1, 0);
      }
    });

    // Month: back
    oBtn = findViewById(R.id.tlb_month_back_btn);
    oBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        ChangeRange(0, 1);
      }
    });

    // Month: next
    oBtn = findViewById(R.id.tlb_month_next_btn);
    oBtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        ChangeRange(1, 1);
      }
    });
  }

  /**
   * Indexed by pager position and filled or cleared by the adapter; it is static, so it is shared
   * by every instance of this activity.
   */
  private static final Fragment[] FRAGMENTS = new Fragment[4];
  private static final String[] CONTENT = new String[]{"Conf#", "Day", "Month", "Week"};
  /**
   * Stat type for each tab position, passed to StatViewPage.newInstance and used there to pick the
   * query and header.
   */
  private static final int[] STAT_TYPE = new int[]{0, 1, 2, 3};

  private class StatisticPageAdapter extends FragmentStatePagerAdapter
  {
    public StatisticPageAdapter(FragmentManager fm)
    {
      super(fm);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
      // Clears the slot before the fragment goes away, so FillStatTable's null check skips a page
      // that no longer exists.
      FRAGMENTS[position] = null;
      super.destroyItem(container, position, object);
    }

    @Override
    public int getCount()
    {
      // Tab count comes from CONTENT, so CONTENT, STAT_TYPE and FRAGMENTS must all keep the same
      // length.
      return CONTENT.length;
    }

    @Override
    public Fragment getItem(int position)
    {
      return StatViewPage.newInstance(STAT_TYPE[position]);
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
      return CONTENT[position];
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
      // instantiateItem can hand back a fragment the manager already holds as well as a new one
      // from getItem, so the slot is set here and not in getItem.
      Fragment fragment = (Fragment) super.instantiateItem(container, position);
      FRAGMENTS[position] = fragment;
      return fragment;
    }

  }

  @Override
  protected void onDestroy()
  {

    try
    {
      super.onDestroy();
    }
    catch (Exception e)
    {
      // Block exception
      Log.e("StatView2", "onDestroy1", e);
    }
    try
    {
      //*******************************************************************************
      // Clean up ad
      LinearLayout mainLayout;
      if (adView != null)
      {
        mainLayout = findViewById(R.id.mainLayout);
        if (mainLayout != null)
          mainLayout.removeView(adView);
        adView.removeAllViews();
        adView.destroy();
      }
    }
    catch (Exception e)
    {
      // Block exception
      Log.e("StatView2", "onDestroy2", e);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Menu items perform the same range steps as the toolbar buttons.
    switch (item.getItemId())
    {
      case R.id.stat_menu_year_back:
        ChangeRange(0, 0);
        break;
      case R.id.stat_menu_year_next:
        ChangeRange(1, 0);
        break;
      case R.id.stat_menu_month_back:
        ChangeRange(0, 1);
        break;
      case R.id.stat_menu_month_next:
        ChangeRange(1, 1);
        break;
    }
    // Returns true for every item, including ids not listed above.
    return true;
  }

  @Override
  public void onSaveInstanceState(Bundle bundle)
  {

    // Block exception
    try
    {
      // A failure in the base save is swallowed so the four fields below are still written.
      super.onSaveInstanceState(bundle);
    }
    catch (Exception ignored)
    {
    }

    // Save current instance of all variables
    try
    {
      bundle.putInt("iCurTab", m_iCurTab);
      bundle.putInt("iYear", m_iYear);
      bundle.putInt("iMonth", m_iMonth);
      bundle.putInt("iSortType", m_iSortType);
    }
    catch (Exception ignored)
    {
    }
  }

}
