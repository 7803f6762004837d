/*
 * Base tutorial fragment whose onClickStart hook does nothing until a subclass overrides it.
 */
package com.talretor.mobile.capture.fragment.tutorial;

import android.app.Fragment;

public class TutorialBaseFragment extends Fragment {

    // Methods

    public void onClickStart()
    {

    }

}
