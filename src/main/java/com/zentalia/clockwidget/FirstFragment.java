/*
 * An empty Fragment subclass that adds no behavior of its own.
 */
package com.zentalia.clockwidget;

import androidx.fragment.app.Fragment;

public class FirstFragment extends Fragment {
}
