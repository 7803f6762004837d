/*
 * Shows a swipeable three-page tutorial before capture and leads on to the video step.
 * onViewCreated builds a ViewPager2Adapter from parallel arrays of media types, images, videos and
 * texts, attaches it to the pager, and links a TabLayout as the page indicator. setDocumentType
 * must be called before the view is created: TD1 gets the TD1 texts, and any other value, null
 * included, gets the TD3 texts. onResume returns the pager to the first page, and onClickStart
 * passes control to the activity's switchToVideo.
 */
package com.talretor.mobile.capture.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.talretor.mobile.capture.R;
import com.talretor.mobile.capture.configuration.DocumentType;
import com.talretor.mobile.capture.controller.GenuineIDActivity;
import com.talretor.mobile.capture.fragment.tutorial.TutorialBaseFragment;
import com.talretor.mobile.capture.view.tutorial.ViewPager2Adapter;

public class TutorialFragment extends TutorialBaseFragment {
    public static String TAG = "TutorialFragment";
    private View   _otherView;
    private View                 _view;
    private ViewPager2 _viewPager;
    private ViewPager2Adapter _viewPagerAdapter;
    private TabLayout _tabLayout;


    /**
     * The arrays are indexed by page and must have the same length; type 1 marks the video page,
     * and -1 fills whichever of the image or video slot a page does not use.
     */
    private int[] mediaType = {0, 0, 1};
    private int[] images = {R.drawable.video_intro_1, R.drawable.video_intro_2, -1};
    private int[] videos = {-1, -1, R.raw.videocapture_intro_3};

    /**
     * The two text sets differ only on the first page.
     */
    private int[] textsTD1 = {R.string.videocapture_intro_1_2, R.string.videocapture_intro_2, R.string.videocapture_intro_3};
    private int[] textsTD3 = {R.string.videocapture_intro_1_1, R.string.videocapture_intro_2, R.string.videocapture_intro_3};

    private DocumentType _documentType;


    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null until onViewCreated builds it, so a resume before that does nothing.
        if(_viewPagerAdapter != null)
            _viewPagerAdapter.goToFirstPosition();
    }

    public void setDocumentType(DocumentType documentType)
    {
        _documentType = documentType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        _view = inflater.inflate(R.layout.fragment_tutorial, container, false);
        return(_view);
    }

    public void onClickStart()
    {
        ((GenuineIDActivity) getActivity()).switchToVideo();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        _otherView = view;
        _viewPager= view.findViewById(R.id.viewpager);
        _tabLayout = view.findViewById(R.id.tab_layout);
        _viewPagerAdapter = new ViewPager2Adapter(view.getContext(), _viewPager, this);
        _viewPagerAdapter.setMediaTypes(mediaType);
        _viewPagerAdapter.setImages(images);
        _viewPagerAdapter.setVideos(videos);

        if(_documentType == DocumentType.TD1) {
            _viewPagerAdapter.setTexts(textsTD1);
        }
        else {
            _viewPagerAdapter.setTexts(textsTD3);
        }

        _viewPager.setAdapter(_viewPagerAdapter);
        // The tab strategy sets nothing, so each tab has no text or icon and only marks its page.
        new TabLayoutMediator(_tabLayout, _viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {}
        }).attach();

        _viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset,
                                       final int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(final int position) {
                super.onPageSelected(position);
                // video pages start playing when they become visible
                if (mediaType[position] == 1)
                    _viewPagerAdapter.startVideos();
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
                super.onPageScrollStateChanged(state);
            }
        });
    }
}
