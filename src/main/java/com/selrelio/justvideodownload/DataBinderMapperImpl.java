/*
 * Turns a layout resource id and an inflated view into the matching generated binding class for
 * this module's six layouts. Each layout resource id is first mapped to a local index from 1 to 6.
 * The view's tag must then name that same layout before its Impl class is constructed. Mappers
 * from the base adapters library are offered as dependencies, so their layouts can be resolved
 * too.
 */
package com.selrelio.justvideodownload;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.selrelio.justvideodownload.binding.FragmentVideoDetailBindingImpl;
import com.selrelio.justvideodownload.binding.MainDownloadBindingImpl;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * SparseIntArray.get returns 0 for absent keys, so a local index of 0 always means "not a
     * layout of this module".
     */
    private static final SparseIntArray layoutIds = new SparseIntArray(6);

    static {
        layoutIds.put(R.layout.activity_our_apps, 1);
        layoutIds.put(R.layout.activity_video_detail, 2);
        layoutIds.put(R.layout.dialog_common_alert, 3);
        layoutIds.put(R.layout.fragment_browser, 4);
        layoutIds.put(R.layout.fragment_video_detail, 5);
        layoutIds.put(R.layout.main_download, 6);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // Only the base adapters mapper is chained; data binding consults the mappers returned
        // here for layouts this one does not know.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // For example, R.layout.fragment_browser maps to 4. Its view must carry the tag
        // "layout/fragment_browser_0", or an IllegalArgumentException is thrown, while a layout id
        // not in the table returns null.
        int localizedLayoutId = layoutIds.get(layoutId);
        if(localizedLayoutId > 0) {
            Object tag = view.getTag();
            // A view without any tag is rejected outright, before the per-layout tag comparison.
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch(localizedLayoutId) {
                case 1: {
                    if ("layout/activity_our_apps_0".equals(tag)) {
                        return new com.selrelio.justvideodownload.binding.ActivityOurAppsBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_our_apps is invalid. Received: " + tag);
                }
                case 2: {
                    if ("layout/activity_video_detail_0".equals(tag)) {
                        return new com.selrelio.justvideodownload.binding.ActivityVideoDetailBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_video_detail is invalid. Received: " + tag);
                }
                case 3: {
                    if ("layout/dialog_common_alert_0".equals(tag)) {
                        return new com.selrelio.justvideodownload.binding.DialogCommonAlertBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for dialog_common_alert is invalid. Received: " + tag);
                }
                case 4: {
                    if ("layout/fragment_browser_0".equals(tag)) {
                        return new com.selrelio.justvideodownload.binding.FragmentBrowserBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_browser is invalid. Received: " + tag);
                }
                case 5: {
                    if ("layout/fragment_video_detail_0".equals(tag)) {
                        return new FragmentVideoDetailBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_video_detail is invalid. Received: " + tag);
                }
                case 6: {
                    if ("layout/main_download_0".equals(tag)) {
                        return new MainDownloadBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for main_download is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] view, int layoutId) {
        // A null or empty view array yields null. Otherwise the first view's tag is still checked
        // for known layouts, but this overload always returns null.
        if(view == null || view.length == 0) {
            return null;
        }
        int localizedLayoutId = layoutIds.get(layoutId);
        if(localizedLayoutId > 0) {
            Object tag = view[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // No tag is resolved to a layout id here; 0 is returned for any tag.
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        return null;
    }
}
