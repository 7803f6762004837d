/*
 * Shows a one-page document-back tutorial. It inflates the shared tutorial layout and fills a
 * ViewPager2 through ViewPager2Adapter, using parallel per-page arrays for media type, button,
 * overlay, image, video and text. setDocumentType and setNFCEnabled must be called before the view
 * is created, because onViewCreated reads them once to choose the TD1 or TD3 arrays. onResume
 * returns the pager to its first page, and onClickStart hands control to the host
 * GenuineIDActivity's capture step.
 */
package com.talretor.mobile.capture.fragment.tutorial;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.talretor.mobile.capture.R;
import com.talretor.mobile.capture.configuration.DocumentType;
import com.talretor.mobile.capture.controller.GenuineIDActivity;
import com.talretor.mobile.capture.view.tutorial.ViewPager2Adapter;

public class TutorialDocumentCaptureBackFragment extends TutorialBaseFragment {

    public static String TAG = "TutorialDocumentCaptureBackFragment";

    private View _view;
    private View _otherView;

    private ViewPager2Adapter _viewPagerAdapter;
    private ViewPager2 _viewPager;
    private TabLayout _tabLayout;

    /**
     * Null until setDocumentType is called; any value other than TD1, null included, selects the
     * TD3 arrays.
     */
    private DocumentType _documentType;
    /**
     * False by default, and only consulted when the document type is not TD1, where it picks the
     * TD3NFC video and text arrays.
     */
    private boolean _nfcEnabled;

    /**
     * One entry per page. onPageSelected reads it by position, and only a value of 1 starts
     * videos; its length of one also hides the tab strip.
     */
    private int[] mediaType = {0};
    private int[] buttons = {1};

    /**
     * Every array below is indexed by page position like mediaType, so all must keep the same
     * length; here each holds one entry, and the single page has a drawable here and -1 in the
     * video arrays.
     */
    private int[] imagesTD1 = {
            R.drawable.document_intro_4_back
    };
    private int[] imagesTD3 = {
            R.drawable.document_intro_4_back
    };
     private int[] videosTD1 = {
             -1
     };
     private int[] videosTD3 = {
             -1
     };
    private int[] videosTD3NFC = {
            -1
    };
    private int[] overlay = {0};
    private int[] textsTD1 = {
            R.string.document_intro_id_back_4
    };
    private int[] textsTD3 = {
            R.string.document_intro_id_back_4
    };
     private int[] textsTD3NFC = {
             R.string.document_intro_id_back_4
     };

    @Override
    public void onResume() {

        super.onResume();

        // The adapter exists only once onViewCreated has run, so a resume before that skips the
        // reset.
        if (_viewPagerAdapter != null)
        {
            _viewPagerAdapter.goToFirstPosition();
        }
    }

    public void setDocumentType(DocumentType documentType)
    {
        _documentType = documentType;
    }

    public void setNFCEnabled(boolean enabled)
    {
        _nfcEnabled = enabled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        _view = inflater.inflate(R.layout.fragment_tutorial, container, false);

        return _view;
    }

    @Override
    public void onClickStart() {

        // The cast throws ClassCastException if the host is not a GenuineIDActivity, and
        // getActivity() returns null when the fragment is detached, which makes the next line
        // fail.
        GenuineIDActivity activity = (GenuineIDActivity)getActivity();
        activity.switchToCapture();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        _otherView = view;

        _viewPager = view.findViewById(R.id.viewpager);
        _tabLayout = view.findViewById(R.id.tab_layout);

        _viewPagerAdapter = new ViewPager2Adapter(view.getContext(), _viewPager, this);

        // With one page the strip would show a single lone tab, so it is hidden; adding pages to
        // mediaType makes it visible again.
        if (mediaType.length == 1)
        {
            _tabLayout.setVisibility(View.GONE);
        }
        else
        {
            _tabLayout.setVisibility(View.VISIBLE);
        }

        _viewPagerAdapter.setMediaTypes(mediaType);
        _viewPagerAdapter.setButton(buttons);
        _viewPagerAdapter.setOverlay(overlay);

        // Images have no NFC variant. For example, TD1 gives imagesTD1, videosTD1 and textsTD1,
        // while TD3 with NFC on gives imagesTD3, videosTD3NFC and textsTD3NFC.
        if (_documentType == DocumentType.TD1)
        {
            _viewPagerAdapter.setImages(imagesTD1);
        }
        else
        {
            _viewPagerAdapter.setImages(imagesTD3);
        }


        if (_documentType == DocumentType.TD1)
        {
            Log.d(TAG, "set videos:");
            Log.d(TAG, ""+videosTD1);
            _viewPagerAdapter.setVideos(videosTD1);
        }
        else
        {
            if (_nfcEnabled)
            {
                _viewPagerAdapter.setVideos(videosTD3NFC);
            }
            else
            {
                _viewPagerAdapter.setVideos(videosTD3);
            }
        }

        if (_documentType == DocumentType.TD1)
        {
            _viewPagerAdapter.setTexts(textsTD1);
        }
        else
        {
            if (_nfcEnabled)
            {
                _viewPagerAdapter.setTexts(textsTD3NFC);
            }
            else
            {
                _viewPagerAdapter.setTexts(textsTD3);
            }
        }



        // The adapter must be set before mediator.attach(), because TabLayoutMediator refuses to
        // attach to a ViewPager2 that has no adapter.
        _viewPager.setAdapter(_viewPagerAdapter);

        Log.d(TAG, "---");
        Log.d(TAG, "" + _tabLayout);
        Log.d(TAG, "" + _viewPager);
        // The empty strategy leaves every tab without text or icon, giving one blank tab per page.
        TabLayoutMediator mediator = new TabLayoutMediator(_tabLayout, _viewPager,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {
                    }
                });
        mediator.attach();

        _viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {

                super.onPageSelected(position);
                // position indexes mediaType directly, so the adapter must never report more pages
                // than this array holds.
                if (mediaType[position] == 1)
                {
                    _viewPagerAdapter.startVideos();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

                super.onPageScrollStateChanged(state);
            }
        });
    }

}
