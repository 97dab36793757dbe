/*
 * View binding for fragment_home_test, built with plain findViewById rather than ViewDataBinding.
 * inflate loads the layout and hands the root to bind. bind looks up every required ID in a fixed
 * order and throws as soon as one is absent. When all of them are found, the constructor receives
 * every view and keeps a subset as public fields, while getRoot returns the RelativeLayout root.
 */
package com.selrelio.justvideodownload.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.timqi.sectorprogressview.ColorfulRingProgressView;
import com.selrelio.justvideodownload.R;

/**
 * Final with a private constructor, so instances come only from inflate or bind.
 */
public final class FragmentHomeTestBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatEditText linkEdit;

  @NonNull
  public final TextView externalSpaceText;

  @NonNull
  public final TextView internalSpaceText;

  @NonNull
  public final AppCompatImageView linkSubmitIcon;

  @NonNull
  public final LinearLayout downloadLayout;

  @NonNull
  public final LinearLayout galleryLayout;

  @NonNull
  public final LinearLayout settingsLayout;

  @NonNull
  public final ColorfulRingProgressView progressOne;

  @NonNull
  public final ColorfulRingProgressView progressTwo;

  @NonNull
  public final RecyclerView recentList;

  @NonNull
  public final TextView freeExternalSpaceText;

  /**
   * Receives all eighteen views, so bind can confirm that each one exists, but keeps only some of
   * them in fields.
   */
  private FragmentHomeTestBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatEditText linkEdit, @NonNull TextView externalSpaceText,
      @NonNull TextView internalSpaceText, @NonNull AppCompatImageView linkSubmitIcon,
      @NonNull LinearLayout downloadLayout, @NonNull LinearLayout galleryLayout,
      @NonNull LinearLayout menuLayout, @NonNull LinearLayout searchLayout,
      @NonNull LinearLayout settingsLayout, @NonNull LinearLayout spaceLayout,
      @NonNull ColorfulRingProgressView progressOne, @NonNull ColorfulRingProgressView progressTwo,
      @NonNull RecyclerView recentList, @NonNull TextView freeExternalSpaceText,
      @NonNull TextView freeInternalSpaceText, @NonNull TextView freeText,
      @NonNull TextView recentText) {
    this.rootView = rootView;
    this.linkEdit = linkEdit;
    this.externalSpaceText = externalSpaceText;
    this.internalSpaceText = internalSpaceText;
    this.linkSubmitIcon = linkSubmitIcon;
    this.downloadLayout = downloadLayout;
    this.galleryLayout = galleryLayout;
    this.settingsLayout = settingsLayout;
    this.progressOne = progressOne;
    this.progressTwo = progressTwo;
    this.recentList = recentList;
    this.freeExternalSpaceText = freeExternalSpaceText;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot set to false, so the returned view is the layout's own root,
    // which bind needs to cast to RelativeLayout. The parent still supplies layout parameters.
    View root = inflater.inflate(R.layout.fragment_home_test, parent, false);
    if (attachToParent) {
      // Attaching is done here instead of in inflate, because the inflater returns the parent, not
      // the layout root, when it attaches.
      parent.addView(root);
    }
    // bind throws NullPointerException if any required view is missing from the inflated tree.
    return bind(root);
  }

  @NonNull
  public static FragmentHomeTestBinding bind(@NonNull View rootView) {
    // Always holds the ID being looked up, so that after a break it names the first view that was
    // not found.
    int id;
    // The labeled block is left early on the first missing view. Only when every lookup succeeds
    // does control reach the return inside it.
    missingId: {
      // The ID is recorded before the lookup so the failure path can report it. Example: if
      // progress1 is absent, id equals R.id.progress1 when the break happens, and the lookups
      // after it never run.
      id = R.id.et_home_link;
      AppCompatEditText linkEdit = rootView.findViewById(R.id.et_home_link);
      if (linkEdit == null) {
        break missingId;
      }

      id = R.id.externalSpace;
      TextView externalSpaceText = rootView.findViewById(R.id.externalSpace);
      if (externalSpaceText == null) {
        break missingId;
      }

      id = R.id.internalSpace;
      TextView internalSpaceText = rootView.findViewById(R.id.internalSpace);
      if (internalSpaceText == null) {
        break missingId;
      }

      id = R.id.iv_home_link_submit;
      AppCompatImageView linkSubmitIcon = rootView.findViewById(R.id.iv_home_link_submit);
      if (linkSubmitIcon == null) {
        break missingId;
      }

      id = R.id.ll_home_download;
      LinearLayout downloadLayout = rootView.findViewById(R.id.ll_home_download);
      if (downloadLayout == null) {
        break missingId;
      }

      id = R.id.ll_home_gallery;
      LinearLayout galleryLayout = rootView.findViewById(R.id.ll_home_gallery);
      if (galleryLayout == null) {
        break missingId;
      }

      // menuLayout and the other views that are not kept in fields are still required; a missing
      // one fails the bind just the same.
      id = R.id.ll_home_menu;
      LinearLayout menuLayout = rootView.findViewById(R.id.ll_home_menu);
      if (menuLayout == null) {
        break missingId;
      }

      id = R.id.ll_home_search;
      LinearLayout searchLayout = rootView.findViewById(R.id.ll_home_search);
      if (searchLayout == null) {
        break missingId;
      }

      id = R.id.ll_home_settings;
      LinearLayout settingsLayout = rootView.findViewById(R.id.ll_home_settings);
      if (settingsLayout == null) {
        break missingId;
      }

      id = R.id.ll_home_space;
      LinearLayout spaceLayout = rootView.findViewById(R.id.ll_home_space);
      if (spaceLayout == null) {
        break missingId;
      }

      id = R.id.progress1;
      ColorfulRingProgressView progressOne = rootView.findViewById(R.id.progress1);
      if (progressOne == null) {
        break missingId;
      }

      id = R.id.progress2;
      ColorfulRingProgressView progressTwo = rootView.findViewById(R.id.progress2);
      if (progressTwo == null) {
        break missingId;
      }

      id = R.id.rv_home_recent;
      RecyclerView recentList = rootView.findViewById(R.id.rv_home_recent);
      if (recentList == null) {
        break missingId;
      }

      id = R.id.textFreeExternalSpace;
      TextView freeExternalSpaceText = rootView.findViewById(R.id.textFreeExternalSpace);
      if (freeExternalSpaceText == null) {
        break missingId;
      }

      id = R.id.textFreeInternalSpace;
      TextView freeInternalSpaceText = rootView.findViewById(R.id.textFreeInternalSpace);
      if (freeInternalSpaceText == null) {
        break missingId;
      }

      id = R.id.tv_home_free;
      TextView freeText = rootView.findViewById(R.id.tv_home_free);
      if (freeText == null) {
        break missingId;
      }

      id = R.id.tv_home_recent;
      TextView recentText = rootView.findViewById(R.id.tv_home_recent);
      if (recentText == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the given root is not a RelativeLayout, for example
      // when bind is called on a view from another layout.
      return new FragmentHomeTestBinding((RelativeLayout) rootView, linkEdit, externalSpaceText,
          internalSpaceText, linkSubmitIcon, downloadLayout, galleryLayout, menuLayout,
          searchLayout, settingsLayout, spaceLayout, progressOne, progressTwo, recentList,
          freeExternalSpaceText, freeInternalSpaceText, freeText, recentText);
    }
    // Reached only through a break. getResourceName converts the numeric ID into its
    // package:type/entry name, so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
