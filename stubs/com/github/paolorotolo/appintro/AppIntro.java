// Stand-in for AppIntro (com.github.paolorotolo.appintro.AppIntro), which no registry here serves
// in an AndroidX build. It is not the library: it holds only the members IntroActivity calls, a
// pager of the added slides with a bottom bar of skip and done, built in code without resources.
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro extends AppCompatActivity {

    /**
     * Fixed, so fragments restored after a re-creation find their pager again by id and tag.
     */
    private static final int PAGER_ID = 0x00A1B2C3;

    private final List<Fragment> slides = new ArrayList<>();
    private ViewPager pager;
    private FragmentPagerAdapter adapter;
    private LinearLayout bar;
    private Button skipButton;
    private Button doneButton;
    private int currentPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        pager = new ViewPager(this);
        pager.setId(PAGER_ID);
        adapter = new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        };
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Fragment oldFragment = getSlide(currentPosition);
                currentPosition = position;
                updateButtons();
                onSlideChanged(oldFragment, getSlide(position));
            }
        });
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // The bar in this stub holds only skip and done, and there are no page indicator dots. The
        // AppIntro library's screen also has a next button and indicator dots, so here swiping is
        // the only way to move forward.
        bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        skipButton = new Button(this);
        skipButton.setText("SKIP");
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSkipPressed(getSlide(pager.getCurrentItem()));
            }
        });
        doneButton = new Button(this);
        doneButton.setText("DONE");
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDonePressed(getSlide(pager.getCurrentItem()));
            }
        });
        bar.addView(skipButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1f));
        bar.addView(doneButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        updateButtons();
    }

    /**
     * Appends a page to the pager; call it after super.onCreate.
     */
    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        adapter.notifyDataSetChanged();
        updateButtons();
    }

    /**
     * Colour of the bottom bar that holds skip and done.
     */
    public void setBarColor(int color) {
        bar.setBackgroundColor(color);
    }

    /**
     * Skip was pressed on the given slide (null without slides). Nothing happens here; the
     * subclass decides what follows.
     */
    public void onSkipPressed(Fragment currentFragment) {
    }

    /**
     * Done was pressed on the last slide.
     */
    public void onDonePressed(Fragment currentFragment) {
    }

    /**
     * The pager moved from oldFragment to newFragment.
     */
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
    }

    private Fragment getSlide(int position) {
        return position >= 0 && position < slides.size() ? slides.get(position) : null;
    }

    /**
     * Skip on every slide but the last, done on the last one; neither without slides.
     */
    private void updateButtons() {
        boolean last = currentPosition == slides.size() - 1;
        skipButton.setVisibility(!slides.isEmpty() && !last ? View.VISIBLE : View.GONE);
        doneButton.setVisibility(last ? View.VISIBLE : View.GONE);
    }
}
