/*
 * Turns each path in the list into its own `VideoPlayFragment` page, one page per entry.
 */
package com.selrelio.justvideodownload.videoDetail;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

class VideoPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<String> videos;

    public VideoPagerAdapter(ArrayList<String> videos, @NonNull FragmentManager fm) {
        // `BEHAVIOR_SET_USER_VISIBLE_HINT` makes the pager call `setUserVisibleHint` on its pages.
        // `VideoPlayFragment` uses those calls to start and stop playback.
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.videos = videos;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return VideoPlayFragment.newInstance(videos.get(position));
    }
}
