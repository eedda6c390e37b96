/*
 * Shows a three-page weekly summary for the week held in mDateTime: done and planned workouts as
 * pie charts and health as a graph. initDate sets the week from the intent's "date" extra or from
 * today and snaps it to Monday. The calendar picker and the last-week action change it through
 * handleSelectDate, which updates the range label and posts a DateEvent on the bus. The pager
 * passes the date to each fragment in its arguments when that fragment is created.
 */
package com.pelnenix.android.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.widget.TextView;

import com.pelnenix.android.App;
import com.pelnenix.android.R;
import com.pelnenix.android.compatlibrary.fragments.CalendarFragment;
import com.pelnenix.android.data.BusEvents;
import com.pelnenix.android.fragments.WeeklySummaryGraphFragment;
import com.pelnenix.android.fragments.WeeklySummaryPieFragment;
import com.pelnenix.android.library.views.SlidingTabLayout;
import com.pelnenix.android.utils.Utils;

import org.joda.time.DateTime;

public class WeeklySummaryActivity extends PelnenixBaseActivity
        implements CalendarFragment.OnCalendarDateSetListener {
    /**
     * Tab positions shared by the pager adapter, the page titles and the tab colorizer. getCount
     * returns 3 to match these indexes.
     */
    private static final int DONE_WORKOUTS = 0;
    private static final int PLANNED_WORKOUTS = 1;
    private static final int HEALTH = 2;
    private DateTime mDateTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.weekly_summary_activity);

        logOnCreate("Weekly Summary");

        initDate();
        initViews();
    }

    private void initViews() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.weeklySummaryViewPager);
        FragmentPagerAdapter adapter = new SummaryPagerAdapter();
        viewPager.setAdapter(adapter);
        // A limit of 2 with three pages keeps every page alive, so from page 0 both pages 1 and 2
        // stay created.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.viewpager_page_margin));

        SlidingTabLayout indicator = (SlidingTabLayout) findViewById(R.id.indicator);
        indicator.setTabViewBackground(R.drawable.item_background);
        indicator.setViewPager(viewPager);

        indicator.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // Positions outside the three constants fall through and get color 0.
                int color = 0;
                switch (position) {
                    case DONE_WORKOUTS:
                        color = getResources().getColor(R.color.holo_blue_dark);
                        break;
                    case PLANNED_WORKOUTS:
                        color = getResources().getColor(R.color.grey_shade_3);
                        break;
                    case HEALTH:
                        color = getResources().getColor(R.color.holo_red_light);
                        break;
                }

                return color;
            }

            @Override
            public int getDividerColor(int position) {
                return Color.LTGRAY;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_calendar:
                showCalendar();
                break;
            case R.id.menu_last_week:
                // Passes a date six days before now straight to handleSelectDate, without snapping
                // it to Monday.
                handleSelectDate(DateTime.now().minusDays(6));
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private void showCalendar() {
        CalendarFragment calendar = CalendarFragment.newInstance(mDateTime.getMillis());
        calendar.setOnDateSetListener(this);
        // The boolean passed is whether the app-wide date format equals "mm/dd/yyyy".
        calendar.setFirstDayOfWeek(App.getFormat().getDate().equals("mm/dd/yyyy"));
        calendar.show(getSupportFragmentManager(), CalendarFragment.class.getSimpleName());
    }

    private void initDate() {
        // withDayOfWeek(1) moves the parsed date to Monday of its ISO week and keeps the time of
        // day. The extra must be a string that Joda's DateTime can parse.
        if (getIntent().getStringExtra("date") != null)
            mDateTime = new DateTime(getIntent().getStringExtra("date")).withDayOfWeek(1);
        else
            mDateTime = new DateTime().withDayOfWeek(1);

        initDateLabel();
    }

    private void initDateLabel() {
        // When Monday and the following Sunday fall in different months, both dates carry the
        // month name, e.g. for a week from the 29th of one month to the 4th of the next. Otherwise
        // the month and year are written once, after the end date.
        if (mDateTime.getMonthOfYear() != mDateTime.plusDays(6).getMonthOfYear()) {
            ((TextView)findViewById(R.id.weeklySummaryDateRange)).setText(Utils.getEngDateString("dX MMMM '-' ", mDateTime, true, true) + Utils.getEngDateString("dX MMMM yyyy", mDateTime.plusDays(6), true, true) );
        }
        else
            ((TextView)findViewById(R.id.weeklySummaryDateRange)).setText(Utils.getEngDateString("dX '-' ", mDateTime, true) + Utils.getEngDateString("dX MMMM yyyy", mDateTime.plusDays(6), true, true) );
    }

    @Override
    public void onCalendarDateSet(int year, int monthOfYear, int dayOfMonth) {
        // withDate keeps mDateTime's time of day and withDayOfWeek(1) snaps the picked day to that
        // week's Monday, so picking Thursday the 14th gives Monday the 11th.
        handleSelectDate(mDateTime.withDate(year, monthOfYear, dayOfMonth).withDayOfWeek(1));
    }

    private void handleSelectDate(DateTime newDate) {
        // Nothing happens when Utils.equalDates finds the new date equal to the current one, so
        // repeating the same pick posts no event.
        if (!Utils.equalDates(newDate, mDateTime)) {
            mDateTime = newDate;
            bus().post(new BusEvents.DateEvent(mDateTime));
            initDateLabel();
        }
    }

    private class SummaryPagerAdapter extends FragmentPagerAdapter {
        public SummaryPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            // FragmentPagerAdapter calls getItem only when no fragment exists yet for that
            // position, so this bundle holds the week that was current at creation. Later week
            // changes are not passed in here.
            bundle.putString("date", mDateTime.toString("yyyy-MM-dd"));
            Fragment f = null;
            switch (position) {
                case DONE_WORKOUTS:
                    bundle.putInt("type", DONE_WORKOUTS);
                    f = WeeklySummaryPieFragment.newInstance(bundle);
                    break;
                case PLANNED_WORKOUTS:
                    bundle.putInt("type", PLANNED_WORKOUTS);
                    f = WeeklySummaryPieFragment.newInstance(bundle);
                    break;
                case HEALTH:
                    // The graph page gets no "type" entry, only the date.
                    f = WeeklySummaryGraphFragment.newInstance(bundle);
                    break;
            }

            // Returns null for any position outside 0 to 2, and getCount keeps the pager inside
            // that range.
            return f;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String label = "";
            switch (position) {
                case DONE_WORKOUTS:
                    label = "DONE";
                    break;
                case PLANNED_WORKOUTS:
                    label = "PLANNED";
                    break;
                case HEALTH:
                    label = "HEALTH";
                    break;
            }

            return label;
        }
    }
}
