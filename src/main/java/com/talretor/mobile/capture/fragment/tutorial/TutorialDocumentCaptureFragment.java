/*
 * Shows a four-page document-capture tutorial. It inflates the shared tutorial layout and feeds
 * ViewPager2Adapter parallel per-page arrays for media type, button, overlay, image, video and
 * text. The document type and NFC flag must be set before onViewCreated, which reads them once to
 * choose between TD1, TD3 and TD3-with-NFC arrays. The tab strip gets one blank tab per page,
 * selecting a page whose media type is 1 starts the adapter's videos, onResume rewinds to the
 * first page, and onClickStart switches the host activity to capture.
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

public class TutorialDocumentCaptureFragment extends TutorialBaseFragment {

    public static String TAG = "TutorialDocumentCaptureFragment";

    private View _view;
    private View _otherView;

    private ViewPager2Adapter _viewPagerAdapter;
    private ViewPager2 _viewPager;
    private TabLayout _tabLayout;

    /**
     * Null until setDocumentType is called; anything but TD1, null included, falls through to the
     * TD3 arrays.
     */
    private DocumentType _documentType;
    /**
     * Defaults to false and is ignored for TD1, since the TD1 branches never read it.
     */
    private boolean _nfcEnabled;

    /**
     * Positions 1 and 3 hold 1, so selecting either of those pages calls startVideos; positions 0
     * and 2 do nothing on selection.
     */
    private int[] mediaType = {0, 1, 0, 1};
    /**
     * Only the last page has a 1 here.
     */
    private int[] buttons = {0, 0, 0, 1};
    /**
     * Each array lines up with mediaType by position: where mediaType is 1 the image entry is -1
     * and the video entry is a raw resource, and where it is 0 the reverse holds. All must stay
     * four long.
     */
    private int[] imagesTD1 = {
            R.drawable.document_intro_0_td1_front,
            -1, R.drawable.document_intro_2, -1
    };
    private int[] imagesTD3 = {
            R.drawable.document_intro_0_td3,
            -1, R.drawable.document_intro_2, -1
    };
     private int[] videosTD1 = {
             -1, R.raw.document_intro_1_1, -1, R.raw.document_intro_id_3
     };
     private int[] videosTD3 = {
             -1, R.raw.document_intro_1_1, -1, R.raw.document_intro_pass_3
     };
    /**
     * Differs from videosTD3 only at position 3, so with NFC on a TD3 document the last page plays
     * document_intro_pass_nfc_3 instead of document_intro_pass_3.
     */
    private int[] videosTD3NFC = {
            -1, R.raw.document_intro_1_1, -1, R.raw.document_intro_pass_nfc_3
    };
    private int[] overlay = {0, 1, 0, 1};
    private int[] textsTD1 = {R.string.document_intro_0, R.string.document_intro_1_1, R.string.document_intro_2, R.string.document_intro_id_3};
    private int[] textsTD3 = {R.string.document_intro_0, R.string.document_intro_1_1, R.string.document_intro_2, R.string.document_intro_pass_3};
     /**
      * Holds the same entries as textsTD3, so the NFC flag changes no text on any page.
      */
     private int[] textsTD3NFC = {R.string.document_intro_0, R.string.document_intro_1_1, R.string.document_intro_2, R.string.document_intro_pass_3};

    @Override
    public void onResume() {

        super.onResume();

        // The adapter is created only in onViewCreated, so this skips the rewind if the view was
        // never built.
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

        // Throws ClassCastException if the host is another activity type, and fails on the next
        // line if getActivity() returns null after detachment.
        GenuineIDActivity activity = (GenuineIDActivity)getActivity();
        activity.switchToCapture();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        _otherView = view;

        _viewPager = view.findViewById(R.id.viewpager);
        _tabLayout = view.findViewById(R.id.tab_layout);

        _viewPagerAdapter = new ViewPager2Adapter(view.getContext(), _viewPager, this);

        // Unlike the one-page tutorials, tab visibility is never set here, so the strip keeps its
        // layout default with four tabs.
        _viewPagerAdapter.setMediaTypes(mediaType);
        _viewPagerAdapter.setButton(buttons);
        _viewPagerAdapter.setOverlay(overlay);

        if (_documentType == DocumentType.TD1)
        {
            _viewPagerAdapter.setImages(imagesTD1);
        }
        else
        {
            _viewPagerAdapter.setImages(imagesTD3);
        }


        // Example: TD1 picks videosTD1 and textsTD1, TD3 with NFC off picks videosTD3 and
        // textsTD3, and TD3 with NFC on picks videosTD3NFC and textsTD3NFC; images split on
        // document type alone.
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



        // Must come before mediator.attach(), because TabLayoutMediator will not attach to a
        // ViewPager2 without an adapter.
        _viewPager.setAdapter(_viewPagerAdapter);

        Log.d(TAG, "---");
        Log.d(TAG, "" + _tabLayout);
        Log.d(TAG, "" + _viewPager);
        // The empty strategy gives each of the four tabs no text or icon.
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
                // position is used directly as an index, so the adapter's page count must not
                // exceed mediaType's length of four.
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
