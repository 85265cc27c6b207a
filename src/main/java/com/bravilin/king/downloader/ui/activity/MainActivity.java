/*
 * Main screen that holds two pages, Home and Mine, in a ViewPager2 switched from two bottom-nav
 * text views. onCreate creates both fragments in page order and keeps them all alive. It turns off
 * swiping, so pages change only through the shared nav click listener and the code behind
 * PageChangeListener. Home starts selected, matching page 0.
 */
package com.bravilin.king.downloader.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import king.ActivityMainBinding;
import king.FragmentCreator;
import king.HomeFragment;
import king.MineFragment;
import king.NavClickListener;
import king.PageChangeListener;
import king.ResultPagerAdapter;

public final class MainActivity extends AppCompatActivity {

    /**
     * The list order is the page order: index 0 is Home and index 1 is Mine, as passed to
     * FragmentCreator.
     */
    public final ArrayList fragments = new ArrayList<>();
    /**
     * Filled in the same order as the fragments, so a tab's index matches its page.
     */
    public final ArrayList<TextView> navTextViews;
    public final NavClickListener navClickListener;
    public ActivityMainBinding binding;

    public MainActivity() {
        navTextViews = new ArrayList<>(2);
        navClickListener = new NavClickListener(this, 5);
    }

    public static final int INITIAL_PAGE_INDEX = 0;


    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityMainBinding binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.root);
        this.binding = binding;
        // Lets content draw behind the system bars, so the layout handles the insets itself.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        navTextViews.add(binding.tvBottomNavHome);
        navTextViews.add(binding.tvBottomNavMine);
        binding.tvBottomNavHome.setSelected(true);

        binding.tvBottomNavHome.setOnClickListener(navClickListener);
        binding.tvBottomNavMine.setOnClickListener(navClickListener);

        FragmentManager fm = getSupportFragmentManager();
        fragments.add(FragmentCreator.create(fm, HomeFragment.class, 0));
        fragments.add(FragmentCreator.create(fm, MineFragment.class, 1));

        // A limit equal to the page count keeps both fragments created, so switching tabs never
        // rebuilds one.
        binding.viewPager.setOffscreenPageLimit(fragments.size());
        // Swiping is off, so only code can change the current page.
        binding.viewPager.setUserInputEnabled(false);
        binding.viewPager.registerOnPageChangeCallback(new PageChangeListener(this));

        ResultPagerAdapter adapter = new ResultPagerAdapter(this, fragments);
        binding.viewPager.setAdapter(adapter);
    }


}
