/*
 * Intro page that only inflates fragment_appintro_three, keeping no state and handling no input.
 */
package com.selrelio.justvideodownload.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.selrelio.justvideodownload.R;

public class IntroThreeFragment
        extends Fragment
{

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(
                R.layout.fragment_appintro_three, container,
                false);
    }
}
