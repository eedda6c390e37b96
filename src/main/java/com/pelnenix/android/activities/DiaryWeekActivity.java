/*
 * Shows the week that contains the intent date (or today) as seven pages in a ViewPager, one
 * DiaryDayFragment per weekday, each given its own date. The SlidingTabLayout names the tabs with
 * short weekday names and colours today's tab differently. The pager opens on the page for the
 * starting date.
 */
package com.pelnenix.android.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.pelnenix.android.R;
import com.pelnenix.android.fragments.DiaryDayFragment;
import com.pelnenix.android.library.views.SlidingTabLayout;
import com.pelnenix.android.utils.LogUtils;
import com.pelnenix.android.utils.Utils;

import org.joda.time.DateTime;

public class DiaryWeekActivity extends PelnenixBaseActivity {
    private static final String TAG = DiaryWeekActivity.class.getSimpleName();

    private DateTime mDateTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diary_week_activity);
        LogUtils.onEvent(this, "Diary Week");
        initDate();
        initViews();
    }

    /**
     * An intent date string is parsed by DateTime; without it the week of today is shown.
     */
    private void initDate() {
        if (getIntent().getStringExtra("date") != null) {
            mDateTime = new DateTime(getIntent().getStringExtra("date"));
        } else {
            mDateTime = new DateTime();
        }
    }

    private void initViews() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.diaryWeekViewPager);
        FragmentPagerAdapter adapter = new DayPagerAdapter();
        viewPager.setAdapter(adapter);
        // Keeps two pages on each side alive, so nearby day fragments survive swiping.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.viewpager_page_margin));
        SlidingTabLayout indicator = ((SlidingTabLayout) findViewById(R.id.indicator));
        indicator.setTabViewBackground(R.drawable.item_background);
        indicator.setViewPager(viewPager);
        // Joda numbers Monday as 1, so page = day of week - 1; a Wednesday (3) opens page 2. This
        // runs after setAdapter, so the pager has its pages.
        viewPager.setCurrentItem(mDateTime.getDayOfWeek() - 1);
        indicator.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // Uses the dark colour only for the page whose date equals today's date.
                if (Utils.equalDates(mDateTime.withDayOfWeek(position + 1), DateTime.now())
                        == true) {
                    return getResources().getColor(R.color.holo_blue_dark);
                } else {
                    return getResources().getColor(R.color.holo_blue_light);
                }
            }

            @Override
            public int getDividerColor(int position) {
                return 0xFFCCCCCC;
            }
        });
    }

    /**
     * Position p stands for day of week p + 1 of mDateTime's week, from Monday at 0 to Sunday at
     * 6.
     */
    private class DayPagerAdapter extends FragmentPagerAdapter {

        public DayPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            // Example: if mDateTime is a Wednesday, position 0 gets that week's Monday in
            // yyyy-MM-dd form.
            args.putString("date",
                    mDateTime.withDayOfWeek(position + 1).toString("yyyy-MM-dd"));
            return DiaryDayFragment.newInstance(args);
        }

        @Override
        public int getCount() {
            return 7;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The "EEE" pattern gives the short weekday name of that page's date as the tab title.
            return Utils.getEngDateString("EEE", mDateTime.withDayOfWeek(position + 1), false,
                    true);
        }
    }

}
