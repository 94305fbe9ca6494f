package com.cyreno.fragments;

import androidx.fragment.app.Fragment;

/** The connection screen; the server list only looks it up by its tag "CF". */
public class ConnectionFragment extends Fragment {
}
