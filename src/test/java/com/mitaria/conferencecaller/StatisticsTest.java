/*
 * Checks the statistics screen against a call log written directly into the database before the
 * screen opens. The @Before step adds two conferences and five timed calls, marks policy and
 * wizard as done, and opens statistics from the main menu. table() flattens one pager page's
 * visible texts in order: four header cells, then four cells per row. Expected dates, month names
 * and week numbers are computed from the current clock, so the exact rows depend on the day the
 * test runs.
 */
package com.mitaria.conferencecaller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    /**
     * Read once per test instance; month is 0-based.
     */
    private final Calendar now = Calendar.getInstance();
    private final int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH);
    /**
     * February when this is January, otherwise January, so calls always fall in two different
     * months of this year.
     */
    private final int otherMonth = month == 0 ? 1 : 0;
    private StatView2 stats;

    /** Two conferences with calls logged in two months of this year and in December of last year. */
    @Before
    public void logCallsAndOpenStatistics() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = ((ConferanceCallerApp) app).getDatabaseHelper();
        // The returned ids link the calls to a conference; the remaining arguments are left empty
        // or -1.
        int alpha = db.AddNewICCallItem("Alpha", "111", "", -1, false, -1, -1);
        int beta = db.AddNewICCallItem("Beta", "222", "", -1, false, -1, -1);
        db.AddStatCall(alpha, time(year, month, 1, 9), 60);
        // Durations are in seconds. 90000 s is 25 hours, which pushes totals past a day.
        db.AddStatCall(alpha, time(year, month, 2, 9), 90000);
        db.AddStatCall(beta, time(year, month, 2, 10), 120);
        db.AddStatCall(beta, time(year, otherMonth, 15, 9), 300);
        // Last year's December call stays out of this year's tables; the year and month back
        // arrows are what reach it.
        db.AddStatCall(alpha, time(year - 1, Calendar.DECEMBER, 20, 9), 30);

        // Set before InterCall is built. On a fresh install InterCall starts consent and the
        // wizard (see StartApp), which would take the place of statistics as the next started
        // activity.
        CSettingsManager.SaveSetting(app, "approvedPolicy", true);
        CSettingsManager.SaveSetting(app, "SetupwizardShown", true);
        StartApp.registerService();
        InterCall main = Robolectric.buildActivity(InterCall.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.mnuStat);
        // The intent the menu item started is used to build StatView2.
        stats = Robolectric.buildActivity(StatView2.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void fourTabsFillFromTheCallLogOfThisYear() {
        TabLayout tabs = stats.findViewById(R.id.tab_layout);
        assertEquals(Arrays.asList("Conf#", "Day", "Month", "Week"), Arrays.asList(tabs.getTabAt(0).getText().toString(),
                tabs.getTabAt(1).getText().toString(), tabs.getTabAt(2).getText().toString(), tabs.getTabAt(3).getText().toString()));
        // The conference tab covers the whole year. Alpha: 60 + 90000 = 90060 s, shown as "1d
        // 01:01:00", average 45030 s = "12:30:30". Beta: 120 + 300 = 420 s = "00:07:00", average
        // 210 s = "00:03:30".
        assertEquals(Arrays.asList("Conf Name", "# calls", "Avg", "Total",
                "Alpha", "2", "12:30:30", "1d 01:01:00", "Beta", "2", "00:03:30", "00:07:00"), table(0));
        // The day tab shows only the current month. Day 2 has 90000 + 120 = 90120 s, shown as "1d
        // 01:02:00", average 45060 s = "12:31:00".
        assertEquals(Arrays.asList("Date", "# calls", "Avg", "Total",
                day(1), "1", "00:01:00", "00:01:00", day(2), "2", "12:31:00", "1d 01:02:00"), table(1));
        List<String> months = new ArrayList<>(Arrays.asList("Month", "# calls", "Avg", "Total"));
        // Three calls this month: 90180 s total ("1d 01:03:00"), average 30060 s = "08:21:00".
        List<String> thisMonth = Arrays.asList(monthName(month), "3", "08:21:00", "1d 01:03:00");
        List<String> other = Arrays.asList(monthName(otherMonth), "1", "00:05:00", "00:05:00");
        // Months are listed in calendar order, so whichever month is earlier comes first.
        months.addAll(otherMonth < month ? other : thisMonth);
        months.addAll(otherMonth < month ? thisMonth : other);
        assertEquals(months, table(2));
        List<String> weeks = table(3), shown = new ArrayList<>();
        // Every fourth text after the header is a row's first cell, the week number.
        for (int i = 4; i < weeks.size(); i += 4) shown.add(weeks.get(i));
        // TreeSet removes duplicates (days 1 and 2 can share a week) and sorts, matching one
        // ascending row per week.
        assertEquals(new TreeSet<>(Arrays.asList(week(year, month, 1), week(year, month, 2), week(year, otherMonth, 15))).toString(),
                shown.toString());
    }

    @Test
    public void yearArrowsRefillTheTabAndMonthArrowsCrossTheYearEnd() {
        View monthBack = stats.findViewById(R.id.tlb_month_back_btn);
        // Month arrows stay hidden while the conference tab is selected.
        assertEquals(View.GONE, monthBack.getVisibility());
        stats.findViewById(R.id.tlb_year_back_btn).performClick();
        assertEquals(String.valueOf(year - 1), label(R.id.tlb_year_lbl));
        // One year back only the December call remains: Alpha, 30 s.
        assertEquals(Arrays.asList("Conf Name", "# calls", "Avg", "Total", "Alpha", "1", "00:00:30", "00:00:30"), table(0));
        stats.findViewById(R.id.tlb_year_next_btn).performClick();
        // Back in this year there are again two conference rows of four cells each.
        assertEquals(8, table(0).size() - 4);

        ((TabLayout) stats.findViewById(R.id.tab_layout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, monthBack.getVisibility());
        assertEquals(monthName(month), label(R.id.tlb_month_lbl));
        // month + 1 presses reach December of last year. For example, in March (2) three presses
        // go to February, January and then December.
        for (int i = 0; i <= month; i++) monthBack.performClick();
        assertEquals(String.valueOf(year - 1), label(R.id.tlb_year_lbl));
        assertEquals(monthName(Calendar.DECEMBER), label(R.id.tlb_month_lbl));
        assertEquals(Arrays.asList("Date", "# calls", "Avg", "Total", (year - 1) + "-12-20", "1", "00:00:30", "00:00:30"), table(1));
        // One step forward from December wraps to January and moves the year label forward again.
        stats.findViewById(R.id.tlb_month_next_btn).performClick();
        assertEquals(String.valueOf(year), label(R.id.tlb_year_lbl));
        assertEquals(monthName(Calendar.JANUARY), label(R.id.tlb_month_lbl));
    }

    @Test
    public void dayTabFindsTheMonthInALocaleWithOtherDigits() {
        Locale before = Locale.getDefault();
        // A locale whose default digits are not ASCII. The day tab must still find this month's
        // two days after the arrows rebuild it.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            ((TabLayout) stats.findViewById(R.id.tab_layout)).getTabAt(1).select();
            shadowOf(Looper.getMainLooper()).idle();
            stats.findViewById(R.id.tlb_month_back_btn).performClick();
            stats.findViewById(R.id.tlb_month_next_btn).performClick();
            // A header plus two day rows, four cells each.
            assertEquals(4 + 2 * 4, table(1).size());
        } finally {
            // The default locale is process-wide, so it is restored to keep it from leaking into
            // other tests.
            Locale.setDefault(before);
        }
    }

    private List<String> table(int tab) {
        ViewPager pager = stats.findViewById(R.id.viewPager);
        // Fetches the page fragment at that position from the pager's adapter, whichever tab is
        // selected.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, tab);
        List<String> texts = new ArrayList<>();
        // Only visible, non-empty texts under statTab, in layout order.
        StartApp.collectTexts(page.getView().findViewById(R.id.statTab), texts);
        return texts;
    }

    private String label(int id) {
        return ((android.widget.TextView) stats.findViewById(id)).getText().toString();
    }

    private static long time(int y, int m, int d, int h) {
        Calendar c = Calendar.getInstance();
        // Local time at h:00:00; milliseconds are not cleared.
        c.set(y, m, d, h, 0, 0);
        return c.getTimeInMillis();
    }

    private String day(int d) {
        // month + 1 because Calendar months start at 0, giving for example 2024-03-02 style dates.
        return String.format("%d-%02d-%02d", year, month + 1, d);
    }

    private static String monthName(int m) {
        Calendar c = Calendar.getInstance();
        // Day and year are set explicitly, so today's day of month cannot roll a short month over.
        // %tB gives the full month name in the default locale.
        c.set(2010, m, 10);
        return String.format("%tB", c);
    }

    /** SQLite's %W (weeks start on Monday, days before the first Monday are week 0), shown plus one. */
    private static int week(int y, int m, int d) {
        Calendar c = Calendar.getInstance();
        c.set(y, m, d);
        // (DAY_OF_WEEK + 5) % 7 counts days since Monday (Monday 2 → 0, Sunday 1 → 6). Example: if
        // January 1 is a Wednesday, (0 + 7 - 2) / 7 = 0, shown as 1. Monday January 6 gives (5 + 7
        // - 0) / 7 = 1, shown as 2.
        return (c.get(Calendar.DAY_OF_YEAR) - 1 + 7 - (c.get(Calendar.DAY_OF_WEEK) + 5) % 7) / 7 + 1;
    }
}
