/*
 * Shows a bottom sheet of choices built from the fragment arguments and reports the tapped row to
 * the SelectionListener given to the constructor, then closes. The arguments carry a "title" and
 * either "videoList" (VideoInfo entries) or "fileList" (YtFragmentedVideo entries). Each VideoInfo
 * becomes a YtFragmentedVideo holding only its id as url, so QualityAdapter always gets one list
 * type. Which key was present decides the callback: the file path calls onVideoSelected, and the
 * info path calls onFormatSelected with the matching VideoInfo.
 */
package com.selrelio.justvideodownload.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.selrelio.justvideodownload.QualityAdapter;
import com.selrelio.justvideodownload.R;
import com.selrelio.justvideodownload.VideoInfo;
import com.selrelio.justvideodownload.YtFragmentedVideo;
import com.selrelio.justvideodownload.listener.SelectionListener;

import java.util.ArrayList;

public class VideoListDialog
        extends BottomSheetDialogFragment
{

    /**
     * Set in onAttach and later handed to the layout manager and QualityAdapter, so onCreateView
     * must run after attachment.
     */
    private Context context;
    private SelectionListener listener;

    /**
     * The system re-creates a shown sheet through this one (rotation, restored process); the
     * listener is gone then, so that sheet closes in onCreate.
     */
    public VideoListDialog()
    {
    }

    public VideoListDialog(SelectionListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int getTheme()
    {
        return R.style.BottomSheetDialogTheme;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The dialog window exists only once the fragment's dialog has been created, which is why
        // the animation is set here and not in onCreate.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_slidebottom;
        // setStatusBarColor exists only from API 21, so older devices keep the default status bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getDialog().getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (listener == null)
        {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_bottom_sheet_choose_size, container, false);

        final LinearLayout chooseSizeLayout = view.findViewById(R.id.ll_choose_size);
        // Once laid out, open the sheet fully expanded with the content's height as peek height
        chooseSizeLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior
                    .from((FrameLayout) ((BottomSheetDialog) getDialog())
                                       .findViewById(R.id.design_bottom_sheet));
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setPeekHeight(chooseSizeLayout.getHeight());
        });
        // getArguments() must be set before showing, or this line throws; a missing "title" just
        // leaves the title empty.
        String title = getArguments().getString("title");

        ArrayList<YtFragmentedVideo> videos = new ArrayList<>();
        ArrayList<VideoInfo> videoInfos = new ArrayList<>();

        // "videoList" wins when both keys are present; "fileList" is read only when it is absent
        // and must then exist.
        if (getArguments().containsKey("videoList"))
        {
            videoInfos.addAll((ArrayList<VideoInfo>) getArguments().getSerializable("videoList"));
            for (VideoInfo info : videoInfos)
            {
                YtFragmentedVideo video = new YtFragmentedVideo();
                // Only url is filled; the rest of the YtFragmentedVideo keeps its defaults.
                video.url = info.getId();
                videos.add(video);
            }
        }
        else
        {
            videos.addAll((ArrayList<YtFragmentedVideo>) getArguments().getSerializable("fileList"));
        }

        TextView titleView = view.findViewById(R.id.tv_title);
        RecyclerView sizeList = view.findViewById(R.id.rv_size);
        titleView.setText(title);
        sizeList.setLayoutManager(new LinearLayoutManager(context));
        sizeList.setAdapter(new QualityAdapter(context, videos, (qualityPosition, quality) ->
        {
            // videoInfos stays empty exactly on the "fileList" path, so its emptiness marks which
            // kind of list is shown.
            if (videoInfos.isEmpty())
            {
                // The chosen quality's format extension is passed as the file name argument.
                listener.onVideoSelected(quality.format.getExtension(), quality);
            }
            else
            {
                // Rows were built one per VideoInfo in the same order, so qualityPosition indexes
                // videoInfos directly; for example, tapping row 2 reports videoInfos.get(2).
                listener.onFormatSelected("", videoInfos.get(qualityPosition));
            }
            // Closes after every pick, whichever callback ran.
            dismiss();
        }));

        return view;
    }
}
