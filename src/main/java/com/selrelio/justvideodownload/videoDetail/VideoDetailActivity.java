/*
 * Opens a fullscreen pager of video pages from the launching intent. A "fileData" extra supplies a
 * list of paths. Without it, a single "filePath" extra gives one page, and with neither the list
 * stays empty. The pager then jumps, without animation, to the "position" extra, default 0.
 */
package com.selrelio.justvideodownload.videoDetail;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.selrelio.justvideodownload.binding.ActivityVideoDetailBinding;

import java.util.ArrayList;

public class VideoDetailActivity extends AppCompatActivity {

    public static boolean firstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityVideoDetailBinding binding = ActivityVideoDetailBinding.inflate(getLayoutInflater());
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        setContentView(binding.getRoot());

        // Reset on every creation so that the first page `VideoPlayFragment` builds sets up its
        // player right away. Later pages wait until they become visible.
        firstLoad = true;
        ArrayList<String> videos = new ArrayList<>();
        if (getIntent().hasExtra("fileData")) {
            videos = (ArrayList<String>) getIntent().getSerializableExtra("fileData");
        } else {
            if (getIntent().hasExtra("filePath")) {
                videos.add(getIntent().getStringExtra("filePath"));
            }
        }
        int position = getIntent().getIntExtra("position", 0);
        VideoPagerAdapter adapter = new VideoPagerAdapter(videos, getSupportFragmentManager());
        binding.viewPager.setAdapter(adapter);
        binding.viewPager.setCurrentItem(position, false);
    }

}
