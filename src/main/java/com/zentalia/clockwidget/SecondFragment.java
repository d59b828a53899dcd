/*
 * An empty Fragment subclass that adds nothing to the base Fragment.
 */
package com.zentalia.clockwidget;

import androidx.fragment.app.Fragment;

public class SecondFragment extends Fragment {
}
